package com.lorrenex.xtserver.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/** Loads properties files shipped on the classpath. */
@Slf4j
public final class ConfigLoader {

    private ConfigLoader() {}

    /** @return the classpath resource as Properties, empty when absent. */
    public static Properties loadProperties(String name) {
        Properties props = new Properties();
        try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                props.load(in);
            } else {
                log.warn("{} not found on the classpath", name);
            }
        } catch (IOException e) {
            log.error("Failed to load {}: {}", name, e.getMessage());
        }
        return props;
    }
}
