/*
 * Reads an X12-style EDI stream one segment at a time. The constructor peeks at the ISA header,
 * checks it and takes the element, sub-element and segment separators from fixed positions. It
 * also records any bytes between the ISA terminator and the next 'G' as trailing bytes. Each
 * readSegment call cuts the next segment, strips those bytes and splits it into elements,
 * overwriting the public fields that describe the last segment read. segments() wraps readSegment
 * in an iterator that ends on EOF and keeps any other IOException in err.
 */
package com.lorrenex.xtserver.ediparser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EDIParser implements Closeable {

    /**
     * The ISA segment is fixed-width, including its terminator, so the element separator is at
     * index 3, the sub-element separator at 104 and the segment terminator at 105.
     */
    private static final int ISA_SEGMENT_LENGTH = 106;
    private static final String ISA_SEGMENT_ID = "ISA";

    private static final byte DEFAULT_SEGMENT_SEP = '~';
    private static final byte DEFAULT_ELEMENT_SEP = '*';
    private static final byte DEFAULT_SUBELEMENT_SEP = ':';

    private final BufferedInputStream stream;
    private final Closeable closeable;
    /**
     * Parallel to elements and rebuilt on every readSegment; true where that element contains the
     * sub-element separator.
     */
    private boolean[] subelemFlag = new boolean[0];
    private IOException err = null;

    public byte segmSep = DEFAULT_SEGMENT_SEP;
    public byte elemSep = DEFAULT_ELEMENT_SEP;
    public byte subElemSep = DEFAULT_SUBELEMENT_SEP;

    /**
     * Count of bytes that follow each segment terminator, such as a line break, and are skipped at
     * the start of every segment after the first.
     */
    public int trailingChars = 0;
    public byte[] trailingBytes = new byte[0];
    public int segmIndex = 0;

    public String segment = "";
    public List<String> elements = new ArrayList<>();

    private EDIParser(BufferedInputStream stream, Closeable closeable) throws IOException {
        this.stream = stream;
        this.closeable = closeable;
        initSeparators();
    }

    /**
     * If the constructor rejects the header, the file stream is closed before rethrowing;
     * otherwise close() closes it.
     */
    public static EDIParser openFile(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        try {
            return new EDIParser(bis, fis);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
    }

    /**
     * No closeable is kept, so close() leaves the caller's stream open.
     */
    public static EDIParser create(InputStream inputStream) throws IOException {
        BufferedInputStream bis = (inputStream instanceof BufferedInputStream b)
                ? b : new BufferedInputStream(inputStream);
        return new EDIParser(bis, null);
    }

    private void initSeparators() throws IOException {
        int peekSize = 110;
        // The mark limit equals the peek size, so reset() stays valid and readSegment later reads
        // the header bytes again.
        stream.mark(peekSize);
        byte[] buff = new byte[peekSize];
        int total = 0;
        int n;
        // read may return fewer bytes than asked, so it loops until 110 bytes or end of stream.
        while (total < peekSize && (n = stream.read(buff, total, peekSize - total)) != -1) {
            total += n;
        }
        stream.reset();

        if (total < ISA_SEGMENT_LENGTH) {
            throw new ShortFileException("file is too short");
        }

        String header = new String(buff, 0, 3, StandardCharsets.US_ASCII);
        if (!ISA_SEGMENT_ID.equals(header)) {
            throw new InvalidISASegmentException("invalid ISA segment");
        }

        // Index 105 is not checked, so a line feed may itself serve as the segment terminator.
        for (int i = 0; i < ISA_SEGMENT_LENGTH - 1 && i < total; i++) {
            if (buff[i] == '\r') {
                throw new InvalidISASegmentException("file contains invalid carriage return in ISA header");
            }
            if (buff[i] == '\n') {
                throw new InvalidISASegmentException("file contains invalid line feed in ISA header");
            }
        }

        elemSep = buff[3];
        segmSep = buff[ISA_SEGMENT_LENGTH - 1];
        subElemSep = buff[ISA_SEGMENT_LENGTH - 2];

        List<Byte> trailing = new ArrayList<>();
        // Scans at most indices 106 to 109; for "~\r\nGS", trailing holds CR and LF and
        // trailingChars becomes 2.
        for (int i = ISA_SEGMENT_LENGTH; i < peekSize && i < total; i++) {
            if (buff[i] == 'G') break;
            trailing.add(buff[i]);
        }
        trailingChars = trailing.size();
        trailingBytes = new byte[trailingChars];
        for (int i = 0; i < trailingChars; i++) {
            trailingBytes[i] = trailing.get(i);
        }
    }

    public IOException getErr() {
        return err;
    }

    public boolean hasSubs(int elemIndex) {
        // An index past the last element returns false instead of throwing.
        return elemIndex < subelemFlag.length && subelemFlag[elemIndex];
    }

    public List<String> getSubs(int elemIndex) {
        if (!hasSubs(elemIndex)) return null;
        String elem = elements.get(elemIndex);
        // Pattern.quote keeps separators such as '*' or '|' literal, and the limit of -1 keeps
        // trailing empty parts.
        String[] parts = elem.split(Pattern.quote(String.valueOf((char) subElemSep)), -1);
        return Arrays.asList(parts);
    }

    public Iterable<List<String>> segments() {
        return () -> new Iterator<>() {
            private boolean done = false;
            private List<String> pending = null;

            @Override
            public boolean hasNext() {
                if (done) return false;
                if (pending != null) return true;
                try {
                    readSegment();
                    // Cached so repeated hasNext calls do not consume segments; the copy keeps it
                    // unchanged by later reads.
                    pending = List.copyOf(elements);
                    return true;
                } catch (EOFException e) {
                    done = true;
                    return false;
                } catch (IOException e) {
                    err = e;
                    done = true;
                    return false;
                }
            }

            @Override
            public List<String> next() {
                if (!hasNext()) throw new NoSuchElementException();
                List<String> result = pending;
                pending = null;
                return result;
            }
        };
    }

    public void readSegment() throws IOException {
        String data = readUntilSep();
        if (data == null) throw new EOFException();

        // The ISA segment has no leading bytes; every later segment starts with the trailing bytes
        // left after the previous terminator. With trailingChars 2, "\r\nGS*01~" becomes "GS*01".
        if (segmIndex == 0) {
            data = data.substring(0, data.length() - 1);
        } else {
            data = data.substring(trailingChars, data.length() - 1);
        }

        segment = data;

        // The limit of -1 keeps empty trailing elements, so element positions match the standard's
        // element numbering.
        String[] parts = data.split(Pattern.quote(String.valueOf((char) elemSep)), -1);
        elements = new ArrayList<>(Arrays.asList(parts));

        subelemFlag = new boolean[elements.size()];
        String subSepStr = String.valueOf((char) subElemSep);
        for (int i = 0; i < elements.size(); i++) {
            subelemFlag[i] = elements.get(i).contains(subSepStr);
        }

        // Incremented after parsing, so the log shows the 1-based number of the segment just read.
        segmIndex++;
        log.debug("Read segment [{}]: {}", segmIndex, elements.get(0));
    }

    /**
     * Returns the bytes up to and including the separator; at end of stream without one it returns
     * null and discards any bytes read.
     */
    private String readUntilSep() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = stream.read()) != -1) {
            buf.write(b);
            if ((byte) b == segmSep) {
                return buf.toString(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Null when built by create.
        if (closeable != null) closeable.close();
    }
}
