/*
 * Builds small JavaFX windows: a self-dismissing corner notice, an OK or OK/Cancel message dialog,
 * a one-line text prompt and a row of option buttons. Every window comes from createStage, which
 * sets owner, modality and always-on-top, and gets the optional classpath stylesheet from
 * kidneyStylesheetUrl. showMessage, showConfirm and showTextInput all go through showDialog, which
 * can be called from any thread and blocks its caller until the dialog closes. showToast never
 * blocks, while showOptions must be called on the JavaFX application thread because it calls
 * showAndWait directly.
 */
package wellatec.kidney;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

final class KidneyDialogs {
    private KidneyDialogs() {}

    /**
     * Resolves /kidney.css from the classpath and returns null when the resource is absent; every
     * caller then skips adding it, so only the inline styles apply.
     */
    private static String kidneyStylesheetUrl() {
        URL url = KidneyDialogs.class.getResource("/kidney.css");
        return url != null ? url.toExternalForm() : null;
    }

    /**
     * The owner is set only for a non-null parent, so a null parent gives a free-standing window.
     * Owner and modality are set here because JavaFX accepts them only before the stage is first
     * shown.
     */
    private static Stage createStage(Window parent, boolean blocking) {
        Stage stage = new Stage();
        if (parent != null)
            stage.initOwner(parent);
        if (blocking)
            stage.initModality(Modality.APPLICATION_MODAL);
        else
            stage.initModality(Modality.NONE);
        stage.setAlwaysOnTop(true);
        return stage;
    }

    static void showToast(Window parent, String title, String message) {
        // The whole window is built later on the JavaFX thread, so a caller on any thread returns
        // at once without waiting for the notice.
        Platform.runLater(() -> {
        Stage stage = createStage(parent, false);
        stage.initStyle(StageStyle.UNDECORATED);

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #4b5a54;");
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-text-fill: #4b5a54; -fx-font-size: 12px;");
        Button closeButton = new Button("×");
        closeButton.setStyle("-fx-background-color: transparent; -fx-font-size: 14px; -fx-text-fill: #4b5a54; -fx-padding: 0 4;");
        closeButton.setOnAction(e -> stage.close());

        HBox header = new HBox(titleLabel, new Region(), closeButton);
        // The empty Region at index 1 takes all spare width, which pushes the close button to the
        // right edge.
        HBox.setHgrow(header.getChildren().get(1), Priority.ALWAYS);
        VBox root = new VBox(6, header, messageLabel);
        root.setPadding(new Insets(12, 14, 12, 14));
        root.setStyle("-fx-background-color: #ffffff; -fx-border-color: #cfe0d8; -fx-border-radius: 12; -fx-background-radius: 12;");
        root.setMaxWidth(360);

        Scene scene = new Scene(root);
        var css = kidneyStylesheetUrl();
        if (css != null)
            scene.getStylesheets().add(css);
        stage.setScene(scene);
        stage.show();
        // Position is applied after show. With a parent, the notice sits 380 px left of the
        // parent's right edge and 150 px above its bottom: a parent at (100, 50) sized 1200×800
        // puts it at (920, 700). Without a parent the default placement is kept.
        if (parent != null) {
            stage.setX(parent.getX() + parent.getWidth() - 380);
            stage.setY(parent.getY() + parent.getHeight() - 150);
        }

        // Auto dismiss
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(5000);
                Platform.runLater(stage::close);
            } catch (InterruptedException ignored) {}
        }, "kidney-toast");
        // The timer is a daemon thread, so a pending 5-second wait never keeps the JVM alive. The
        // close is posted back to the JavaFX thread because stages may only be touched there.
        timer.setDaemon(true);
        timer.start();
        });
    }

    /**
     * Passing false only leaves out the Cancel button. The call still waits until the dialog
     * closes, and the result is discarded.
     */
    static void showMessage(Window parent, String title, String message) {
        showDialog(parent, title, message, false, null);
    }

    static boolean showConfirm(Window parent, String title, String message) {
        return showDialog(parent, title, message, true, null);
    }

    /**
     * Returns true only when OK is pressed; Cancel or closing the window gives false. withCancel
     * and a non-null textField only decide whether Cancel is shown, because the stage is always
     * created application-modal.
     */
    private static boolean showDialog(Window parent, String title, String message, boolean withCancel, TextField textField) {
        // Off the JavaFX thread, the method re-enters itself on that thread and parks the caller
        // on a latch. The one-element array carries the answer out of the lambda.
        if (!Platform.isFxApplicationThread()) {
            boolean[] result = {false};
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    result[0] = showDialog(parent, title, message, withCancel, textField);
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and result[0] is returned without waiting
                // further, so the dialog may still be open.
                Thread.currentThread().interrupt();
            }
            return result[0];
        }

        Stage stage = createStage(parent, true);
        stage.setTitle(title);

        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(380);
        messageLabel.setStyle("-fx-text-fill: #17231f;");

        boolean[] result = {false};
        Button okButton = new Button(KidneyLanguage.localize("OK", "确定"));
        okButton.getStyleClass().add("kidney-primary");
        okButton.setDefaultButton(true);
        okButton.setOnAction(e -> {
            result[0] = true;
            stage.close();
        });
        HBox buttons = new HBox(8, okButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        if (withCancel || textField != null) {
            Button cancelButton = new Button(KidneyLanguage.localize("Cancel", "取消"));
            cancelButton.setOnAction(e -> stage.close());
            buttons.getChildren().add(cancelButton);
        }

        VBox content = new VBox(12, messageLabel);
        if (textField != null)
            content.getChildren().add(textField);
        content.getChildren().add(buttons);
        content.setPadding(new Insets(16));
        content.getStyleClass().add("kidney-root");

        Scene scene = new Scene(content);
        var css = kidneyStylesheetUrl();
        if (css != null)
            scene.getStylesheets().add(css);
        stage.setScene(scene);
        // showAndWait runs a nested event loop, so result[0] is read only after the stage has
        // closed.
        stage.showAndWait();
        return result[0];
    }

    static String showTextInput(Window parent, String title, String prompt) {
        TextField textField = new TextField();
        textField.setPromptText(prompt);
        // An empty message leaves the label blank. Passing the field makes showDialog add Cancel,
        // and the field's text is returned only after OK.
        boolean ok = showDialog(parent, title, "", false, textField);
        return ok ? textField.getText() : null;
    }

    /**
     * Returns the index of the clicked button, or -1 if the window is closed without a click. For
     * options "Save", "Discard", "Cancel" the result is 0, 1 or 2, with the first two styled
     * kidney-primary and the last left plain. With no options there are no buttons and the result
     * is always -1.
     */
    static int showOptions(Window parent, String title, Node content, String... options) {
        Stage stage = createStage(parent, true);
        stage.setTitle(title);
        int[] result = {-1};

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER);
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            Button btn = new Button(options[i]);
            if (idx < options.length - 1)
                btn.getStyleClass().add("kidney-primary");
            btn.setOnAction(e -> {
                result[0] = idx;
                stage.close();
            });
            buttons.getChildren().add(btn);
        }

        VBox root = new VBox(12, content, buttons);
        root.setPadding(new Insets(16));
        root.getStyleClass().add("kidney-root");

        Scene scene = new Scene(root);
        var css = kidneyStylesheetUrl();
        if (css != null)
            scene.getStylesheets().add(css);
        stage.setScene(scene);
        stage.showAndWait();
        return result[0];
    }
}
