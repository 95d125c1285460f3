/*
 * Backs the main JavaFX window. It lists jobs from a JobStore, shows the tasks of the selected job
 * and log entries from a LogStore, and forwards run and stop commands to a Runtime. FXMLLoader
 * injects the @FXML fields and calls initialize, which wires cell factories, listeners, drag and
 * drop, and shortcuts. setUserSettings and then setServices must follow, since setServices loads
 * jobs, filters and logs, restores the saved selection and starts auto-start jobs. Runtime
 * callbacks are pushed onto the FX thread with Platform.runLater. Task edits change the selected
 * Job's task list in place, save it through saveSelectedJob and rebuild the task rows; most of
 * them refuse to act while that job runs.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.config.UserSettings;
import com.lorrenex.xtserver.serv.Cron;
import com.lorrenex.xtserver.serv.Job;
import com.lorrenex.xtserver.serv.JobStore;
import com.lorrenex.xtserver.serv.LogEntry;
import com.lorrenex.xtserver.serv.LogStore;
import com.lorrenex.xtserver.serv.Task;
import com.lorrenex.xtserver.serv.TaskRegistry;
import com.lorrenex.xtserver.serv.TaskType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

@Slf4j
public class MainController {

    // ---------- Jobs pane ----------
    @FXML private TableView<JobRow> jobsTable;
    /**
     * Has no cell value factory; its cells draw a status dot by reading the job name from their
     * TableRow and calling jobIconFor.
     */
    @FXML private TableColumn<JobRow, String> jobIconCol;
    @FXML private TableColumn<JobRow, String> jobNameCol;
    @FXML private TableColumn<JobRow, String> jobStatusCol;
    @FXML private TableColumn<JobRow, String> jobScheduleCol;
    @FXML private TableColumn<JobRow, String> jobErrorCol;

    // ---------- Tasks pane ----------
    @FXML private TableView<TaskRow> tasksTable;
    /**
     * Like the job icon column, it has no value factory; cells look up the row's task uid and call
     * taskIconFor.
     */
    @FXML private TableColumn<TaskRow, String> taskIconCol;
    @FXML private TableColumn<TaskRow, String> taskNameCol;
    @FXML private TableColumn<TaskRow, String> taskDetailCol;

    // ---------- Log pane ----------
    @FXML private ComboBox<String> logJobFilter;
    /**
     * Choices are "(All tasks)" plus the distinct task names of the jobs in the current job filter
     * scope, built by updateTaskFilterChoices.
     */
    @FXML private ComboBox<String> logTaskFilter;
    @FXML private TableView<LogEntry> logTable;
    /**
     * Shows LogEntry ids; the time column's sort policy orders rows by these ids rather than by
     * the timestamp text.
     */
    @FXML private TableColumn<LogEntry, Number> logIdCol;
    /**
     * Its sort direction is stored in user settings as the lower-cased SortType name and restored
     * by setUserSettings.
     */
    @FXML private TableColumn<LogEntry, String> logTimeCol;
    @FXML private TableColumn<LogEntry, String> logJobCol;
    @FXML private TableColumn<LogEntry, String> logTaskCol;
    @FXML private TableColumn<LogEntry, String> logMsg1Col;
    @FXML private TableColumn<LogEntry, String> logMsg2Col;
    @FXML private TextField logSearchField;
    @FXML private Button exportLogBtn;
    @FXML private Button searchLogBtn;
    @FXML private Button clearSearchBtn;

    /**
     * Receives error messages from error() and confirmation text from exports, imports and log
     * copying.
     */
    @FXML private Label statusLabel;
    /**
     * Shows how many jobs the runtime reports as running, or nothing when none are.
     */
    @FXML private Label runningLabel;

    // ---------- Buttons ----------
    @FXML private Button newJobBtn;
    @FXML private Button runJobBtn;
    @FXML private Button stopJobBtn;
    @FXML private MenuItem menuNewJob;
    @FXML private MenuItem menuEditJob;
    @FXML private MenuItem menuDeleteJob;
    @FXML private MenuItem menuRunJob;
    @FXML private MenuItem menuRunAll;
    @FXML private MenuItem menuStopJob;
    @FXML private MenuItem menuStopAll;
    @FXML private MenuItem menuExportJob;
    @FXML private MenuItem menuImportJob;
    @FXML private MenuItem menuExit;

    // ---------- Context menus ----------
    @FXML private MenuItem ctxAddJob;
    @FXML private MenuItem ctxCloneJob;
    @FXML private MenuItem ctxEditJob;
    @FXML private MenuItem ctxDeleteJob;
    @FXML private MenuItem ctxRunJob;
    @FXML private MenuItem ctxStopJob;

    // ---------- Menu bar items for shortcuts ----------
    @FXML private MenuItem menuCut;
    @FXML private MenuItem menuCopy;
    @FXML private MenuItem menuPaste;
    @FXML private MenuItem menuDelete;
    @FXML private MenuItem menuAdd;

    /**
     * Rebuilt wholesale by refreshJobs; the list order is what persistJobOrder saves, so drag and
     * drop and insertion change it directly.
     */
    private final ObservableList<JobRow> jobRows = FXCollections.observableArrayList();
    /**
     * One row per task of selectedJob in the job's own order, so a table index is also an index
     * into selectedJob.getTasks(); delete, move, cut and paste rely on this.
     */
    private final ObservableList<TaskRow> taskRows = FXCollections.observableArrayList();
    private final ObservableList<LogEntry> logRows = FXCollections.observableArrayList();
    /**
     * Target position for the next new job, set by each new-job action just before onNewJob runs;
     * -1 means leave the job where the store order puts it.
     */
    private int jobInsertIndex = -1;

    private JobStore jobStore;
    private LogStore logStore;
    private com.lorrenex.xtserver.serv.Runtime runtime;
    private UserSettings userSettings;

    // ---------- state ----------
    private String selectedJobName;
    private Job selectedJob;
    /**
     * Updated by the task selection listener; onDelete uses it to decide whether a task delete
     * applies.
     */
    private TaskRow lastSelectedTask;
    /**
     * Holds a copy taken when copying or cutting; pasteTask inserts a further copy of it, so each
     * paste adds an independent task.
     */
    private Task clipboardTask;
    private boolean clipboardIsCut;

    @FXML private MenuButton newTaskBtn;
    /**
     * Disabled both by the task selection listener (no selection or job running) and by
     * updateRunningButtons (job running).
     */
    @FXML Button editTaskBtn;
    @FXML private Button delTaskBtn;

    /**
     * setupTaskContext replaces the injected edit and delete items with new ones it builds for the
     * task table's context menu, so afterwards these fields point at those items.
     */
    @FXML MenuItem editTaskCtxItem;
    @FXML MenuItem deleteTaskCtxItem;

    /**
     * Also replaced by setupTaskContext; the task selection listener disables them at the list
     * ends and while the job runs.
     */
    @FXML MenuItem moveTaskDownCtxItem;
    @FXML MenuItem moveTaskUpCtxItem;

    /**
     * Each of these task-type items is disabled by updateRunningButtons while the selected job
     * runs.
     */
    @FXML MenuItem taskMenuEmail;
    @FXML MenuItem taskMenuExec;
    @FXML MenuItem taskMenuFileCopy;
    @FXML MenuItem taskMenuFileDelete;
    @FXML MenuItem taskMenuFileMove;
    @FXML MenuItem taskMenuFileMatcher;
    @FXML MenuItem taskMenuFtp;
    @FXML MenuItem taskMenuPause;
    @FXML MenuItem taskMenuLog;
    @FXML MenuItem taskMenuXt2;
    @FXML MenuItem taskMenuCustom;
    @FXML MenuItem taskMenuX12;
    @FXML MenuItem taskMenuEdiFileCopy;
    @FXML MenuItem taskMenuEdiFileMove;

    /**
     * Stores the settings and applies the saved log sort direction to the time column. The saved
     * text is upper-cased and matched to a SortType name, so "ascending" works, while an unknown
     * value such as "up" falls back to DESCENDING. Nothing is applied while logTimeCol is still
     * null, before FXML injection.
     */
    public void setUserSettings(final UserSettings userSettings) {
        this.userSettings = userSettings;
        if (userSettings != null && logTimeCol != null) {
            try {
                logTimeCol.setSortType(
                    TableColumn.SortType.valueOf(userSettings.getLogSortOrder().toUpperCase()));
            } catch (IllegalArgumentException e) {
                logTimeCol.setSortType(TableColumn.SortType.DESCENDING);
            }
        }
    }

    /**
     * Stores the services, registers the runtime listener and loads the first view. The order
     * matters: job rows must exist before restoreSelectedJob can find the saved name, and
     * refreshLogFilters sets the filter values that refreshLog reads. Auto-start runs last, after
     * the selection is restored.
     */
    public void setServices(final JobStore jobStore, final LogStore logStore, final com.lorrenex.xtserver.serv.Runtime runtime) {
        this.jobStore = jobStore;
        this.logStore = logStore;
        this.runtime = runtime;
        // Each callback wraps its UI work in Platform.runLater, so controls are touched only on
        // the JavaFX application thread, whichever thread the runtime calls from.
        this.runtime.setListener(new com.lorrenex.xtserver.serv.Runtime.Listener() {
            @Override public void onRunStateChanged(String jobName, boolean running) {
                Platform.runLater(() -> {
                    // A run-state change rebuilds the job rows for the status text, then updates
                    // the running count and the enabled state of run, stop and edit controls.
                    refreshJobs();
                    updateRunningLabel();
                    updateRunningButtons();
                });
            }
            // Every log notification rereads all log entries in the current filter scope.
            @Override public void onLog(String jobName) {
                Platform.runLater(MainController.this::refreshLogIfVisible);
            }
            // Rebuilding the rows picks up the new lastError text for the error column and the
            // job's icon colour.
            @Override public void onError(String jobName, String error) {
                Platform.runLater(MainController.this::refreshJobs);
            }
            // Task start and stop only repaint icons; the cell factories ask the runtime for the
            // current task on each repaint.
            @Override public void onTaskRunning(String jobName, String taskName) {
                Platform.runLater(MainController.this::refreshIcons);
            }
            @Override public void onTaskStopped(String jobName, String taskName) {
                Platform.runLater(MainController.this::refreshIcons);
            }
        });
        refreshJobs();
        refreshLogFilters();
        refreshLog();
        restoreSelectedJob();
        autoStartJobs();
    }

    /**
     * Reselects the job saved in user settings if it is still listed, then selects its first task.
     * selectJob fires the selection listener, and onJobSelected fills taskRows, so the first-task
     * check already sees the loaded tasks.
     */
    private void restoreSelectedJob() {
        if (jobRows.isEmpty()) return;
        String saved = (userSettings != null) ? userSettings.getSelectedJob() : null;
        if (saved == null || saved.isEmpty()) return;
        for (JobRow r : jobRows) {
            if (r.getName().equals(saved)) {
                selectJob(saved);
                if (!taskRows.isEmpty()) {
                    tasksTable.getSelectionModel().select(taskRows.get(0));
                }
                break;
            }
        }
    }

    /**
     * refresh re-runs updateItem on the cells, so icons reflect the runtime's current state
     * without rebuilding rows or losing the selection.
     */
    private void refreshIcons() {
        jobsTable.refresh();
        tasksTable.refresh();
    }

    /**
     * A running job is coloured by whether runtime.taskError is empty; a stopped job gets the
     * error colour only if runtime.lastError is non-empty, otherwise a transparent dot, so a
     * stopped job without errors shows nothing. Both strings are tested with isEmpty, so the
     * runtime is expected to return non-null text.
     */
    private FontIcon jobIconFor(String jobName) {
        FontIcon icon = new FontIcon("fas-circle");
        icon.setIconSize(14);
        if (runtime.isRunning(jobName)) {
            String err = runtime.taskError(jobName);
            icon.setIconColor(Color.web(err.isEmpty() ? "#43A047" : "#E53935"));
        } else {
            String err = runtime.lastError(jobName);
            if (!err.isEmpty()) {
                icon.setIconColor(Color.web("#E53935"));
            } else {
                icon.setIconColor(Color.web("transparent"));
            }
        }
        return icon;
    }

    /**
     * Only the task whose uid equals runtime.currentTask for the selected job, while that job
     * runs, gets a visible colour, which depends on taskError. Every other row is transparent, and
     * with no job selected the icon is returned with no colour set at all.
     */
    private FontIcon taskIconFor(String taskUid) {
        FontIcon icon = new FontIcon("fas-circle");
        icon.setIconSize(14);
        if (selectedJobName == null) return icon;
        String currentUid = runtime.currentTask(selectedJobName);
        boolean running = runtime.isRunning(selectedJobName);
        if (running && !currentUid.isEmpty() && currentUid.equals(taskUid)) {
            String err = runtime.taskError(selectedJobName);
            icon.setIconColor(Color.web(err.isEmpty() ? "#43A047" : "#E53935"));
        } else {
            icon.setIconColor(Color.web("transparent"));
        }
        return icon;
    }

    /**
     * Called by FXMLLoader after injection and before setServices, so runtime and jobStore are
     * still null here; only handlers that fire later may read them.
     */
    @FXML
    public void initialize() {
        jobNameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        jobStatusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        jobScheduleCol.setCellValueFactory(new PropertyValueFactory<>("schedule"));
        jobErrorCol.setCellValueFactory(new PropertyValueFactory<>("error"));
        // The column has no value factory, so the cell ignores item and reads the job from its
        // TableRow, clearing the graphic for empty or unbound rows.
        jobIconCol.setCellFactory(col -> new TableCell<JobRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                JobRow row = getTableRow().getItem();
                setGraphic(jobIconFor(row.getName()));
            }
        });
        jobsTable.setItems(jobRows);
        jobsTable.setPlaceholder(new Label("No jobs. Use New Job to create one."));
        setupJobDragAndDrop();

        // Any change of job selection, including clearing it, goes through onJobSelected, which
        // loads the job and its tasks.
        jobsTable.getSelectionModel().selectedItemProperty().addListener(
            (obs, o, n) -> onJobSelected(n));
        // Keeps edit, delete and move controls in step with the task selection; all are disabled
        // with no selection or while the selected job runs.
        tasksTable.getSelectionModel().selectedItemProperty().addListener(
            (obs, o, n) -> {
                lastSelectedTask = n;
                boolean running = selectedJobName != null && runtime.isRunning(selectedJobName);
                editTaskCtxItem.setDisable(n == null || running);
                deleteTaskCtxItem.setDisable(n == null || running);
                editTaskBtn.setDisable(n == null || running);
                delTaskBtn.setDisable(n == null || running);
                // Row identity against the first and last entries of taskRows disables Move Down
                // on the last task and Move Up on the first; with no selection the n == null test
                // short-circuits before taskRows is read.
                moveTaskDownCtxItem.setDisable(n == null || n == taskRows.get(taskRows.size()-1) || running);
                moveTaskUpCtxItem.setDisable(n == null || n == taskRows.get(0) || running);
            });
        setupTaskContext();
        // Initial state before any jobs are loaded; refreshJobs and onJobSelected update these
        // flags later.
        ctxAddJob.setDisable(jobRows.isEmpty());
        ctxDeleteJob.setDisable(jobRows.isEmpty());
        ctxEditJob.setDisable(jobRows.isEmpty() || jobsTable.getSelectionModel().getSelectedItem() == null);
        // Takes the job name from the selected row before calling onDeleteJob, so the delete acts
        // on the row under the selection.
        ctxDeleteJob.setOnAction(e -> {
            int idx = jobsTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0) {
                selectedJobName = jobRows.get(idx).getName();
                onDeleteJob();
            }
        });
        // All three new-job entry points insert after the selected row: with row 2 selected,
        // jobInsertIndex is 3; with no selection it is the current row count, the end of the list.
        ctxAddJob.setOnAction(e -> {
            int idx = jobsTable.getSelectionModel().getSelectedIndex();
            jobInsertIndex = (idx >= 0) ? idx + 1 : jobRows.size();
            onNewJob();
        });
        menuNewJob.setOnAction(e -> {
            int idx = jobsTable.getSelectionModel().getSelectedIndex();
            jobInsertIndex = (idx >= 0) ? idx + 1 : jobRows.size();
            onNewJob();
        });
        newJobBtn.setOnAction(e -> {
            int idx = jobsTable.getSelectionModel().getSelectedIndex();
            jobInsertIndex = (idx >= 0) ? idx + 1 : jobRows.size();
            onNewJob();
        });
        populateTaskMenu();

        taskNameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        taskDetailCol.setCellValueFactory(new PropertyValueFactory<>("detail"));
        taskIconCol.setCellFactory(col -> new TableCell<TaskRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                TaskRow row = getTableRow().getItem();
                setGraphic(taskIconFor(row.task.getUid()));
            }
        });
        tasksTable.setItems(taskRows);
        tasksTable.setPlaceholder(new Label("Select a job to see its tasks."));
        // Task order is the job's run order, so sorting is cleared and turned off on every column;
        // row indexes must stay equal to task list indexes.
        tasksTable.getSortOrder().clear();
        taskNameCol.setSortable(false);
        taskDetailCol.setSortable(false);
        taskIconCol.setSortable(false);
        setupTaskDragAndDrop();
        tasksTable.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                onEditTask();
            }
        });

        // The id is wrapped in a new SimpleLongProperty per cell, since LogEntry exposes only
        // getters.
        logIdCol.setCellValueFactory(c -> new SimpleLongProperty(c.getValue().getId()));
        logTimeCol.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        // The time column is the sort column, but the custom policy below sorts by entry id rather
        // than by timestamp text.
        logTable.getSortOrder().setAll(logTimeCol);
        // Sorts the backing list in place by id, reversed for DESCENDING; ids 3, 1, 2 become 1, 2,
        // 3 ascending or 3, 2, 1 descending. When the direction differs from the saved one it is
        // written back to user settings, so toggling the time header persists. Returning true
        // tells the table the sort succeeded.
        logTable.setSortPolicy(tv -> {
            Comparator<LogEntry> byId = Comparator.comparingLong(LogEntry::getId);
            if (logTimeCol.getSortType() == TableColumn.SortType.DESCENDING) byId = byId.reversed();
            FXCollections.sort(tv.getItems(), byId);
            if (userSettings != null) {
                String order = logTimeCol.getSortType().name().toLowerCase();
                if (!userSettings.getLogSortOrder().equals(order)) {
                    userSettings.setLogSortOrder(order);
                }
            }
            return true;
        });
        logJobCol.setCellValueFactory(new PropertyValueFactory<>("job"));
        logTaskCol.setCellValueFactory(new PropertyValueFactory<>("task"));
        logMsg1Col.setCellValueFactory(new PropertyValueFactory<>("message1"));
        logMsg2Col.setCellValueFactory(new PropertyValueFactory<>("message2"));
        logTable.setItems(logRows);
        logTable.setPlaceholder(new Label("No log entries."));

        // A double-click copies the selected entry to the system clipboard as tab-separated text.
        logTable.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                LogEntry selected = logTable.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    copyLogEntry(selected);
                }
            }
        });

        // Changing the job filter rebuilds the task filter choices first, because they depend on
        // the chosen job; changing the task filter only reloads entries.
        logJobFilter.setOnAction(e -> onRefreshLog());
        logTaskFilter.setOnAction(e -> refreshLog());

        // The job context menu is assembled in code from the injected items, with a separator
        // between the edit group and the run/stop group.
        ContextMenu jobsCtxMenu = new ContextMenu();
        jobsCtxMenu.getItems().addAll(
            ctxAddJob, ctxCloneJob, ctxEditJob, ctxDeleteJob,
            new SeparatorMenuItem(), ctxRunJob, ctxStopJob);
        jobsTable.setContextMenu(jobsCtxMenu);
        jobsTable.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                onEditJob();
            }
        });
        jobsTable.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
            }
        });
        tasksTable.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
            }
        });
        setupShortcuts();
    }

    /**
     * SHORTCUT_DOWN is the platform shortcut modifier, Ctrl on Windows and Linux and Cmd on macOS.
     * Adding Shift separates the all-jobs and export forms from the single ones: Shortcut+R runs
     * the selected job, Shortcut+Shift+R runs all jobs, and Shortcut+E edits while
     * Shortcut+Shift+E exports. Delete needs no modifier.
     */
    private void setupShortcuts() {
        final KeyCombination.Modifier shortcut = KeyCombination.SHORTCUT_DOWN;
        menuCut.setAccelerator(new KeyCodeCombination(KeyCode.X, shortcut));
        menuCopy.setAccelerator(new KeyCodeCombination(KeyCode.C, shortcut));
        menuPaste.setAccelerator(new KeyCodeCombination(KeyCode.V, shortcut));
        menuDelete.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
        menuNewJob.setAccelerator(new KeyCodeCombination(KeyCode.N, shortcut));
        menuEditJob.setAccelerator(new KeyCodeCombination(KeyCode.E, shortcut));
        menuDeleteJob.setAccelerator(new KeyCodeCombination(KeyCode.D, shortcut));
        menuRunJob.setAccelerator(new KeyCodeCombination(KeyCode.R, shortcut));
        menuRunAll.setAccelerator(new KeyCodeCombination(KeyCode.R, shortcut, KeyCombination.SHIFT_DOWN));
        menuStopJob.setAccelerator(new KeyCodeCombination(KeyCode.S, shortcut));
        menuStopAll.setAccelerator(new KeyCodeCombination(KeyCode.S, shortcut, KeyCombination.SHIFT_DOWN));
        menuExportJob.setAccelerator(new KeyCodeCombination(KeyCode.E, shortcut, KeyCombination.SHIFT_DOWN));
        menuImportJob.setAccelerator(new KeyCodeCombination(KeyCode.I, shortcut));
        menuAdd.setAccelerator(new KeyCodeCombination(KeyCode.T, shortcut));
        menuExit.setAccelerator(new KeyCodeCombination(KeyCode.Q, shortcut));
    }

    /**
     * Builds the task table's context menu in code; the edit, delete and move items are assigned
     * to the controller fields so the selection listener can enable and disable them.
     */
    private void setupTaskContext() {
        ContextMenu menu = new ContextMenu();

        MenuItem addItem = new MenuItem("Add");
        addItem.setOnAction(e -> onNewTask());

        editTaskCtxItem = new MenuItem("Edit");
        editTaskCtxItem.setOnAction(e -> onEditTask());

        deleteTaskCtxItem = new MenuItem("Delete");
        deleteTaskCtxItem.setOnAction(e -> onDeleteTask());

        menu.getItems().add(addItem);
        menu.getItems().add(editTaskCtxItem);
        menu.getItems().add(deleteTaskCtxItem);
        menu.getItems().add(new SeparatorMenuItem());

        MenuItem cutItem = new MenuItem("Cut");
        cutItem.setOnAction(e -> cutTask());
        MenuItem copyItem = new MenuItem("Copy");
        copyItem.setOnAction(e -> copyTask());
        MenuItem pasteItem = new MenuItem("Paste");
        pasteItem.setOnAction(e -> pasteTask());
        menu.getItems().add(cutItem);
        menu.getItems().add(copyItem);
        menu.getItems().add(pasteItem);
        menu.getItems().add(new SeparatorMenuItem());

        moveTaskUpCtxItem = new MenuItem("Move Up");
        moveTaskUpCtxItem.setOnAction(e -> onMoveTaskUp());
        menu.getItems().add(moveTaskUpCtxItem);

        moveTaskDownCtxItem = new MenuItem("Move Down");
        moveTaskDownCtxItem.setOnAction(e -> onMoveTaskDown());
        menu.getItems().add(moveTaskDownCtxItem);

        tasksTable.setContextMenu(menu);
    }

    // ---------- Jobs ----------

    private void refreshJobs() {
        // Rebuilds every job row from orderedJobNames, taking status, schedule text and last error
        // from the runtime. Clearing the rows drops the table selection, and the listener then
        // sets selectedJobName to null, so the previous name is saved in keep first and reselected
        // afterwards.
        if (jobStore == null) return;
        String keep = selectedJobName;
        jobRows.clear();
        for (String name : orderedJobNames()) {
            boolean running = runtime.isRunning(name);
            jobRows.add(new JobRow(name, running ? "Running" : "Stopped",
                compactSchedule(runtime, name), runtime.lastError(name)));
        }
        if (keep != null) {
            // Reselecting fires the selection listener again, so selectedJob is reloaded from the
            // store and the task rows rebuilt.
            for (JobRow r : jobRows) {
                if (r.getName().equals(keep)) {
                    jobsTable.getSelectionModel().select(r);
                    break;
                }
            }
        }
        ctxAddJob.setDisable(jobRows.isEmpty());
        ctxDeleteJob.setDisable(jobRows.isEmpty());
        ctxEditJob.setDisable(jobRows.isEmpty() || jobsTable.getSelectionModel().getSelectedItem() == null);
    }
    
    /**
     * Loads the job from the store and joins the Cron.toText form of each schedule entry with ",
     * "; two entries give "text1, text2", and a null or empty schedule list gives an empty string.
     */
    private String compactSchedule(final com.lorrenex.xtserver.serv.Runtime runtime, final String jobName) {
        final List<String> schedules = jobStore.load(jobName).getSchedule();
        if (schedules == null || schedules.isEmpty())
            return "";
        return String.join(", ", schedules.stream()
            .map(Cron::toText)
            .collect(Collectors.toList()));
    }

    /**
     * Calls runtime.run once for each stored job whose options have autoStart set, in store order;
     * the runtime then reports the state change through the listener.
     */
    private void autoStartJobs() {
        if (jobStore == null) return;
        for (final String name : jobStore.list()) {
            final Job job = jobStore.load(name);
            if (!job.getOptions().isAutoStart()) continue;
            runtime.run(name);
        }
    }

    /**
     * Lists the saved order first, keeping only names still in the store, then appends store names
     * not yet placed, in store order. Saved [B, X, A] with store [A, B, C] gives [B, A, C].
     * Without user settings the store order is returned as is.
     */
    private List<String> orderedJobNames() {
        List<String> available = jobStore.list();
        if (userSettings == null) return available;
        List<String> ordered = new ArrayList<>();
        for (String name : userSettings.getJobOrder()) {
            if (available.contains(name)) ordered.add(name);
        }
        for (String name : available) {
            if (!ordered.contains(name)) ordered.add(name);
        }
        return ordered;
    }

    /**
     * Saves the current row order, which orderedJobNames reads on the next refresh.
     */
    private void persistJobOrder() {
        if (userSettings == null) return;
        List<String> order = new ArrayList<>();
        for (JobRow r : jobRows) order.add(r.getName());
        userSettings.setJobOrder(order);
    }

    /**
     * Identifies a dragged job row index. It is a static constant because JavaFX rejects a second
     * DataFormat with the same identifier.
     */
    private static final DataFormat JOB_INDEX = new DataFormat("application/x-xt-job-index");

    private void setupJobDragAndDrop() {
        jobsTable.setRowFactory(tv -> {
            TableRow<JobRow> row = new TableRow<>();

            // Empty filler rows cannot start a drag; the row's snapshot becomes the drag image and
            // its index the drag payload.
            row.setOnDragDetected(ev -> {
                if (row.isEmpty()) return;
                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                db.setDragView(row.snapshot(null, null));
                ClipboardContent cc = new ClipboardContent();
                cc.put(JOB_INDEX, row.getIndex());
                db.setContent(cc);
                ev.consume();
            });

            // Accepts only drags that carry a job index, so drags carrying other content are not
            // accepted here.
            row.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasContent(JOB_INDEX)) {
                    ev.acceptTransferModes(TransferMode.MOVE);
                    ev.consume();
                }
            });

            row.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if (!db.hasContent(JOB_INDEX)) return;
                int from = (Integer) db.getContent(JOB_INDEX);
                // Dropping on an empty filler row below the last job moves the job to the end.
                int to = row.isEmpty() ? jobRows.size() : row.getIndex();
                onJobDragDropped(from, to);
                ev.setDropCompleted(true);
                ev.consume();
            });

            return row;
        });
    }

    /**
     * Removes the row, then inserts it at the target index, clamped to the shortened list. In [A,
     * B, C], dragging A onto C gives [B, C, A], while dragging C onto A gives [C, A, B]. The new
     * order is persisted, and selecting the moved row fires the selection listener.
     */
    private void onJobDragDropped(int from, int to) {
        if (from < 0 || from >= jobRows.size() || from == to) return;
        JobRow moved = jobRows.remove(from);
        if (to > jobRows.size()) to = jobRows.size();
        jobRows.add(to, moved);
        persistJobOrder();
        jobsTable.getSelectionModel().select(moved);
    }

    // ---------- Tasks ----------

    private void setupTaskDragAndDrop() {
        tasksTable.setRowFactory(tv -> {
            TableRow<TaskRow> row = new TableRow<>();

            // Mirrors the job rows' drag handling, but carries a task index under its own data
            // format.
            row.setOnDragDetected(ev -> {
                if (row.isEmpty()) return;
                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                db.setDragView(row.snapshot(null, null));
                ClipboardContent cc = new ClipboardContent();
                cc.put(TASK_INDEX, row.getIndex());
                db.setContent(cc);
                ev.consume();
            });

            row.setOnDragOver(ev -> {
                Dragboard db = ev.getDragboard();
                if (db.hasContent(TASK_INDEX)) {
                    ev.acceptTransferModes(TransferMode.MOVE);
                    ev.consume();
                }
            });

            row.setOnDragDropped(ev -> {
                Dragboard db = ev.getDragboard();
                if (!db.hasContent(TASK_INDEX)) return;
                int from = (Integer) db.getContent(TASK_INDEX);
                // Dropping below the last task moves the task to the end; onTaskDragDropped clamps
                // the index.
                int to = row.isEmpty() ? taskRows.size() : row.getIndex();
                onTaskDragDropped(from, to);
                ev.setDropCompleted(true);
                ev.consume();
            });

            return row;
        });
    }

    private static final DataFormat TASK_INDEX = new DataFormat("application/x-xt-task-index");

    /**
     * Reorders selectedJob's task list rather than the rows, then saves and rebuilds the rows from
     * it. Indices follow the same remove-then-insert rule as jobs: in [A, B, C], from 0 to 2 gives
     * [B, C, A]. A running job is refused after the bounds check, and the moved task is reselected
     * by index.
     */
    private void onTaskDragDropped(int from, int to) {
        if (selectedJob == null) return;
        List<Task> tasks = selectedJob.getTasks();
        if (from < 0 || from >= tasks.size() || from == to) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before reordering tasks.");
            return;
        }
        Task moved = tasks.remove(from);
        if (to > tasks.size()) to = tasks.size();
        tasks.add(to, moved);
        saveSelectedJob();
        reloadTasks();
        tasksTable.getSelectionModel().select(to);
    }

    /**
     * A null row clears the selected job, its tasks and the saved selection. Otherwise the job is
     * loaded fresh from the store into selectedJob, saved straight back, remembered in user
     * settings, and its tasks shown, with the run controls updated.
     */
    private void onJobSelected(final JobRow row) {
        if (row == null) {
            selectedJobName = null;
            selectedJob = null;
            taskRows.clear();
            if (userSettings != null) userSettings.setSelectedJob(null);
            ctxAddJob.setDisable(jobRows.isEmpty());
            return;
        }
        selectedJobName = row.getName();
        selectedJob = jobStore.load(selectedJobName);
        saveSelectedJob();
        if (userSettings != null) userSettings.setSelectedJob(selectedJobName);
        reloadTasks();
        updateRunningButtons();
        ctxAddJob.setDisable(false);
        ctxEditJob.setDisable(false);
    }

    /**
     * Rebuilds every task row from selectedJob, which drops the table selection; callers that need
     * one reselect by index.
     */
    private void reloadTasks() {
        taskRows.clear();
        if (selectedJob != null) {
            for (final Task t : selectedJob.getTasks()) {
                taskRows.add(new TaskRow(t));
            }
        }
    }

    /**
     * Requires jobsTable to be in a scene attached to a window; dialogs use it as their owner.
     */
    private Window window() {
        return jobsTable.getScene().getWindow();
    }

    /**
     * Opens JobDialog with an empty name and a new Job and, on OK, saves it under the entered
     * name. jobInsertIndex is read and reset to -1 before refreshJobs, so later creations do not
     * reuse it. With [A, B, C] and B selected, insertAt is 2; the new job N, listed after the
     * saved order, is moved to index 2, giving [A, B, N, C], and the order is persisted.
     */
    @FXML
    private void onNewJob() {
        Optional<JobDialog.Result> res = JobDialog.edit(window(), "", new Job());
        if (res.isEmpty()) return;
        try {
            jobStore.save(res.get().name, res.get().job);
            int insertAt = jobInsertIndex;
            jobInsertIndex = -1;
            refreshJobs();
            refreshLogFilters();
            if (insertAt >= 0) {
                for (int i = 0; i < jobRows.size(); i++) {
                    if (jobRows.get(i).getName().equals(res.get().name)) {
                        JobRow r = jobRows.remove(i);
                        // Math.min keeps the insertion within the list after the row's removal,
                        // e.g. an insert position past the end becomes the last slot.
                        jobRows.add(Math.min(insertAt, jobRows.size()), r);
                        persistJobOrder();
                        break;
                    }
                }
            }
            selectJob(res.get().name);
        } catch (IOException e) {
            error("Cannot save job: " + e.getMessage());
        }
    }

    /**
     * Refused while the job runs. A changed name is renamed in the store before the save, and
     * selectedJobName takes the new name before refreshJobs so the refresh reselects the renamed
     * job.
     */
    @FXML
    private void onEditJob() {
        if (selectedJobName == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing it.");
            return;
        }
        Job job = jobStore.load(selectedJobName);
        String old = selectedJobName;
        Optional<JobDialog.Result> res = JobDialog.edit(window(), old, job);
        if (res.isEmpty()) return;
        try {
            if (!old.equals(res.get().name)) jobStore.rename(old, res.get().name);
            jobStore.save(res.get().name, res.get().job);
            selectedJobName = res.get().name;
            refreshJobs();
            refreshLogFilters();
            selectJob(res.get().name);
        } catch (IOException e) {
            error("Cannot save job: " + e.getMessage());
        }
    }

    /**
     * Handles the menu Delete item for tasks: with a task selected and the job stopped, it removes
     * the task at the selected table index, saves, and rebuilds the rows.
     */
    @FXML
    private void onDelete() {
        if (lastSelectedTask != null && selectedJob != null) {
            int idx = tasksTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0 && !runtime.isRunning(selectedJobName)) {
                selectedJob.getTasks().remove(idx);
                saveSelectedJob();
                reloadTasks();
                return;
            }
            error("Stop the job before deleting tasks.");
        }
    }

    /**
     * Strips a trailing " (copy" suffix and everything after it before asking jobStore.uniqueName
     * for the clone's name, so cloning a clone derives its name from the base name. The ci > 0
     * test leaves a name that begins with " (copy" whole. The three options are then set on the
     * copy explicitly from the source job.
     */
    @FXML
    private void onCloneJob() {
        if (selectedJobName == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before cloning it.");
            return;
        }
        Job job = jobStore.load(selectedJobName);
        String baseName = selectedJobName;
        int ci = baseName.lastIndexOf(" (copy");
        if (ci > 0) baseName = baseName.substring(0, ci);
        String cloneName = jobStore.uniqueName(baseName);
        Job cloned = job.copy();
        Job.Options opt = cloned.getOptions();
        opt.setVerbose(job.getOptions().isVerbose());
        opt.setStopOnError(job.getOptions().isStopOnError());
        opt.setAutoStart(job.getOptions().isAutoStart());
        try {
            jobStore.save(cloneName, cloned);
            selectedJobName = cloneName;
            selectedJob = cloned;
            refreshJobs();
            refreshLogFilters();
            selectJob(cloneName);
        } catch (IOException e) {
            error("Cannot save cloned job: " + e.getMessage());
        }
    }

    /**
     * Refused while the job runs, and needs OK in a confirmation dialog; closing it counts as
     * Cancel. The job's log entries are cleared before the job is deleted, then the selection
     * state and task rows are reset.
     */
    @FXML
    private void onDeleteJob() {
        if (selectedJobName == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before deleting it.");
            return;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
            "Delete job '" + selectedJobName + "'?", ButtonType.OK, ButtonType.CANCEL);
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            logStore.clear(selectedJobName);
            jobStore.delete(selectedJobName);
            selectedJobName = null;
            selectedJob = null;
            taskRows.clear();
            refreshJobs();
            refreshLogFilters();
        } catch (IOException e) {
            error("Cannot delete job: " + e.getMessage());
        }
    }

    /**
     * Run controls are enabled when the selected job is stopped and stop controls when it runs;
     * with no selection, running is false, so run is enabled and stop disabled. Run All is
     * disabled once the running count reaches the number of listed jobs, and Stop All when nothing
     * runs.
     */
    private void updateRunningButtons() {
        boolean running = selectedJobName != null && runtime.isRunning(selectedJobName);
        runJobBtn.setDisable(running);
        menuRunJob.setDisable(running);
        menuStopJob.setDisable(!running);
        stopJobBtn.setDisable(!running);
        menuRunAll.setDisable(runtime.runningCount() >= jobRows.size());
        menuStopAll.setDisable(runtime.runningCount() == 0);
        ctxRunJob.setDisable(running);
        ctxStopJob.setDisable(!running);
        ctxEditJob.setDisable(running);
        ctxDeleteJob.setDisable(running);
        menuEditJob.setDisable(running);
        menuDeleteJob.setDisable(running);
        newTaskBtn.setDisable(running);
        editTaskBtn.setDisable(running);
        delTaskBtn.setDisable(running);

        taskMenuEmail.setDisable(running);
        taskMenuExec.setDisable(running);
        taskMenuFileCopy.setDisable(running);
        taskMenuFileDelete.setDisable(running);
        taskMenuFileMove.setDisable(running);
        taskMenuFileMatcher.setDisable(running);
        taskMenuFtp.setDisable(running);
        taskMenuPause.setDisable(running);
        taskMenuLog.setDisable(running);
        taskMenuXt2.setDisable(running);
        taskMenuCustom.setDisable(running);
        taskMenuX12.setDisable(running);
        taskMenuEdiFileCopy.setDisable(running);
        taskMenuEdiFileMove.setDisable(running);
    }

    /**
     * Selects the row with this name, which fires the selection listener, and updates the buttons;
     * an unknown name leaves the selection unchanged.
     */
    private void selectJob(final String name) {
        for (final JobRow r : jobRows) {
            if (r.getName().equals(name)) {
                jobsTable.getSelectionModel().select(r);
                updateRunningButtons();
                return;
            }
        }
    }

    // ---------- Run controls ----------

    @FXML
    private void onRunJob() {
        if (selectedJobName == null) return;
        // Nothing is refreshed here; the runtime reports the state change through the listener,
        // which updates the view.
        runtime.run(selectedJobName);
    }

    @FXML
    private void onRunAll() {
        runtime.runAll();
    }

    @FXML
    private void onStopJob() {
        if (selectedJobName != null) runtime.stop(selectedJobName);
    }

    @FXML
    private void onStopAll() {
        runtime.stopAll();
    }

    // ---------- Tasks ----------

    @FXML
    private void onNewTask() {
        // Asks TaskDialog for a task type, matches the returned long name against
        // TaskRegistry.menuEntries, builds a new task from that entry and opens it for editing. If
        // confirmed, the task is inserted after the selected task, or appended when none is
        // selected: with three tasks and index 1 selected, it lands at index 2 and is then
        // selected.
        if (selectedJobName == null) {
            error("Select a job first.");
            return;
        }
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing tasks.");
            return;
        }
        String picked = TaskDialog.showTaskPicker(window());
        if (picked == null) return;
        TaskRegistry.Entry entry = null;
        for (TaskRegistry.Entry e : TaskRegistry.menuEntries()) {
            if (e.longName.equals(picked)) { entry = e; break; }
        }
        if (entry == null) return;
        Task task = entry.newTask();
        TaskType type = TaskRegistry.byType(task.getType());
        if (TaskDialog.edit(window(), type, task, "Add " + picked + " Task")) {
            int insertIdx = tasksTable.getSelectionModel().getSelectedIndex();
            if (insertIdx < 0) {
                insertIdx = selectedJob.getTasks().size();
            } else {
                insertIdx++;
            }
            selectedJob.getTasks().add(insertIdx, task);
            saveSelectedJob();
            reloadTasks();
            if (insertIdx < taskRows.size()) {
                tasksTable.getSelectionModel().select(insertIdx);
            }
        }
    }

    /**
     * Edits row.task in place; it is the same object held in selectedJob's task list, so saving
     * the job persists the change, and reloadTasks rebuilds the row text.
     */
    @FXML
    private void onEditTask() {
        TaskRow row = tasksTable.getSelectionModel().getSelectedItem();
        if (row == null || selectedJob == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing tasks.");
            return;
        }
        TaskType type = TaskRegistry.byType(row.task.getType());
        if (TaskDialog.edit(window(), type, row.task, type.longName + " Task")) {
            saveSelectedJob();
            reloadTasks();
        }
    }

    /**
     * Removes the task at the selected table index, which equals its list index, then saves and
     * rebuilds the rows.
     */
    @FXML
    private void onDeleteTask() {
        int idx = tasksTable.getSelectionModel().getSelectedIndex();
        if (idx < 0 || selectedJob == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing tasks.");
            return;
        }
        selectedJob.getTasks().remove(idx);
        saveSelectedJob();
        reloadTasks();
    }

    @FXML
    private void onMoveTaskUp() {
        moveTask(-1);
    }

    @FXML
    private void onMoveTaskDown() {
        moveTask(1);
    }

    /**
     * Moves the selected task one place by remove and insert; delta -1 moves it up, +1 down. Index
     * 0 moved up gives target -1 and the method returns without change, as does the last index
     * moved down. The moved task stays selected.
     */
    private void moveTask(final int delta) {
        int idx = tasksTable.getSelectionModel().getSelectedIndex();
        if (idx < 0 || selectedJob == null) return;
        int target = idx + delta;
        List<Task> tasks = selectedJob.getTasks();
        if (target < 0 || target >= tasks.size()) return;
        Task t = tasks.remove(idx);
        tasks.add(target, t);
        saveSelectedJob();
        reloadTasks();
        tasksTable.getSelectionModel().select(target);
    }

    /**
     * Works like onNewTask, but takes the type name from the clicked menu item's text, which
     * populateTaskMenu sets to the entry's longName.
     */
    @FXML
    private void onTaskTypeMenu(final ActionEvent event) {
        if (selectedJobName == null) {
            error("Select a task first.");
            return;
        }
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing tasks.");
            return;
        }
        MenuItem clicked = (MenuItem) event.getSource();
        String picked = clicked.getText();
        TaskRegistry.Entry entry = null;
        for (TaskRegistry.Entry e : TaskRegistry.menuEntries()) {
            if (e.longName.equals(picked)) { entry = e; break; }
        }
        if (entry == null) return;
        Task task = entry.newTask();
        TaskType type = TaskRegistry.byType(task.getType());
        if (TaskDialog.edit(window(), type, task, "Add " + picked + " Task")) {
            int insertIdx = tasksTable.getSelectionModel().getSelectedIndex();
            if (insertIdx < 0) {
                insertIdx = selectedJob.getTasks().size();
            } else {
                insertIdx++;
            }
            selectedJob.getTasks().add(insertIdx, task);
            saveSelectedJob();
            reloadTasks();
            if (insertIdx < taskRows.size()) {
                tasksTable.getSelectionModel().select(insertIdx);
            }
        }
    }

    /**
     * Rebuilds newTaskBtn's items from TaskRegistry.menuEntries, one item per entry labelled with
     * its longName, with a separator before entries 2, 7 and 9; ten entries give groups of 2, 5, 2
     * and 1.
     */
    private void populateTaskMenu() {
        newTaskBtn.getItems().clear();
        for (int i = 0; i < TaskRegistry.menuEntries().size(); i++) {
            if (i == 2) {
                newTaskBtn.getItems().add(new SeparatorMenuItem());
            } else if (i == 7) {
                newTaskBtn.getItems().add(new SeparatorMenuItem());
            } else if (i == 9) {
                newTaskBtn.getItems().add(new SeparatorMenuItem());
            }
            TaskRegistry.Entry e = TaskRegistry.menuEntries().get(i);
            MenuItem item = new MenuItem(e.longName);
            item.setOnAction(ev -> {
                // The event is consumed before handing it on; onTaskTypeMenu still reads its
                // source to get the item text.
                ev.consume();
                onTaskTypeMenu(ev);
            });
            newTaskBtn.getItems().add(item);
        }
    }

    /**
     * Writes selectedJob under selectedJobName. A save failure shows a warning rather than
     * propagating, so callers go on to rebuild rows from the in-memory list even when the file was
     * not written.
     */
    private void saveSelectedJob() {
        try {
            jobStore.save(selectedJobName, selectedJob);
        } catch (IOException e) {
            error("Cannot save job: " + e.getMessage());
        }
    }

    // ---------- Log ----------

    private void refreshLogFilters() {
        // Rebuilds the job filter as "(All jobs)" plus the stored job names, keeping the current
        // choice if that job still exists and otherwise falling back to "(All jobs)"; the task
        // choices are then recomputed for that scope.
        String selJob = logJobFilter.getValue();
        List<String> jobs = new ArrayList<>();
        jobs.add("(All jobs)");
        jobs.addAll(jobStore.list());
        logJobFilter.getItems().setAll(jobs);
        logJobFilter.setValue(jobs.contains(selJob) ? selJob : "(All jobs)");
        updateTaskFilterChoices();
    }

    /**
     * Collects distinct task names, in first-seen order, from every job in scope (all jobs, or
     * just the filtered one), loading each job from the store. The current task choice is kept if
     * it is still offered, otherwise the filter resets to "(All tasks)".
     */
    private void updateTaskFilterChoices() {
        List<String> tasks = new ArrayList<>();
        tasks.add("(All tasks)");
        String job = logJobFilter.getValue();
        List<String> jobNames = (job == null || job.equals("(All jobs)"))
            ? jobStore.list() : List.of(job);
        for (String jn : jobNames) {
            for (Task t : jobStore.load(jn).getTasks()) {
                if (!tasks.contains(t.getName())) tasks.add(t.getName());
            }
        }
        String sel = logTaskFilter.getValue();
        logTaskFilter.getItems().setAll(tasks);
        logTaskFilter.setValue(tasks.contains(sel) ? sel : "(All tasks)");
    }

    @FXML
    private void onRefreshLog() {
        updateTaskFilterChoices();
        refreshLog();
    }

    /**
     * Reads the entries of each job in scope, keeps those whose task name equals the task filter
     * and that match the search text, then replaces the rows and re-sorts them through the
     * id-based sort policy. A null filter value is treated like the "all" choice.
     */
    private void refreshLog() {
        if (logStore == null) return;
        String job = logJobFilter.getValue();
        String task = logTaskFilter.getValue();
        String search = logSearchField.getText();
        List<String> jobNames = (job == null || job.equals("(All jobs)"))
            ? jobStore.list() : List.of(job);
        List<LogEntry> all = new ArrayList<>();
        for (String jn : jobNames) {
            for (LogEntry e : logStore.read(jn)) {
                if ((task == null || task.equals("(All tasks)")) || task.equals(e.getTask())) {
                    if (matchesSearch(e, search)) {
                        all.add(e);
                    }
                }
            }
        }
        logRows.setAll(all);
        logTable.sort();
    }

    /**
     * Blank search text matches everything. Otherwise the lower-cased wildcard pattern must match
     * the entire lower-cased line of timestamp, job, task and both messages joined by " | ",
     * because String.matches anchors both ends. So "*error*" finds any entry containing "error",
     * while plain "error" matches only a line that is exactly that.
     */
    private boolean matchesSearch(final LogEntry entry, final String search) {
        if (search == null || search.isBlank()) {
            return true;
        }
        String regex = convertWildcardToRegex(search);
        String combined = (entry.getTimestamp() + " | " + entry.getJob() + " | " + entry.getTask() + " | " + entry.getMessage1() + " | " + entry.getMessage2()).toLowerCase();
        return combined.matches(regex);
    }

    // '?' and '*' are wildcards; every other character is matched literally
    private String convertWildcardToRegex(final String wildcard) {
        // Lower-casing first keeps the pattern consistent with the lower-cased text; each literal
        // character is wrapped by Pattern.quote, so "a.b*" becomes \Qa\E\Q.\E\Qb\E.* and the dot
        // is not a regex wildcard.
        StringBuilder regex = new StringBuilder();
        for (char ch : wildcard.toLowerCase().toCharArray()) {
            if (ch == '?') {
                regex.append('.');
            } else if (ch == '*') {
                regex.append(".*");
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return regex.toString();
    }

    /**
     * Called for every runtime log notification; it rereads all entries in the current filter
     * scope.
     */
    private void refreshLogIfVisible() {
        refreshLog();
    }

    @FXML
    private void onClearSearch() {
        logSearchField.clear();
        onRefreshLog();
    }

    @FXML
    private void onSearchLog() {
        onRefreshLog();
    }

    /**
     * Clears every job's log when the job filter is "(All jobs)" or unset, otherwise only that
     * job's log; the task filter and search text do not narrow what is cleared.
     */
    @FXML
    private void onClearLog() {
        String job = logJobFilter.getValue();
        if (job == null || job.equals("(All jobs)")) {
            logStore.clearAll();
        } else {
            logStore.clear(job);
        }
        refreshLog();
    }

    @FXML
    private void onExportLog() {
        // Exports to CSV either all logs or those of the filtered job; the task filter and search
        // text are not passed to the log store.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Logs");
        fileChooser.setInitialFileName("logs.csv");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        File selected = fileChooser.showSaveDialog(jobsTable.getScene().getWindow());
        if (selected == null) return;
        try {
            String job = logJobFilter.getValue();
            if (job == null || job.equals("(All jobs)")) {
                logStore.exportAll(selected.toPath());
            } else {
                logStore.exportCsv(job, selected.toPath());
            }
            statusLabel.setText("Logs exported to " + selected.getName());
        } catch (IOException e) {
            error("Cannot export logs: " + e.getMessage());
        }
    }

    /**
     * 0 gives an empty label, 1 gives "1 job running", and 3 gives "3 jobs running".
     */
    private void updateRunningLabel() {
        int n = runtime.runningCount();
        runningLabel.setText(n == 0 ? "" : n + (n == 1 ? " job running" : " jobs running"));
    }

    // ---------- Job Export/Import ----------

    @FXML
    private void onExportJob() {
        // Refused with no selection or while the job runs. The job is reloaded from the store
        // rather than taken from selectedJob, and its file name defaults to the job name plus
        // ".yaml".
        if (selectedJobName == null) {
            error("Select a job first.");
            return;
        }
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before exporting it.");
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Job");
        fileChooser.setInitialFileName(selectedJobName + ".yaml");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Job Files", "*.yaml"));
        File selected = fileChooser.showSaveDialog(window());
        if (selected == null) return;
        try {
            Job job = jobStore.load(selectedJobName);
            jobStore.exportToFile(selected.toPath(), job);
            statusLabel.setText("Job exported to " + selected.getName());
        } catch (IOException e) {
            error("Cannot export job: " + e.getMessage());
        }
    }

    @FXML
    private void onImportJob() {
        // The job name is the file name with a trailing ".yaml" removed, so "backup.yaml" gives
        // "backup" and other names are kept whole. That name goes through jobStore.uniqueName
        // before saving, and the imported job is then selected.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import Job");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Job Files", "*.yaml"));
        File selected = fileChooser.showOpenDialog(window());
        if (selected == null) return;
        try {
            String name = selected.getName();
            if (name.endsWith(".yaml")) {
                name = name.substring(0, name.length() - ".yaml".length());
            }
            Job job = jobStore.importFromFile(selected.toPath());
            String savedName = jobStore.uniqueName(name);
            jobStore.save(savedName, job);
            refreshJobs();
            refreshLogFilters();
            selectJob(savedName);
            statusLabel.setText("Job imported as '" + savedName + "'");
        } catch (IOException e) {
            error("Cannot import job: " + e.getMessage());
        }
    }

    @FXML
    private void onExit() {
        // Ends the JavaFX application; no running-job check is made here.
        Platform.exit();
    }

    @FXML
    private void onCut() {
        cutTask();
    }

    @FXML
    private void onCopy() {
        copyTask();
    }

    @FXML
    private void onPaste() {
        pasteTask();
    }

    /**
     * Stores a copy of the selected task; no job or running check is needed, since copying does
     * not change the job.
     */
    private void copyTask() {
        TaskRow row = tasksTable.getSelectionModel().getSelectedItem();
        if (row == null) return;
        clipboardTask = row.task.copy();
        clipboardIsCut = false;
    }

    /**
     * Refused while the job runs; copies the task into the clipboard, then removes it by its
     * selected index, saves and rebuilds the rows.
     */
    private void cutTask() {
        TaskRow row = tasksTable.getSelectionModel().getSelectedItem();
        if (row == null || selectedJob == null) return;
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before cutting tasks.");
            return;
        }
        copyTask();
        clipboardIsCut = true;
        selectedJob.getTasks().remove(tasksTable.getSelectionModel().getSelectedIndex());
        saveSelectedJob();
        reloadTasks();
    }

    /**
     * Inserts a new copy of the clipboard task after the selected task, or at the end with none
     * selected, and selects it. The clipboard keeps its task, so pasting again adds another
     * independent copy.
     */
    private void pasteTask() {
        if (clipboardTask == null || selectedJob == null) {
            error("Select a job first.");
            return;
        }
        if (runtime.isRunning(selectedJobName)) {
            error("Stop the job before editing tasks.");
            return;
        }
        int insertIdx = tasksTable.getSelectionModel().getSelectedIndex();
        if (insertIdx < 0) {
            insertIdx = selectedJob.getTasks().size();
        } else {
            insertIdx++;
        }
        selectedJob.getTasks().add(insertIdx, clipboardTask.copy());
        clipboardIsCut = false;
        saveSelectedJob();
        reloadTasks();
        if (insertIdx < taskRows.size()) {
            tasksTable.getSelectionModel().select(insertIdx);
        }
    }

    // ---------- Options menu ----------

    @FXML
    private void onShowOptions() {
        // Loads OptionsView.fxml relative to this class's package and passes the settings and
        // runtime to its controller. The stage is application-modal and owned by the main window,
        // but show() returns at once. Load failures are only logged, with no dialog shown.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("OptionsView.fxml"));
            Parent root = loader.load();
            OptionsController optionsController = loader.getController();
            if (userSettings != null) {
                optionsController.setUserSettings(userSettings);
            }
            optionsController.setRuntime(runtime);
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("Options");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.initOwner(window());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load Options dialog", e);
        }
    }

    @FXML
    private void onShowLicense() {
        // Same pattern as the options dialog, but only user settings are passed on and the stage
        // stays resizable.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("LicenseView.fxml"));
            Parent root = loader.load();
            LicenseController licenseController = loader.getController();
            if (userSettings != null) {
                licenseController.setUserSettings(userSettings);
            }
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("Your License");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.initOwner(window());
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load License dialog", e);
        }
    }

    @FXML
    private void onShowAbout() {
        // Loads the About view with no controller setup and shows it as a fixed-size modal window
        // owned by the main window.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AboutView.fxml"));
            Parent root = loader.load();
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("About Application");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.initOwner(window());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load About dialog", e);
        }
    }

    /**
     * Builds one tab-separated line of timestamp, job, task and first message, adding the second
     * message only when it is non-blank, e.g. "time\tJob\tTask\tmsg1", and puts it on the system
     * clipboard as plain text.
     */
    private void copyLogEntry(final LogEntry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append(entry.getTimestamp()).append('\t');
        sb.append(entry.getJob()).append('\t');
        sb.append(entry.getTask()).append('\t');
        sb.append(entry.getMessage1());
        if (entry.getMessage2() != null && !entry.getMessage2().isBlank()) {
            sb.append('\t').append(entry.getMessage2());
        }
        ClipboardContent cc = new ClipboardContent();
        cc.putString(sb.toString());
        Clipboard.getSystemClipboard().setContent(cc);
        statusLabel.setText("Copied to Clipboard");
    }

    /**
     * Shows the message in the status bar and in a modal warning that blocks until OK is pressed.
     */
    private void error(final String msg) {
        statusLabel.setText(msg);
        new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK).showAndWait();
    }

    // ---------- Row models ----------

    public static class JobRow {
        /**
         * With no xxxProperty() methods, PropertyValueFactory falls back to the getters, so cells
         * show a fixed snapshot; refreshJobs replaces rows instead of updating them.
         */
        private final SimpleStringProperty name;
        private final SimpleStringProperty status;
        private final SimpleStringProperty schedule;
        private final SimpleStringProperty error;
        JobRow(String name, String status, String schedule, String error) {
            this.name = new SimpleStringProperty(name);
            this.status = new SimpleStringProperty(status);
            this.schedule = new SimpleStringProperty(schedule);
            this.error = new SimpleStringProperty(error);
        }
        public String getName() { return name.get(); }
        public String getStatus() { return status.get(); }
        public String getSchedule() { return schedule.get(); }
        public String getError() { return error.get(); }
    }

    /**
     * Holds its Task by reference, so edits made through the row change the job's task list; the
     * name and detail text come from task.longName() and task.details() when the row is built,
     * which is why edits call reloadTasks.
     */
    public static class TaskRow {
        private final SimpleStringProperty name;
        private final SimpleStringProperty detail;
        /**
         * Package-private so the controller's handlers can reach the underlying task for editing,
         * copying and icon lookup.
         */
        final Task task;
        TaskRow(Task task) {
            this.task = task;
            this.name = new SimpleStringProperty(task.longName());
            this.detail = new SimpleStringProperty(task.details());
        }
        public String getName() { return name.get(); }
        public String getDetail() { return detail.get(); }
    }
}
