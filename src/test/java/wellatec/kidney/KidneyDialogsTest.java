/*
 * Drives the plug-in's dialogs on a live JavaFX toolkit. Each test opens a dialog from a
 * background thread or from the FX thread, finds its window among the open ones by title or by a
 * label's text, presses a button or closes the window on the FX thread, and checks the value the
 * dialog returned. Results cross between threads through CompletableFutures with a ten-second
 * limit, so a dialog that never returns fails the test instead of hanging it. The cases cover a
 * toast that closes itself, message and confirm boxes, a text prompt in the Chinese UI and an
 * options dialog.
 */
package wellatec.kidney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display: run under the README's xvfb-run command. */
class KidneyDialogsTest {
    @BeforeAll
    static void startToolkit() {
        // Turning implicit exit off keeps the toolkit running after a test closes its last window,
        // so later tests can still open dialogs.
        Platform.setImplicitExit(false);
        Platform.startup(() -> {});
    }

    /**
     * The wrapper hands the task's result or its exception to the future, so the waiting thread
     * sees either one.
     */
    private static <T> Runnable completing(CompletableFuture<T> future, Callable<T> task) {
        return () -> {
            try {
                future.complete(task.call());
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        };
    }

    private static <T> T onFx(Callable<T> task) throws Exception {
        var future = new CompletableFuture<T>();
        Platform.runLater(completing(future, task));
        // The wait throws a TimeoutException after 10 s.
        return future.get(10, TimeUnit.SECONDS);
    }

    /** The showing stage titled text, or holding a label of that text. */
    private static Stage waitForStage(String text) throws Exception {
        // The loop polls up to 200 times at 50 ms intervals, about 10 s in total. Each lookup runs
        // on the FX thread, where the window list and scene graph are read.
        for (int i = 0; i < 200; i++) {
            var stage = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && s.getScene() != null && (text.equals(s.getTitle()) || s.getScene().getRoot().lookupAll(".label")
                            .stream().anyMatch(n -> text.equals(((Label) n).getText()))))
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (stage != null)
                return stage;
            Thread.sleep(50);
        }
        throw new AssertionError("no stage " + text);
    }

    private static List<Button> buttons(Stage stage) {
        return stage.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n).toList();
    }

    private static Consumer<Stage> press(String text) {
        // The action fires the first button whose text matches exactly and throws if no button
        // matches.
        return stage -> buttons(stage).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    /** Calls the dialog off the FX thread, or on it, then acts on its stage and returns the answer. */
    private static <T> T answer(boolean onFxThread, Callable<T> dialog, String title, Consumer<Stage> action) throws Exception {
        var future = new CompletableFuture<T>();
        Runnable call = completing(future, dialog);
        // Both callers are covered: a dialog started from a plain thread and one started on the FX
        // thread itself.
        if (onFxThread)
            Platform.runLater(call);
        else
            new Thread(call).start();
        var stage = waitForStage(title);
        // The action runs on the FX thread once the stage has appeared. The future then receives
        // whatever the dialog returned in response.
        Platform.runLater(() -> action.accept(stage));
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void showsAToastThatClosesItself() throws Exception {
        // The parent stage spans x 100..1300 and y 50..850.
        var parent = onFx(() -> {
            var stage = new Stage();
            stage.setX(100);
            stage.setY(50);
            stage.setWidth(1200);
            stage.setHeight(800);
            stage.show();
            return stage;
        });
        long start = System.nanoTime();
        KidneyDialogs.showToast(parent, "toast", "saved");
        // showToast must return within a second, so it does not wait for the toast to close.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        var toast = waitForStage("toast");
        // 920 and 700 are 380 px left of the parent's right edge and 150 px above its bottom edge.
        assertEquals(List.of(StageStyle.UNDECORATED, true, 920.0, 700.0),
                onFx(() -> List.of(toast.getStyle(), toast.isAlwaysOnTop(), toast.getX(), toast.getY())));
        assertTrue(toast.getScene().getStylesheets().get(0).endsWith("kidney.css"));
        // After 5.5 s the toast must already be hidden.
        Thread.sleep(5500);
        assertFalse(onFx(toast::isShowing));
        onFx(() -> {
            parent.close();
            return null;
        });
    }

    @Test
    void showsMessagesAndConfirmations() throws Exception {
        // English is set so the buttons read "OK" and "Cancel".
        KidneyLanguage.setLanguage("en");
        assertNull(answer(false, () -> {
            KidneyDialogs.showMessage(null, "message", "done");
            return null;
        }, "message", stage -> {
            assertEquals(List.of("OK"), buttons(stage).stream().map(Button::getText).toList());
            assertTrue(stage.getScene().getRoot().getStyleClass().contains("kidney-root"));
            assertTrue(stage.getScene().getStylesheets().get(0).endsWith("kidney.css"));
            press("OK").accept(stage);
        }));
        assertTrue(answer(false, () -> KidneyDialogs.showConfirm(null, "confirm", "sure?"), "confirm", press("OK")));
        assertFalse(answer(false, () -> KidneyDialogs.showConfirm(null, "confirm", "sure?"), "confirm", press("Cancel")));
        // Closing the window without pressing a button must count as a refusal.
        assertFalse(answer(false, () -> KidneyDialogs.showConfirm(null, "confirm", "sure?"), "confirm", Stage::close));
        assertTrue(answer(true, () -> KidneyDialogs.showConfirm(null, "confirm", "sure?"), "confirm", press("OK")));
    }

    @Test
    void promptsForText() throws Exception {
        // In Chinese the buttons carry the labels pressed below. The finally block switches back
        // to English for the other tests.
        KidneyLanguage.setLanguage("zh");
        try {
            assertEquals("slide 7", answer(false, () -> KidneyDialogs.showTextInput(null, "name", "Name"), "name", stage -> {
                ((TextField) stage.getScene().getRoot().lookup(".text-field")).setText("slide 7");
                press("确定").accept(stage);
            }));
            // Cancelling must return null, which differs from an empty string.
            assertNull(answer(false, () -> KidneyDialogs.showTextInput(null, "name", "Name"), "name", press("取消")));
        } finally {
            KidneyLanguage.setLanguage("en");
        }
    }

    @Test
    void offersOptions() throws Exception {
        assertEquals(1, answer(true, () -> KidneyDialogs.showOptions(null, "options", new Label("unsaved"),
                "Save", "Discard", "Cancel"), "options", stage -> {
            // Only the first two buttons carry the primary style. Pressing "Discard" returns its
            // index, 1.
            assertEquals(List.of(true, true, false), buttons(stage).stream()
                    .map(b -> b.getStyleClass().contains("kidney-primary")).toList());
            press("Discard").accept(stage);
        }));
        // Closing the window without choosing an option returns -1.
        assertEquals(-1, answer(true, () -> KidneyDialogs.showOptions(null, "options", new Label("unsaved"),
                "Save", "Cancel"), "options", Stage::close));
    }
}
