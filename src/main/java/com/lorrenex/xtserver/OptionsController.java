/*
 * Edits one persisted setting, the log collection limit. setUserSettings loads the stored value,
 * or 500 when none is stored, into the text field. onSave validates the entry, writes it back
 * under log.limit, pushes it to the Runtime through setLogLimit and closes the dialog. Either
 * collaborator may be missing at save time, and each step is skipped when its reference is null.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.config.UserSettings;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OptionsController
{

    public static final String KEY_LOG_LIMIT     = "log.limit";
    public static final int    DEFAULT_LOG_LIMIT = 500;
    public static final int    MAX_LOG_LIMIT     = 2000;

    @FXML
    private TextField errorLimitField;

    private UserSettings              userSettings;
    private com.lorrenex.xtserver.serv.Runtime runtime;

    /**
     * Receive the shared UserSettings instance.
     */
    public void setUserSettings(UserSettings userSettings)
    {
        this.userSettings = userSettings;
        // Load current limit into field
        String current = userSettings.get(KEY_LOG_LIMIT,
                String.valueOf(DEFAULT_LOG_LIMIT));
        errorLimitField.setText(current);
    }

    /**
     * Receive the Runtime reference so we can apply the limit immediately on save.
     */
    public void setRuntime(com.lorrenex.xtserver.serv.Runtime runtime)
    {
        this.runtime = runtime;
    }

    /**
     * Save button handler — validate, persist, apply to Runtime, close dialog.
     */
    @FXML
    private void onSave()
    {
        // Trimmed so that " 750 " parses as 750; an empty field throws NumberFormatException and
        // gets the whole-number message.
        String input = errorLimitField.getText().trim();

        int limit;
        try
        {
            // The accepted range is 1 to 2000 inclusive. 0 and 2001 are rejected with their own
            // messages, while 12.5, or a value beyond int range such as 99999999999, fails parsing
            // instead. Each rejection returns before closing, so the dialog stays open for
            // correction.
            limit = Integer.parseInt(input);
            if (limit < 1)
            {
                showError("Limit must be a positive number.");
                return;
            }
            if (limit > MAX_LOG_LIMIT)
            {
                showError("Limit cannot exceed " + MAX_LOG_LIMIT);
                return;
            }
        }
        catch (NumberFormatException e)
        {
            showError("Please enter a valid whole number.");
            return;
        }

        // Persist to user settings
        if (userSettings != null)
        {
            userSettings.set(KEY_LOG_LIMIT, String.valueOf(limit));
            userSettings.save();
            log.info("Log collection limit saved: {}" , limit);
        }

        // Apply immediately to Runtime
        if (runtime != null)
        {
            // Applied directly so the new limit takes effect in the running Runtime as soon as it
            // is saved.
            runtime.setLogLimit(limit);

        }

        // Close the dialog
        closeDialog();
    }

    /**
     * Cancel button handler — close without saving.
     */
    @FXML
    private void onCancel()
    {
        closeDialog();
    }

    private void closeDialog()
    {
        Stage stage = (Stage) errorLimitField.getScene().getWindow();
        stage.close();
    }

    private void showError(String message)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Invalid Input");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
