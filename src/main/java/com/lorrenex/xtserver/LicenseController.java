/*
 * Drives a JavaFX license dialog that gets a license token in one of three ways: restored from
 * saved user settings, pasted from the system clipboard, or fetched over HTTP using the entered
 * email. Every token then goes through the same sequence: it is shown, the read-only detail fields
 * are filled from LicenseService.decodeToken, it is applied through LicenseService.applyToken, and
 * the result is reported in the status label. Fetched and pasted tokens are persisted under the
 * jwt.token setting, and removal blanks that setting along with the fields. setUserSettings must
 * be called after FXML injection, since it writes to injected controls.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.config.AppProperties;
import com.lorrenex.xtserver.config.LicenseNotActivatedException;
import com.lorrenex.xtserver.config.LicenseService;
import com.lorrenex.xtserver.config.UserSettings;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseController
{

    /**
     * Both values are read once when the class loads, and onActivate builds every activation URL
     * from them.
     */
    private static final String ACTIVATE_API_BASE_URL = AppProperties.getInstance()
                                                          .get("license.url");
    private static final String APP_NAME              = AppProperties.getInstance()
                                                          .get("app.name");
    private static final Duration REQUEST_TIMEOUT     = Duration.ofSeconds(30);
    /**
     * Captures the first JSON string value whose key is token; for a body {"token": "aaa.bbb"}
     * group 1 is aaa.bbb, and the value ends at the next double quote.
     */
    private static final Pattern  JWT_PATTERN         =
                                              Pattern.compile(
                                                      "\"token\"\\s*:\\s*\"([^\"]+)\"");

    @FXML
    private TextField   emailField;
    @FXML
    private TextArea    jwtTokenField;
    @FXML
    private Button      activateButton;

    // Read-only detail fields
    @FXML
    private TextField applicationField;
    @FXML
    private TextField licenseEmailField;
    @FXML
    private TextField licenseTypeField;
    @FXML
    private TextField expiresField;

    @FXML
    private Label statusLabel;

    /**
     * Null until setUserSettings runs; saveToken and onRemoveLicense skip persistence while it is
     * null.
     */
    private UserSettings userSettings;

    /**
     * Inject UserSettings and pre-load any previously saved token and populate status.
     */
    public void setUserSettings(UserSettings userSettings)
    {
        this.userSettings = userSettings;
        // The stored token is trimmed and used only when non-empty; it is not saved again here
        // because it came from the settings.
        String saved = userSettings.get("jwt.token", "").trim();
        if (!saved.isEmpty())
        {
            jwtTokenField.setText(saved);
            populateDetailFields(saved);
            LicenseService.TokenValidationResult result = LicenseService.getInstance()
                    .applyToken(saved);
            showStatus(result);
        }
    }

    @FXML
    public void initialize()
    {
    }

    /**
     * Paste JWT token from clipboard into the text area.
     */
    @FXML
    private void onPasteToken()
    {
        try
        {
            // Reads through the AWT system clipboard; if the clipboard holds no text, getData
            // throws and the catch below reports the failure in the status label.
            String clipboard = (String) java.awt.Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            if (clipboard != null && !clipboard.isBlank())
            {
                // Strips every whitespace character and double quote anywhere in the text, so a
                // token copied as "abc.def" across wrapped lines becomes abc.def.
                String cleaned = clipboard.replaceAll("\\s+|\"", "").trim();
                jwtTokenField.setText(cleaned);
                populateDetailFields(cleaned);
                LicenseService.TokenValidationResult result = LicenseService.getInstance()
                        .applyToken(cleaned);
                // The token is saved whether or not applyToken judged it valid.
                saveToken(cleaned);
                showStatus(result);
            }
        }
        catch (Exception e)
        {
            log.warn("Failed to paste from clipboard: {}", e.getMessage());
            showStatus("Could not read from clipboard: " + e.getMessage(), true);
        }
    }

    /**
     * Activate button handler — executes on a background thread with loader.
     */
    @FXML
    private void onActivate()
    {
        // A blank or all-space email is rejected here, before the button is disabled, so this path
        // needs no button reset.
        String email = emailField.getText();
        if (email == null || email.isBlank())
        {
            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Please enter your email address.");
            return;
        }

        // Show loader
        activateButton.setDisable(true);
        // The button stays disabled until succeeded or failed calls resetActivateButton, which
        // prevents a second concurrent request.
        activateButton.setText("Activating…");

        // Run HTTP call on background thread
        Task<String> task = new Task<String>()
        {

            @Override
            protected String call() throws Exception
            {
                // Runs on the worker thread. The email is trimmed and form-encoded, so " a b "
                // becomes a+b and @ becomes %40, keeping the email a single path segment after
                // base/api/keys/appName/.
                String encodedEmail =
                                 URLEncoder.encode(email.trim(), StandardCharsets.UTF_8);
                String     activateUrl = ACTIVATE_API_BASE_URL + "/api/keys/"
                        + APP_NAME + "/" + encodedEmail;

                // A new client is built for each activation; the same 30-second limit bounds both
                // connecting and waiting for the response.
                HttpClient httpClient = HttpClient.newBuilder()
                        .connectTimeout(REQUEST_TIMEOUT).build();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(activateUrl)).timeout(REQUEST_TIMEOUT).GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString());
                int                  status   = response.statusCode();

                // A 404 gets its own exception type and a message telling the user to retry later;
                // every other non-200 status becomes a generic error naming the code.
                if (status == 404)
                {
                    throw new LicenseNotActivatedException(
                            "License is not activated. It takes up to 24 hours after "
                                    + "purchase to activate Pro license. "
                                    + "Please try again later.");
                }
                if (status != 200)
                {
                    throw new RuntimeException("Server returned HTTP " + status);
                }

                Matcher m = JWT_PATTERN.matcher(response.body());
                if (!m.find())
                {
                    throw new RuntimeException(
                            "JWT token not found in server response.");
                }

                // Only the token string leaves the worker thread; all UI updates happen in
                // succeeded, which JavaFX runs on the application thread.
                return m.group(1);
            }

            @Override
            protected void succeeded()
            {
                // Follows the same show, decode, apply, save and report order as a pasted token.
                String tok = getValue();
                jwtTokenField.setText(tok);
                populateDetailFields(tok);
                LicenseService.TokenValidationResult result = LicenseService.getInstance()
                        .applyToken(tok);
                saveToken(tok);
                showStatus(result);
                // The button is restored before the modal success alert, because showAndWait
                // blocks until the user dismisses it.
                resetActivateButton();
                if (result.valid)
                {
                    showAlert(Alert.AlertType.INFORMATION, "Success",
                            "License activated successfully.");
                }
            }

            @Override
            protected void failed()
            {
                resetActivateButton();
                Throwable ex  = getException();
                // Whatever exception call threw, including the 404 and missing-token errors above,
                // its message becomes the alert text.
                String    msg = ex != null ? ex.getMessage()
                        : "Unknown error occurred.";
                log.error("License activation failed", ex);
                showAlert(Alert.AlertType.ERROR, "Activation Failed", msg);
            }
        };

        Thread t = new Thread(task, "license-activate");
        // As a daemon thread, the worker cannot keep the JVM alive if the application exits during
        // a request.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Populate read-only detail fields from a JWT token.
     */
    private void populateDetailFields(String token)
    {
        // When decoding yields nothing, the application field shows (invalid token) and the other
        // fields are blanked, so details from a previous token do not remain.
        Optional<LicenseService.LicenseInfo> opt = LicenseService.getInstance().decodeToken(token);
        if (opt.isPresent())
        {
            LicenseService.LicenseInfo li = opt.get();
            applicationField.setText(li.application);
            licenseEmailField.setText(li.email);
            licenseTypeField.setText(li.license);
            expiresField.setText(li.expiresFormatted);
        }
        else
        {
            applicationField.setText("(invalid token)");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
        }
    }

    /**
     * Show a status message based on the validation result.
     */
    private void showStatus(LicenseService.TokenValidationResult result)
    {
        if (result.valid)
        {
            showStatus("Pro license is active.", false);
        }
        else
        {
            // An invalid result whose message is null or empty ends up clearing the label instead
            // of showing an error.
            showStatus(result.message, true);
        }
    }

    /**
     * Display a status message; an empty message clears it.
     */
    private void showStatus(String message, boolean isError)
    {
        if (message == null || message.isEmpty())
        {
            statusLabel.setText("");
            statusLabel.setStyle("");
            return;
        }
        // Error and success messages are displayed the same way but get different text-fill
        // styles.
        if (isError)
        {
            statusLabel.setText(message);
            statusLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 11px;");
        }
        else
        {
            statusLabel.setText(message);
            statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-size: 11px;");
        }
    }

    private void saveToken(String token)
    {
        if (userSettings != null)
        {
            userSettings.set("jwt.token", token);
            // Saved immediately so that setUserSettings restores this token the next time the
            // dialog opens.
            userSettings.save();
        }
    }

    private void resetActivateButton()
    {
        activateButton.setDisable(false);
        activateButton.setText("Activate");
    }

    /**
     * Remove the current license token after confirmation.
     */
    @FXML
    private void onRemoveLicense()
    {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove License");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to remove the license? "
                + "The application will revert to Basic mode.");
        java.util.Optional<ButtonType> resp = confirm.showAndWait();
        // Only an explicit OK proceeds; Cancel or closing the dialog leaves the token and fields
        // untouched.
        if (resp.filter(r -> r == ButtonType.OK).isPresent())
        {
            if (userSettings != null)
            {
                // Storing an empty string makes setUserSettings skip restoring a token on the next
                // open.
                userSettings.set("jwt.token", "");
                userSettings.save();
            }
            LicenseService.getInstance().clear();
            jwtTokenField.setText("");
            emailField.setText("");
            applicationField.setText("");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
            showStatus("License removed. Running in Basic mode.", false);
            log.info("License removed by user");
        }
    }

    /**
     * Close button handler.
     */
    @FXML
    private void onClose()
    {
        // Closes whichever stage hosts the token field, so the field's scene must be attached to a
        // window.
        Stage stage = (Stage) jwtTokenField.getScene().getWindow();
        stage.close();
    }

    private void showAlert(Alert.AlertType type, String title, String message)
    {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title and content; showAndWait blocks until the alert is
        // dismissed.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
