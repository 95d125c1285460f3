/*
 * IOException subtype holding only a message, so callers can catch this failure separately.
 */
package com.lorrenex.xtserver.ediparser;

import java.io.IOException;

public class InvalidISASegmentException extends IOException {
    public InvalidISASegmentException(String message) {
        super(message);
    }
}
