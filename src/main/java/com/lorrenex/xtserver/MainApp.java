/*
 * Starts the desktop window: it reads configuration, builds the job and log stores, the settings,
 * license and feature-flag services and the runtime, then loads the main view and hands those
 * objects to its controller before showing the stage. Everything runs in one try block, so any
 * failure along the way, such as a missing view file or a non-numeric log limit, is logged and the
 * application exits instead of showing a window.
 */
package com.lorrenex.xtserver;

import com.lorrenex.xtserver.config.AppProperties;
import com.lorrenex.xtserver.config.LicenseService;
import com.lorrenex.xtserver.config.UserDirectory;
import com.lorrenex.xtserver.config.UserSettings;
import com.lorrenex.xtserver.features.FeatureFlagManager;
import com.lorrenex.xtserver.serv.JobStore;
import com.lorrenex.xtserver.serv.LogStore;

import java.net.URL;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainApp extends Application
{

    private static final String SETTINGS_FILE = "settings.properties";
    /**
     * Read once when the class loads; it names the per-user data directory and the settings store.
     */
    private static final String APP_NAME      = AppProperties.getInstance()
                                                      .get("app.name");

    @Override
    public void start(Stage primaryStage) throws Exception
    {
        try
        {
            log.info("Starting JavaFX application");

            String dbconn = AppProperties.getInstance().get("database.connection");
            log.info("dbconn: " + dbconn);
            // Initialize persistence services
            Path     appDir    = UserDirectory.getAppDataDirectory(APP_NAME);
            Path     jobsDir   = appDir.resolve("jobs");
            // The job store and the log store share the same jobs directory.
            JobStore jobStore  = new JobStore(jobsDir);
            LogStore logStore  = new LogStore(jobsDir);
            UserSettings userSettings = new UserSettings(APP_NAME, SETTINGS_FILE);
            // License and feature-flag services are set up before the controller is created, the
            // license one from the settings just loaded.
            LicenseService.getInstance().initialize(userSettings);
            FeatureFlagManager.getInstance().initialize(
                    AppProperties.getInstance().get("feature.flags.url"));

            // Read log collection limit from settings
            int logLimit = Integer.parseInt(
                    userSettings.get(OptionsController.KEY_LOG_LIMIT,
                            String.valueOf(OptionsController.DEFAULT_LOG_LIMIT))
            );

            // Initialize runtime
            com.lorrenex.xtserver.serv.Runtime runtime =
                    new com.lorrenex.xtserver.serv.Runtime(jobStore, logStore);

            // The limit comes from the saved settings or the options default; Integer.parseInt
            // throws on text that is not a whole number, which ends in the catch below.
            runtime.setLogLimit(logLimit);

            // Load FXML
            URL fxmlLocation = getClass().getResource("MainView.fxml");
            if (fxmlLocation == null)
            {
                throw new RuntimeException(
                        "Cannot find MainView.fxml file. Make sure it's in the " +
                                "resources folder " +
                                "or same package as MainApp.java");
            }

            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            Scene      scene  = new Scene(loader.load(), 1600, 800);

            // The controller exists only after load() above has run; it gets the settings before
            // the services.
            MainController mainController = loader.getController();
            mainController.setUserSettings(userSettings);
            mainController.setServices(jobStore, logStore, runtime);

            // Setup window
            primaryStage.setTitle("Acme Batch Runner");
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(400);
            primaryStage.setScene(scene);
            primaryStage.show();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("Error loading FXML: {}" , e.getMessage());
            // Exit is requested so the application does not keep running without a stage.
            Platform.exit();
        }
    }

}
