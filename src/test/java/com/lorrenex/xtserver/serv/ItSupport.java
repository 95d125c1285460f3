package com.lorrenex.xtserver.serv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shared helpers for the integration tests:
 * - copying fixtures out of com/lorrenex/testdata/,
 * - building a minimal valid ISA segment programmatically,
 * - running a task through the {@link TaskRegistry}.
 */
final class ItSupport {

    private ItSupport() {
    }

    /** Run a task through the {@link TaskRegistry}. */
    static boolean run(Task t, RecordingContext ctx) throws Exception {
        return TaskRegistry.run(t, ctx);
    }

    /** Build a task of the given registered type via the registry. */
    static Task newTask(String type) {
        return TaskRegistry.byType(type).newTask();
    }

    /** Copy the named test resource from com/lorrenex/testdata/ to the given target path. */
    static void copyResource(String resourceName, Path target) throws IOException {
        // The leading slash resolves from the classpath root, not from this class's package.
        String path = "/com/lorrenex/testdata/" + resourceName;
        try (InputStream in = ItSupport.class.getResourceAsStream(path)) {
            // getResourceAsStream signals a missing resource with null, so it becomes an
            // IOException naming the path.
            if (in == null) {
                throw new IOException("Missing test resource: " + path);
            }
            Files.write(target, in.readAllBytes());
        }
    }

    /**
     * Build a minimal X12 file (ISA + GS + ST + SE + GE + IEA)
     * for the given sender/receiver/transaction number/version. The ISA segment must be exactly
     * 106 characters.
     */
    static String isaEnvelope(String sender, String receiver, String txnNumber, String release) {
        // The ISA is fixed width: 35 + 15 + 4 + 15 + 15 = 84 characters before the release.
        // Release + "*" + number + "*0*T*:~" must add 22, so release and number together take 14,
        // e.g. "00401" plus a 9-digit number.
        String isa = "ISA*00*          *00*          *ZZ*"
                + String.format("%-15s", sender) + "*ZZ*"
                + String.format("%-15s", receiver)
                + "*210101*1234*U*" + release + "*" + txnNumber + "*0*T*:~";
        if (isa.length() != 106) {
            throw new IllegalArgumentException("ISA must be 106 chars, got " + isa.length());
        }
        return isa
                + "GS*STU*" + sender + "*" + receiver + "*20210101*1234*" + release + "*000000001*X~"
                + "ST*997*0001~"
                + "SE*1*0001~"
                + "GE*1*000000001~"
                + "IEA*1*" + txnNumber + "~";
    }

    /** Write a string to a file using UTF-8. */
    static void write(Path file, String content) throws IOException {
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
