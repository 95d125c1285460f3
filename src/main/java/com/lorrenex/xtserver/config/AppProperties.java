package com.lorrenex.xtserver.config;

import java.util.Properties;

public class AppProperties {
    private static AppProperties instance = new AppProperties();

    private Properties props;

    private AppProperties() {
        props = ConfigLoader.loadProperties("application.properties");
        props.putAll(ConfigLoader.loadProperties("build-info.properties"));
    }

    public static AppProperties getInstance() {
        return instance;
    }

    /** A Java system property of the same name overrides the file's value. */
    public String get(String key) {
        return System.getProperty(key, props.getProperty(key));
    }
}
