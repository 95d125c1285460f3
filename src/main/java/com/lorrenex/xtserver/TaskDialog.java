/*
 * Builds the two modal JavaFX dialogs used to create and edit tasks: a radio-button type picker
 * fed by the task registry's menu entries, and a form generated from a task type's field list. The
 * edit dialog makes one control per field and keeps it in a key-to-control map. It copies values
 * into the task only after OK, reading each control back by the same key and field kind. The
 * schedule field gets its own sub-editor, whose list the save pass finds through a property stored
 * on the returned box.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.serv.Cron;
import com.lorrenex.xtserver.serv.Task;
import com.lorrenex.xtserver.serv.TaskField;
import com.lorrenex.xtserver.serv.TaskRegistry;
import com.lorrenex.xtserver.serv.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** The "Add Task" type picker and the generic {@link TaskType}-driven edit dialog. */
final class TaskDialog {

    private TaskDialog() {
    }

    /** Radio-button picker over {@link TaskRegistry}; returns the chosen type's long name or null. */
    static String showTaskPicker(Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Add Task");
        dialog.setHeaderText("Select a task type:");

        VBox body = new VBox(8);
        body.setPadding(new Insets(8, 12, 8, 12));
        ToggleGroup group = new ToggleGroup();
        // Separators go in before the entries at indices 2, 7 and 9. No separator precedes index
        // 0, so the first radio button is the only one added while the body is still empty.
        List<TaskRegistry.Entry> entries = TaskRegistry.menuEntries();

        for (int i = 0; i < entries.size(); i++) {
            if (i == 2 || i == 7 || i == 9) {
                body.getChildren().add(new Separator());
            }
            TaskRegistry.Entry e = entries.get(i);
            RadioButton rb = new RadioButton(e.longName);
            rb.setToggleGroup(group);
            // Because all buttons share one toggle group, each setSelected(true) clears the
            // previous choice. The preselected type is therefore the last entry whose long name
            // contains "Log", or the first entry if none does.
            if (body.getChildren().isEmpty() || e.longName.contains("Log")) {
                rb.setSelected(true);
            }
            body.getChildren().add(rb);
        }

        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Walks a snapshot of the body's children and skips separators. It returns null when
            // the dialog is cancelled or closed, or when the registry has no entries.
            for (Node n : body.getChildren().toArray(new Node[0]))
                if (n instanceof RadioButton rb && rb.isSelected()) return rb.getText();
        }
        return null;
    }

    /**
     * Generic task editor driven entirely by {@link TaskField} metadata. Returns true if the user clicked OK.
     */
    static boolean edit(Window owner, TaskType type, Task task, String dialogTitle) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(dialogTitle);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(720);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(12));

        // key -> control, in insertion order, so we can read values back out by key on save.
        Map<String, Object> controls = new LinkedHashMap<>();

        int row = 0;
        for (TaskField f : type.fields) {
            Label label = new Label(f.label + ":");
            grid.add(label, 0, row);

            switch (f.kind) {
                case TEXTAREA -> {
                    TextArea ta = new TextArea(task.getString(f.key));
                    ta.setPrefRowCount(3);
                    ta.setPrefColumnCount(36);
                    grid.add(ta, 1, row);
                    controls.put(f.key, ta);
                }
                case PASSWORD -> {
                    PasswordField pf = new PasswordField();
                    pf.setText(task.getString(f.key));
                    pf.setPrefColumnCount(30);
                    grid.add(pf, 1, row);
                    controls.put(f.key, pf);
                }
                case CHECKBOX -> {
                    CheckBox cb = new CheckBox();
                    cb.setSelected(task.getBool(f.key));
                    grid.add(cb, 1, row);
                    controls.put(f.key, cb);
                }
                case INT -> {
                    // A key absent from the params shows an empty box instead of whatever getInt
                    // would return for a missing key.
                    TextField tf = new TextField(task.getParams().containsKey(f.key) ? String.valueOf(task.getInt(f.key)) : "");
                    tf.setPrefColumnCount(10);
                    grid.add(tf, 1, row);
                    controls.put(f.key, tf);
                }
                case DIR -> {
                    TextField tf = new TextField(task.getString(f.key));
                    tf.setPrefColumnCount(60);
                    // The grow hint lets the path field, rather than the Browse button, take the
                    // extra width inside the HBox.
                    javafx.scene.layout.HBox.setHgrow(tf, Priority.ALWAYS);
                    Button browse = new Button("Browse…");
                    browse.setOnAction(event -> {
                        DirectoryChooser dc = new DirectoryChooser();
                        // The chooser starts in the typed path only if it names an existing
                        // directory; otherwise the platform picks the start location.
                        if (!tf.getText().isBlank()) {
                            File d = new File(tf.getText());
                            if (d.isDirectory()) {
                                dc.setInitialDirectory(d);
                            }
                        }
                        File chosen = dc.showDialog(owner);
                        if (chosen != null) {
                            String val = chosen.getAbsolutePath();
                            // The field's suffix is appended to the chosen folder. For example,
                            // choosing /data with suffix "logs" yields /data/logs on a system that
                            // uses "/" as the separator.
                            if (f.suffix != null && !f.suffix.isBlank()) {
                                val += File.separator + f.suffix;
                            }
                            tf.setText(val);
                        }
                    });
                    grid.add(new javafx.scene.layout.HBox(4, tf, browse), 1, row);
                    controls.put(f.key, tf);
                }
                case FILEPICK -> {
                    TextField tf = new TextField(task.getString(f.key));
                    tf.setPrefColumnCount(60);
                    javafx.scene.layout.HBox.setHgrow(tf, Priority.ALWAYS);
                    Button browse = new Button("Browse…");
                    browse.setOnAction(event -> {
                        FileChooser fc = new FileChooser();
                        fc.setTitle("Select File");
                        if (!tf.getText().isBlank()) {
                            File p = new File(tf.getText());
                            // A directory path opens the chooser inside it, and an existing file
                            // opens it in that file's parent. Any other text leaves the start
                            // location to the platform.
                            if (p.isDirectory()) {
                                fc.setInitialDirectory(p);
                            } else if (p.exists() && p.isFile()) {
                                fc.setInitialDirectory(p.getParentFile());
                            }
                        }
                        File chosen = fc.showOpenDialog(owner);
                        if (chosen != null) {
                            tf.setText(chosen.getAbsolutePath());
                        }
                    });
                    grid.add(new javafx.scene.layout.HBox(4, tf, browse), 1, row);
                    controls.put(f.key, tf);
                }
                case COMBO -> {
                    // The editor loads existing schedules from the "cron" parameter whatever f.key
                    // is, while the save pass below writes to f.key.
                    VBox box = buildScheduleEditor(task);
                    grid.add(box, 1, row);
                    controls.put(f.key, box);
                }
                case COMBO_BOX -> {
                    // A stored index takes priority; otherwise the field's default value is used,
                    // cast to Integer. When both are missing, nothing is preselected.
                    Integer idx = task.getParams().containsKey(f.key) ? task.getInt(f.key) : (Integer) f.defaultValue;
                    ComboBox<String> cb = new ComboBox<>();
                    cb.getItems().addAll(f.choices);
                    if (idx != null) cb.getSelectionModel().select(idx);
                    cb.setPrefWidth(220);
                    grid.add(cb, 1, row);
                    controls.put(f.key, cb);
                }
                default -> {
                    TextField tf = new TextField(task.getString(f.key));
                    tf.setPrefColumnCount(60);
                    grid.add(tf, 1, row);
                    controls.put(f.key, tf);
                }
            }

            if (f.hint != null && !f.hint.isBlank()) {
                Label hint = new Label(f.hint);
                hint.setStyle("-fx-text-fill: #888; -fx-font-size: 10px;");
                // The pre-increment puts the hint in the row under its control, and the row++
                // after it moves past the hint. A field with a hint therefore takes up two grid
                // rows.
                grid.add(hint, 1, ++row);
            }
            row++;
        }

        dialog.getDialogPane().setContent(grid);
        // Closing the window without pressing a button counts as CANCEL. The task is modified only
        // after OK, so a cancelled edit leaves it untouched.
        ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return false;
        }

        // Write values back into the task map.
        for (TaskField f : type.fields) {
            Object c = controls.get(f.key);
            switch (f.kind) {
                case TEXTAREA -> task.put(f.key, ((TextArea) c).getText());
                case PASSWORD -> task.put(f.key, ((PasswordField) c).getText());
                case CHECKBOX -> task.put(f.key, ((CheckBox) c).isSelected());
                case INT -> {
                    try {
                        // Surrounding spaces are trimmed, so " 42 " saves 42. Blank or non-numeric
                        // text such as "12a" saves 0 instead of failing.
                        task.put(f.key, Integer.parseInt(((TextField) c).getText().trim()));
                    } catch (NumberFormatException e) {
                        task.put(f.key, 0);
                    }
                }
                case COMBO -> {
                    @SuppressWarnings("unchecked")
                    ListView<Cron.Preset> lv = (ListView<Cron.Preset>) ((VBox) c).getProperties().get("listView");
                    List<String> crons = new ArrayList<>();
                    // The cron strings are saved in the order they appear in the list.
                    for (Cron.Preset p : lv.getItems()) {
                        crons.add(p.cron);
                    }
                    task.put(f.key, crons);
                }
                // This stores the position of the selection, not its text. If nothing is selected,
                // the stored index is -1.
                case COMBO_BOX -> task.put(f.key, ((ComboBox<?>) c).getSelectionModel().getSelectedIndex());
                default -> task.put(f.key, ((TextField) c).getText());
            }
        }
        return true;
    }

    /**
     * Schedule editor: preset choices combo plus Add/Remove, with the selected schedules listed
     * below. The selected list becomes the task's {@code cron} parameter (a list of cron expressions).
     */
    @SuppressWarnings("unchecked")
    private static VBox buildScheduleEditor(Task task) {
        ComboBox<Cron.Preset> choices = new ComboBox<>();
        choices.getItems().addAll(Cron.PRESETS);
        choices.setPrefWidth(220);

        ListView<Cron.Preset> selected = new ListView<>();
        selected.setPrefHeight(140);

        // Each stored cron string is matched to the first preset with an equal cron value. Strings
        // that match no preset are not listed, so saving after OK drops them from the task.
        Object existing = task.getParams().get("cron");
        if (existing instanceof List<?> list) {
            for (Object o : list) {
                String cron = String.valueOf(o);
                for (Cron.Preset p : Cron.PRESETS) {
                    if (p.cron.equals(cron)) {
                        selected.getItems().add(p);
                        break;
                    }
                }
            }
        }

        Button add = new Button("Add");
        add.setOnAction(e -> {
            Cron.Preset p = choices.getValue();
            // Add does nothing when no preset is chosen or the chosen one is already in the list.
            if (p != null && !selected.getItems().contains(p)) {
                selected.getItems().add(p);
            }
        });
        Button remove = new Button("Remove");
        remove.setOnAction(e -> {
            Cron.Preset p = selected.getSelectionModel().getSelectedItem();
            if (p != null) {
                selected.getItems().remove(p);
            }
        });

        VBox box = new VBox(6, new javafx.scene.layout.HBox(6, choices, add, remove), selected);
        // The save pass in edit needs the ListView, but this method returns only the VBox, so the
        // list is attached as a node property.
        box.getProperties().put("listView", selected);
        return box;
    }

}
