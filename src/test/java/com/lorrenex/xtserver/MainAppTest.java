/*
 * Starts the main window under the JavaFX toolkit with user.home pointed at a temp folder that
 * holds one stored job, one log entry and a saved token. Each onFx block runs on the FX thread and
 * waits for the one before it, so selections and menu actions happen in order. It checks the three
 * tables, cloning twice, that Stop All stays enabled while another job runs, and the fields shown
 * in the Options, License and About windows.
 */
package com.lorrenex.xtserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorrenex.xtserver.config.UserSettings;
import com.lorrenex.xtserver.serv.Job;
import com.lorrenex.xtserver.serv.JobStore;
import com.lorrenex.xtserver.serv.LogStore;
import com.lorrenex.xtserver.serv.Task;
import com.lorrenex.xtserver.serv.TaskRegistry;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real start under the JavaFX toolkit: main window, its three panes and the dialogs it opens. */
class MainAppTest {

    @Test
    void startShowsStoredJobTasksAndOpensDialogs(@TempDir Path home) throws Exception {
        String savedHome = System.getProperty("user.home");
        // The finally at the end puts the saved value back for later tests.
        System.setProperty("user.home", home.toString());
        try {
            Job job = new Job();
            Task log = TaskRegistry.byType("log").newTask();
            log.put("text", "hello");
            job.getTasks().add(log);
            job.getSchedule().add("0 0 0 1 1 *");
            // The stores use home/.xtserver/jobs, the folder UserDirectory yields for the name
            // xtserver, so the window started below lists this job.
            new JobStore(home.resolve(".xtserver/jobs")).save("nightly", job);
            new LogStore(home.resolve(".xtserver/jobs")).add("nightly", "log", "earlier run", "");
            UserSettings settings = new UserSettings("xtserver", "settings.properties");
            // This is not a valid token, and the License dialog later shows "(invalid token)" for
            // it.
            settings.set("jwt.token", "not.a.token");
            settings.save();

            try {
                // startup throws IllegalStateException when the toolkit is already running in this
                // JVM. The catch ignores it so the test can run after other FX tests.
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // toolkit already running
            }
            Scene scene = onFx(() -> {
                Stage stage = new Stage();
                new MainApp().start(stage);
                return stage.getScene();
            });
            onFx(() -> {
                TableView<?> jobs = (TableView<?>) scene.lookup("#jobsTable");
                assertEquals("nightly", ((MainController.JobRow) jobs.getItems().get(0)).getName());
                jobs.getSelectionModel().select(0);
                TableView<?> tasks = (TableView<?>) scene.lookup("#tasksTable");
                assertEquals("hello", ((MainController.TaskRow) tasks.getItems().get(0)).getDetail());
                assertEquals(1, ((TableView<?>) scene.lookup("#logTable")).getItems().size());
                MenuItem clone = menuItem(scene, "Clone Job");
                clone.fire();
                // Row 0 is selected again before the second clone. The names are compared as a set
                // because the test does not check the row order after cloning.
                jobs.getSelectionModel().select(0);
                clone.fire();
                assertEquals(Set.of("nightly", "nightly (copy)", "nightly (copy 2)"),
                        jobs.getItems().stream().map(r -> ((MainController.JobRow) r).getName()).collect(Collectors.toSet()));

                jobs.getSelectionModel().select(0);
                menuItem(scene, "Run Job").fire();
                return null;
            });
            onFx(() -> {
                // another job runs while the selected one is stopped: Stop All stays enabled
                TableView<?> jobs = (TableView<?>) scene.lookup("#jobsTable");
                jobs.getSelectionModel().select(1);
                assertFalse(menuItem(scene, "Stop All").isDisable());
                menuItem(scene, "Stop All").fire();

                menuItem(scene, "Options…").fire();
                menuItem(scene, "License…").fire();
                menuItem(scene, "About").fire();
                // The dialogs stay open, so field finds each one by its window title.
                assertEquals("500", field("Options", "#errorLimitField"));
                assertEquals("(invalid token)", field("Your License", "#applicationField"));
                assertEquals(1, Window.getWindows().filtered(
                        w -> "About Application".equals(((Stage) w).getTitle())).size());
                return null;
            });
        } finally {
            System.setProperty("user.home", savedHome);
        }
    }

    /**
     * Only items placed directly in a top-level menu are searched, not those in submenus.
     * orElseThrow fails the test when no item has the text.
     */
    private static MenuItem menuItem(Scene scene, String text) {
        return ((MenuBar) scene.lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    private static String field(String windowTitle, String id) {
        // Takes the first open window with that title. get(0) throws IndexOutOfBoundsException
        // when no such window is open.
        Window w = Window.getWindows().filtered(s -> windowTitle.equals(((Stage) s).getTitle())).get(0);
        return ((TextField) w.getScene().lookup(id)).getText();
    }

    /**
     * Runs work on the FX thread and waits at most 30 seconds. A failed assertion comes back
     * wrapped in ExecutionException, and a hang becomes a TimeoutException.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
