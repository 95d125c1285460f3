/*
 * IOException subtype with just a message, catchable apart from other I/O failures.
 */
package com.lorrenex.xtserver.ediparser;

import java.io.IOException;

public class ShortFileException extends IOException {
    public ShortFileException(String message) {
        super(message);
    }
}
