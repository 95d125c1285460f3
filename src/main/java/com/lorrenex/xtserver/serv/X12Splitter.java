package com.lorrenex.xtserver.serv;

import com.lorrenex.xtserver.ediparser.EDIParser;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a multi-interchange X12 file into separate files, one per
 * ISA...IEA envelope. Envelope boundaries are determined by the EDI
 * delimiters reported by {@link EDIParser}: the same parser instance
 * supplies element and segment separators.
 */
public final class X12Splitter {

    private X12Splitter() {}

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Splits every matching file in {@code inputDir} into per-envelope files
     * in {@code outputDir}. Returns the number of files written.
     */
    public static int split(String inputDir, String pattern, String outputDir, JobContext ctx)
            throws IOException {
        Path in = Paths.get(inputDir);
        if (!Files.isDirectory(in)) {
            throw new IOException("Path does not exist: " + inputDir);
        }
        Files.createDirectories(Paths.get(outputDir));

        int count = 0;
        // A blank pattern falls back to the glob "*.*", which only matches names containing a dot.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(in, pattern.isBlank() ? "*.*" : pattern)) {
            for (Path file : ds) {
                if (!Files.isRegularFile(file)) continue;
                // Cancellation is checked once per file, so a file whose envelopes are already
                // being written is finished first.
                if (ctx.isCancelled()) throw new TaskExecutors.CancelledException();
                String ext = extension(file.getFileName().toString());
                for (String envelope : splitEnvelopes(file)) {
                    count++;
                    String fixed = fixInterchangeCounts(envelope);
                    // The running count keeps names unique across all input files, since the
                    // timestamp only changes once a second.
                    String name = count + "_" + LocalDateTime.now().format(STAMP) + "_split" + ext;
                    Path out = Paths.get(outputDir, name);
                    Files.writeString(out, fixed, StandardCharsets.UTF_8);
                    ctx.log("x12 split", file.toString(), out.toString());
                }
            }
        }
        return count;
    }

    /** Returns the ISA...IEA envelopes found in one file's content. */
    static List<String> splitEnvelopes(Path file) throws IOException {
        String raw = Files.readString(file, StandardCharsets.UTF_8);
        return splitEnvelopes(raw);
    }

    /**
     * Splits raw EDI text into ISA...IEA envelopes using {@link EDIParser}.
     *
     * <p>Content without "ISA" is returned as a single piece. If the parser
     * fails with an I/O error, falls back to the legacy indexOf("ISA")
     * splitting.</p>
     */
    static List<String> splitEnvelopes(String content) throws IOException {
        int isa = content.indexOf("ISA");
        if (isa < 0) {
            return List.of(content);
        }
        // Text before the first "ISA" is dropped, so the parser starts on the ISA segment.
        String scan = isa == 0 ? content : content.substring(isa);

        List<String> envelopes = new ArrayList<>();
        EDIParser parser = null;
        String current = null;
        try {
            parser = EDIParser.create(new ByteArrayInputStream(scan.getBytes(StandardCharsets.UTF_8)));
            // The loop only ends when the parser throws: EOFException at the end of input, or
            // another IOException.
            while (true) {
                parser.readSegment();
                String seg = parser.segment;
                // An IEA with no open ISA is dropped, and so are segments between an IEA and the
                // next ISA.
                if (seg.startsWith("IEA")) {
                    if (current != null) {
                        // A closed envelope ends with the segment separator after its IEA.
                        current = current + (char) parser.segmSep + seg + (char) parser.segmSep;
                        envelopes.add(current);
                    }
                    current = null;
                } else if (current == null) {
                    if (seg.startsWith("ISA")) current = seg; // start a new envelope
                } else {
                    current = current + (char) parser.segmSep + seg;
                }
            }
        } catch (EOFException eof) {
            // fall through: unclosed ISA, if any
        } catch (IOException e) {
            // parser could not read the envelope: fall back to legacy behavior
            return splitEnvelopesLegacy(content);
        } finally {
            if (parser != null) try { parser.close(); } catch (IOException ignored) {}
        }

        // keep a trailing unclosed envelope; with no envelope at all, the whole content
        if (current != null) {
            // A trailing envelope with no IEA is kept without a final separator.
            envelopes.add(current);
        } else if (envelopes.isEmpty()) {
            // Returns the whole content, not the trimmed scan text, when no ISA segment was
            // recognised.
            envelopes.add(content);
        }
        return envelopes;
    }

    /** Legacy indexOf("ISA") splitting, used when the parser fails. */
    static List<String> splitEnvelopesLegacy(String content) {
        List<String> out = new ArrayList<>();
        int idx = content.indexOf("ISA");
        if (idx < 0) {
            out.add(content);
            return out;
        }
        while (idx >= 0) {
            // Searching from idx + 3 skips the current "ISA"; every later occurrence of those
            // three letters starts a new chunk, even inside segment data.
            int next = content.indexOf("ISA", idx + 3);
            String chunk = next < 0 ? content.substring(idx) : content.substring(idx, next);
            // Text before the first "ISA" is never added, and blank chunks are skipped.
            if (!chunk.isBlank()) out.add(chunk);
            idx = next;
        }
        return out;
    }

    /**
     * Rewrites the control-segment counts in an ISA...IEA envelope so the SE
     * (segments/transaction), GE (transactions/group) and IEA (groups/interchange)
     * totals reflect the actual content.
     *
     * <p>SE counts segments from ST through SE inclusive; GE counts ST..SE pairs
     * within the GS group; IEA counts GS..GE pairs at the interchange level. The
     * SE, GE and IEA segments are rebuilt from the new count and their control
     * number; other segments are kept as read by {@link EDIParser}.</p>
     */
    static String fixInterchangeCounts(String envelope) throws IOException {
        if (envelope.indexOf("ISA") < 0 || envelope.indexOf("IEA") < 0) return envelope;

        List<String> segments = new ArrayList<>();
        byte segmSep = '~';
        EDIParser parser = null;
        try {
            parser = EDIParser.create(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
            while (true) {
                parser.readSegment();
                segments.add(parser.segment);
            }
        } catch (EOFException eof) {
            // reached end of the ISA...IEA slice
        } catch (IOException e) {
            return envelope; // could not parse: leave untouched
        } finally {
            if (parser != null) try { parser.close(); } catch (IOException ignored) {}
        }
        // The separator is read after parsing so the rebuilt text uses the one the parser found;
        // '~' is only the fallback.
        segmSep = (byte) (parser != null ? parser.segmSep : '~');

        int gsCount = 0;   // functional groups in this interchange
        int seSegCount = 0; // ST..SE segment count for the current transaction
        int geTxCount = 0;  // transactions in the current group
        boolean inGS = false, inST = false;

        List<String> fixed = new ArrayList<>();
        for (String seg : segments) {
            if (seg.startsWith("ISA")) {
                fixed.add(seg);
            } else if (seg.startsWith("GS")) {
                fixed.add(seg);
                inGS = true;
                gsCount++;
                geTxCount = 0;
            } else if (seg.startsWith("ST" + (char) parser.elemSep)) {
                fixed.add(seg);
                inST = true;
                seSegCount = 1; // ST itself
            } else if (seg.startsWith("SE" + (char) parser.elemSep)) {
                String[] elems = seg.split(Pattern.quote(String.valueOf((char) parser.elemSep)), -1);
                String control = elems.length > 2 ? elems[2] : "0";
                // The count is the ST, the body segments and this SE. For example, ST, BEG, REF,
                // SE gives 1 + 2 + 1 = 4. Only the count and the control number are kept.
                fixed.add("SE" + (char) parser.elemSep + (seSegCount + 1) + (char) parser.elemSep + control);
                if (inGS) geTxCount++;
                inST = false;
                seSegCount = 0;
            } else if (seg.startsWith("GE")) {
                String[] elems = seg.split(Pattern.quote(String.valueOf((char) parser.elemSep)), -1);
                String control = elems.length > 2 ? elems[2] : "0";
                fixed.add("GE" + (char) parser.elemSep + geTxCount + (char) parser.elemSep + control);
                inGS = false;
            } else if (inGS) {
                // Body segments are counted only inside a GS group; a transaction outside a group
                // gets an SE count of 2.
                if (inST) seSegCount++;
                fixed.add(seg);
            } else {
                fixed.add(seg);
            }
        }

        // patch the single IEA with the group count (keep its control number)
        for (int i = 0; i < fixed.size(); i++) {
            if (fixed.get(i).startsWith("IEA")) {
                String[] elems = fixed.get(i).split(Pattern.quote(String.valueOf((char) parser.elemSep)), -1);
                String control = elems.length > 2 ? elems[2] : "0";
                fixed.set(i, "IEA" + (char) parser.elemSep + gsCount + (char) parser.elemSep + control);
                break;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fixed.size(); i++) {
            // Every segment, including the last, is followed by the separator.
            sb.append(fixed.get(i)).append((char) segmSep);
        }
        return sb.toString();
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension keeps its dot; a name with no dot gets ".txt".
        return dot < 0 ? ".txt" : fileName.substring(dot);
    }
}
