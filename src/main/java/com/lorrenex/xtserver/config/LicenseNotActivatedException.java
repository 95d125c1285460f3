package com.lorrenex.xtserver.config;

/**
 * Thrown when an action requires a license that has not been activated.
 */
public class LicenseNotActivatedException extends RuntimeException {
    public LicenseNotActivatedException(String message) {
        super(message);
    }
    public LicenseNotActivatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
