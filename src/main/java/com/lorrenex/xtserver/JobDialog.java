/*
 * Builds and shows a modal form that edits a job's name, three on/off options and its schedule,
 * and writes the form back into the given Job only when the user confirms with a valid name.
 * Schedule entries are held as Cron presets: stored cron expressions are matched to presets when
 * the form opens, and the listed presets' cron strings replace the job's schedule on OK. The
 * caller gets the trimmed name and the same Job object, or an empty Optional on cancel.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.serv.Cron;
import com.lorrenex.xtserver.serv.Job;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog for editing a job's name/options/schedule.
 */
final class JobDialog {

    /**
     * Holds only the static edit method, so no instance is made.
     */
    private JobDialog() {}

    /**
     * Pairs the trimmed, validated name with the job that edit was given.
     */
    static final class Result {
        final String name;
        final Job job;

        Result(String name, Job job) {
            this.name = name;
            this.job = job;
        }
    }

    /**
     * @param currentName empty for a new job, the current name for edit
     * @return the optional result
     */
    static Optional<Result> edit(Window owner, String currentName, Job job) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        // An empty currentName selects the new-job title; a null one would throw here.
        dialog.setTitle(currentName.isEmpty() ? "New Job" : "Edit Job");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Job.Options opts = job.getOptions();

        TextField nameField = new TextField(currentName);

        CheckBox verbose = new CheckBox("Verbose log output");
        verbose.setSelected(opts.isVerbose());

        CheckBox stopOnError = new CheckBox("Stop on error");
        stopOnError.setSelected(opts.isStopOnError());

        CheckBox autoStart = new CheckBox("Auto-start with application");
        autoStart.setSelected(opts.isAutoStart());

        // Schedule
        ListView<Cron.Preset> scheduleList = new ListView<>();
        scheduleList.setPrefHeight(140);
        scheduleList.setPrefWidth(220);
        // Each stored expression is shown as the first preset whose cron string equals it; an
        // expression matching no preset is skipped, and because the list is written back in full
        // on OK, it drops out of the job's schedule. A duplicated expression shows twice.
        for (String expr : job.getSchedule()) {
            for (Cron.Preset p : Cron.PRESETS) {
                if (p.cron.equals(expr)) {
                    scheduleList.getItems().add(p);
                    break;
                }
            }
        }

        ComboBox<Cron.Preset> presetCombo = new ComboBox<>();
        presetCombo.getItems().addAll(Cron.PRESETS);
        presetCombo.setPrefWidth(220);

        Button addSched = new Button("Add");
        addSched.setOnAction(ev -> {
            Cron.Preset sel = presetCombo.getValue();
            // Nothing is added when no preset is picked, and a preset already in the list is not
            // added again.
            if (sel != null && !scheduleList.getItems().contains(sel)) {
                scheduleList.getItems().add(sel);
            }
        });

        Button removeSched = new Button("Remove");
        removeSched.setOnAction(ev -> {
            Cron.Preset sel = scheduleList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                scheduleList.getItems().remove(sel);
            }
        });

        HBox schedButtons = new HBox(6, presetCombo, addSched, removeSched);
        VBox schedBox = new VBox(6, schedButtons, scheduleList);

        Label warnLabel = new Label();
        warnLabel.setTextFill(javafx.scene.paint.Color.DARKRED);
        warnLabel.setWrapText(true);
        warnLabel.setMaxWidth(400);
        warnLabel.setAlignment(Pos.CENTER_LEFT);
        warnLabel.setPadding(new Insets(4, 0, 0, 0));
        warnLabel.setMinHeight(20); // reserve space so layout doesn't shift

        VBox scheduleGroup = new VBox(6, new Label("Schedule:"), schedBox, warnLabel);
        scheduleGroup.setMinHeight(120); // fixed block height, never shrinks

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(12));

        int row = 0;
        grid.add(new Label("Job name:"), 0, row);
        grid.add(nameField, 1, row++);
        grid.add(verbose, 1, row++);
        grid.add(stopOnError, 1, row++);
        grid.add(autoStart, 1, row++);
        grid.add(scheduleGroup, 0, row, 2, 1);
        row++;

        dialog.getDialogPane().setContent(grid);

        // Validate name: no colons, commas, question marks, hashes, or empty
        warnLabel.setText("");

        ButtonType result;
        String name;
        do {
            // showAndWait blocks until the dialog closes, and closing without a button counts as
            // CANCEL. The same dialog and fields are reopened on each pass, so the user's edits
            // stay in place.
            result = dialog.showAndWait().orElse(ButtonType.CANCEL);
            if (result != ButtonType.OK) {
                // Returning here leaves the job untouched, since every setter below runs only
                // after a valid OK.
                return Optional.empty();
            }
            name = nameField.getText().trim();
            // The warning is set before the loop test so it shows if the form reopens; for example
            // "nightly:run" matches the pattern and "   " trims to empty, so both reopen it.
            warnLabel.setText("The job name must not be empty or contain : , ? #");
        } while (name.isEmpty() || name.matches(".*[:,?#].*"));

        opts.setVerbose(verbose.isSelected());
        opts.setStopOnError(stopOnError.isSelected());
        opts.setAutoStart(autoStart.isSelected());

        // The list order, including presets loaded from the job, becomes the new schedule order.
        List<String> schedule = new ArrayList<>();
        for (Cron.Preset p : scheduleList.getItems()) {
            schedule.add(p.cron);
        }
        job.setSchedule(schedule);

        return Optional.of(new Result(name, job));
    }
}
