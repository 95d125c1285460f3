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

    public String get(String key) {
        return props.getProperty(key);
    }
}
