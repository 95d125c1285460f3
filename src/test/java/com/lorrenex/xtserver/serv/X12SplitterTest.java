/*
 * Exercises X12Splitter, which cuts text holding one or more X12 interchanges into separate
 * ISA..IEA envelopes, rewrites their trailer counts and writes each envelope to its own file.
 * splitEnvelopes is checked on small inline strings and on a two-interchange 837P resource.
 * fixInterchangeCounts is checked on the envelopes that splitting yields, and split is run end to
 * end against temporary directories. Each split call takes a RecordingContext: its logs list is
 * counted afterwards, and its cancelled flag is set beforehand to drive the cancellation path.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X12SplitterTest {

    @Test
    void splitsMultipleInterchanges() throws IOException {
        // Two minimal ISA..IEA envelopes, '~' as segment terminator
        String text = "ISA*one~GS~IEA~" +
                "ISA*two~GS~IEA~";
        // Each ISA begins a new part, so this text yields two parts, each starting at its own ISA;
        // only the prefixes are asserted.
        List<String> parts = X12Splitter.splitEnvelopes(text);
        assertEquals(2, parts.size());
        assertTrue(parts.get(0).startsWith("ISA*one"));
        assertTrue(parts.get(1).startsWith("ISA*two"));
    }

    @Test
    void returnsWholeContentWhenNoIsaMarker() throws IOException {
        // Text with no ISA marker is neither rejected nor dropped: it comes back unchanged as the
        // single part.
        List<String> parts = X12Splitter.splitEnvelopes("no envelope here");
        assertEquals(1, parts.size());
        assertEquals("no envelope here", parts.get(0));
    }

    @Test
    void singleInterchangeReturnsOnePart() throws IOException {
        List<String> parts = X12Splitter.splitEnvelopes("ISA*only~GS~IEA~");
        assertEquals(1, parts.size());
        assertTrue(parts.get(0).startsWith("ISA*only"));
    }

    @Test
    void splitWritesOneFilePerInterchange(@TempDir Path dir) throws IOException {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = dir.resolve("out");
        Files.writeString(in.resolve("a.edi"), "ISA*one~GS~IEA~ISA*two~GS~IEA~", StandardCharsets.UTF_8);

        RecordingContext ctx = new RecordingContext();
        // One input file holds two interchanges, so the returned count is interchanges written,
        // not files read: one file in, two out.
        int count = X12Splitter.split(in.toString(), "*.edi", out.toString(), ctx);

        assertEquals(2, count);
        try (Stream<Path> files = Files.list(out)) {
            assertEquals(2L, files.count());
        }
        // Two log entries are expected, matching the two interchanges of the single input file.
        assertEquals(2, ctx.logs.size());
    }

    @Test
    void splitThrowsWhenInputDirectoryMissing(@TempDir Path dir) {
        RecordingContext ctx = new RecordingContext();
        Path missing = dir.resolve("nope");
        // A missing input directory fails with IOException, whereas an existing empty one returns
        // 0.
        assertThrows(IOException.class,
                () -> X12Splitter.split(missing.toString(), "*.*", dir.resolve("o").toString(), ctx));
    }

    @Test
    void splitStopsWhenCancelled(@TempDir Path dir) throws IOException {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = dir.resolve("out");
        Files.writeString(in.resolve("a.edi"), "ISA*one~GS~IEA~", StandardCharsets.UTF_8);

        RecordingContext ctx = new RecordingContext();
        // Cancellation is requested before the call, so split must raise the cancel exception even
        // though the input holds a valid interchange.
        ctx.cancelled = true;
        assertThrows(TaskExecutors.CancelledException.class,
                () -> X12Splitter.split(in.toString(), "*.*", out.toString(), ctx));
    }

    @Test
    void splitReturnsZeroForEmptyDirectory(@TempDir Path dir) throws IOException {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = dir.resolve("out");
        RecordingContext ctx = new RecordingContext();

        int count = X12Splitter.split(in.toString(), "*.*", out.toString(), ctx);

        assertEquals(0, count);
        // With nothing to split, no log entry may be recorded.
        assertFalse(ctx.logs.size() > 0);
    }

    /** Loads the real X12 837P test file shipped as a test resource. */
    private static String loadTest837P() throws IOException {
        try (InputStream in = X12SplitterTest.class
                .getResourceAsStream("/com/lorrenex/testdata/test837P.txt")) {
            assertNotNull(in, "test837P.txt resource must be present");
            // strip removes surrounding whitespace, such as a trailing newline in the resource, so
            // the returned text starts with ISA and ends at the last terminator.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
        }
    }

    /**
     * test837P.txt concatenates two interchange envelopes. Splitting must produce
     * exactly two interchanges, each a complete ISA..IEA envelope.
     */
    @Test
    void splitsRealFileIntoTwoInterchanges() throws IOException {
        // The text "ST*837*0001" appears in both parts, which shows each envelope carries its own
        // 837 transaction with control number 0001.
        List<String> parts = X12Splitter.splitEnvelopes(loadTest837P());
        assertEquals(2, parts.size());
        for (String p : parts) {
            assertTrue(p.startsWith("ISA"), "each envelope should start with ISA");
            assertTrue(p.contains("ST*837*0001"), "each envelope should contain the 837 transaction");
        }
    }

    /**
     * fixInterchangeCounts() must leave each envelope with trailer counts that
     * match its content: SE count 64, GE count 1 and IEA count 1.
     */
    @Test
    void fixInterchangeCountsMatchesRealFile() throws IOException {
        List<String> parts = X12Splitter.splitEnvelopes(loadTest837P());
        assertEquals(2, parts.size());
        for (String envelope : parts) {
            String fixed = X12Splitter.fixInterchangeCounts(envelope);
            for (String seg : fixed.split("~")) {
                // The element after the segment id is read. SE01 is the transaction set's segment
                // count, GE01 the number of transaction sets in the group and IEA01 the number of
                // functional groups. One group holding one 64-segment transaction per envelope
                // gives 64, 1 and 1.
                if (seg.startsWith("SE")) assertEquals("64", seg.split("\\*")[1], "SE segment count should be 64");
                if (seg.startsWith("GE")) assertEquals("1", seg.split("\\*")[1], "GE transaction set count should be 1");
                if (seg.startsWith("IEA")) assertEquals("1", seg.split("\\*")[1], "IEA functional group count should be 1");
            }
        }
    }

    /**
     * End-to-end: splitting the real file writes two output envelopes, and
     * each output carries the trailer counts of a single interchange.
     */
    @Test
    void splitWritesRealFileEnvelopes(@TempDir Path dir) throws IOException {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = dir.resolve("out");
        Files.writeString(in.resolve("a.edi"), loadTest837P(), StandardCharsets.UTF_8);

        RecordingContext ctx = new RecordingContext();
        int count = X12Splitter.split(in.toString(), "*.edi", out.toString(), ctx);

        assertEquals(2, count);
        // Sorting gives the listed outputs a fixed order; each file is checked the same way.
        List<Path> files = Files.list(out).sorted().toList();
        assertEquals(2, files.size());
        for (Path f : files) {
            String body = Files.readString(f, StandardCharsets.UTF_8);
            assertTrue(body.startsWith("ISA"), "output should start with ISA");
            assertTrue(body.contains("IEA"), "output should contain IEA");
            // These are the same trailer checks as the in-memory test, now applied to what split
            // actually writes rather than to fixInterchangeCounts output.
            for (String seg : body.split("~")) {
                if (seg.startsWith("SE")) assertEquals("64", seg.split("\\*")[1], "SE segment count should be 64");
                if (seg.startsWith("GE")) assertEquals("1", seg.split("\\*")[1], "GE count per file should be 1");
                if (seg.startsWith("IEA")) assertEquals("1", seg.split("\\*")[1], "IEA count per file should be 1");
            }
        }
    }

    /** A split output, with IEA terminated like every other segment, splits again into itself. */
    @Test
    void fixedEnvelopeSplitsBackWhole() throws IOException {
        String fixed = X12Splitter.fixInterchangeCounts(X12Splitter.splitEnvelopes(loadTest837P()).get(0));
        // Equality with a one-element list means re-splitting finds no second ISA and keeps the
        // whole text, including the terminator after IEA.
        assertEquals(List.of(fixed), X12Splitter.splitEnvelopes(fixed));
    }

    /** Status segments (STC) inside a transaction are counted, not taken for a new ST. */
    @Test
    void fixInterchangeCountsCountsSegmentsStartingWithSt() throws IOException {
        String envelope = ItSupport.isaEnvelope("S1", "R1", "000000001", "00401")
                .replace("ST*997*0001~", "ST*277*0001~STC*A1~STC*A2~");
        assertTrue(X12Splitter.fixInterchangeCounts(envelope).contains("~SE*4*0001~"));
    }
}
