package com.fenvilix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compact digest of a native crash tombstone (binary Protobuf) or of an
 * ANR trace (text).
 */
final class Tombstone {

    static final int MAX_BYTES = 1 << 20;
    static final int MAX_FRAMES = 12;

    private Tombstone() {}

    /** Reads at most maxBytes from the stream, then closes it. */
    static byte[] read(InputStream in, int maxBytes) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] chunk = new byte[16 * 1024];
            int total = 0;
            int n;
            while (total < maxBytes && (n = in.read(chunk, 0, Math.min(chunk.length, maxBytes - total))) > 0) {
                out.write(chunk, 0, n);
                total += n;
            }
            return out.toByteArray();
        }
    }

    private static final int MAX_LINE = 200;

    private static String cut(String s) {
        if (s == null) return "";
        String t = s.replaceAll("[\\u0000-\\u001f]", " ").trim();
        return t.length() > MAX_LINE ? t.substring(0, MAX_LINE) : t;
    }

    /** Path reduced to the file basename. */
    private static String base(String s) {
        if (s == null || s.isEmpty()) return "?";
        int i = s.lastIndexOf('/');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    /**
     * Parse a binary tombstone Protobuf via the bundled minimal varint
     * reader into a JSON digest. Returns null when nothing usable was
     * found.
     */
    static JSONObject parse(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            JSONObject out = new JSONObject();
            int[] threadOff = new int[64];
            int[] threadLen = new int[64];
            int threadN = 0;
            Reader r = new Reader(data, 0, data.length);
            long crashedTid = -1;
            while (r.next()) {
                switch (r.field) {
                    case 6: // tid of the crashed thread
                        if (r.wire == 0) crashedTid = r.varint;
                        break;
                    case 10: // signal_info (submessage)
                        if (r.wire == 2) signal(r.message(), out);
                        break;
                    case 14: // abort_message
                        if (r.wire == 2 && r.length > 0) out.put("abort", cut(r.string()));
                        break;
                    case 15: // causes (first human-readable text)
                        if (r.wire == 2 && !out.has("cause")) {
                            Reader ab = r.message();
                            while (ab.next()) {
                                if (ab.field == 1 && ab.wire == 2) out.put("cause", cut(ab.string()));
                            }
                        }
                        break;
                    case 16: // threads — pick the crash thread below
                        if (r.wire == 2) {
                            if (threadN == threadOff.length) {
                                threadOff = Arrays.copyOf(threadOff, threadN * 2);
                                threadLen = Arrays.copyOf(threadLen, threadN * 2);
                            }
                            threadOff[threadN] = r.start;
                            threadLen[threadN] = r.length;
                            threadN++;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Pick the thread whose key (field 1) matches the crashed
            // thread; without a known crashed tid, the first recorded one.
            for (int i = 0; i < threadN; i++) {
                Reader t = new Reader(data, threadOff[i], threadOff[i] + threadLen[i]);
                long tid = -1;
                Reader threadMsg = null;
                while (t.next()) {
                    if (t.field == 1 && t.wire == 0) tid = t.varint;
                    else if (t.field == 2 && t.wire == 2) threadMsg = t.message();
                }
                if (threadMsg != null && (crashedTid < 0 || tid == crashedTid)) {
                    thread(threadMsg, out);
                    break;
                }
            }
            return out.length() > 0 ? out : null;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    private static void signal(Reader s, JSONObject out) throws JSONException {
        long number = 0;
        String name = "";
        String code = "";
        boolean hasFault = false;
        long fault = 0;
        while (s.next()) {
            if (s.field == 1 && s.wire == 0) number = s.varint;                       // number
            else if (s.field == 2 && s.wire == 2) name = s.string();                  // name
            else if (s.field == 4 && s.wire == 2) code = s.string();                  // code_name ("SEGV_MAPERR")
            else if (s.field == 8 && s.wire == 0) hasFault = s.varint != 0;           // has_fault_address
            else if (s.field == 9 && (s.wire == 0 || s.wire == 1)) fault = s.varint;  // fault_address
        }
        String sig = name.isEmpty() ? "signal " + number : name;
        out.put("signal", cut(sig + (code.isEmpty() ? "" : " / " + code)));
        if (hasFault) out.put("faultAddr", "0x" + Long.toHexString(fault));
    }

    private static void thread(Reader t, JSONObject out) throws JSONException {
        JSONArray frames = new JSONArray();
        while (t.next()) {
            if (t.field == 2 && t.wire == 2) {            // name
                out.put("crashThread", cut(t.string()));
            } else if (t.field == 4 && t.wire == 2 && frames.length() < MAX_FRAMES) { // frames
                frames.put(frame(t.message(), frames.length()));
            }
        }
        if (frames.length() > 0) out.put("frames", frames);
    }

    private static String frame(Reader f, int index) {
        long pc = 0, rel = 0;
        String symbol = "", file = "";
        while (f.next()) {
            if (f.field == 1 && f.wire == 0) pc = f.varint;            // rel_pc
            else if (f.field == 4 && f.wire == 2) symbol = f.string(); // function_name
            else if (f.field == 5 && f.wire == 0) rel = f.varint;      // function_offset
            else if (f.field == 6 && f.wire == 2) file = f.string();   // file_name
        }
        String line = String.format(Locale.ROOT, "#%02d %s+0x%x", index, base(file), pc);
        if (!symbol.isEmpty()) line += " (" + symbol + "+" + rel + ")";
        return cut(line);
    }

    /**
     * Main-thread section of an ANR trace: from the "main" thread
     * header to the first blank line after a frame.
     */
    static JSONArray anrFrames(byte[] bytes) {
        JSONArray out = new JSONArray();
        if (bytes == null) return out;
        String text = new String(bytes, StandardCharsets.UTF_8);
        int main = text.indexOf("\"main\"");
        if (main < 0) return out;
        String section = text.substring(main);
        for (String line : section.split("\n")) {
            String s = line.trim();
            if (s.isEmpty()) {
                if (out.length() > 0) break;
                continue;
            }
            if (s.startsWith("at ") || s.startsWith("native:") || s.startsWith("#")) {
                out.put(cut(s));
            }
            if (out.length() >= MAX_FRAMES) break;
        }
        return out;
    }

    /** The bundled minimal protobuf binary-format reader: varint /
     *  fixed / length-delimited fields only. next() never throws;
     *  callers iterate with bounds-checked next(). */
    private static final class Reader {
        final byte[] b;
        int pos;
        final int end;
        int field, wire;
        long varint;
        int start, length; // length-delimited payload bounds

        Reader(byte[] b, int pos, int end) {
            this.b = b;
            this.pos = pos;
            this.end = Math.min(end, b.length);
        }

        private long rawVarint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) throw new IndexOutOfBoundsException();
                byte v = b[pos++];
                result |= (long) (v & 0x7f) << shift;
                if ((v & 0x80) == 0) return result;
            }
            throw new IndexOutOfBoundsException();
        }

        /** Advance to the next field header; false at end of input. */
        boolean next() {
            try {
                if (pos >= end) return false;
                long tag = rawVarint();
                field = (int) (tag >>> 3);
                wire = (int) (tag & 7);
                switch (wire) {
                    case 0:
                        varint = rawVarint();
                        return true;
                    case 1:
                        if (pos + 8 > end) return false;
                        varint = 0;
                        for (int i = 7; i >= 0; i--) varint = (varint << 8) | (b[pos + i] & 0xff);
                        pos += 8;
                        return true;
                    case 2:
                        long len = rawVarint();
                        if (len < 0 || pos + len > end) return false;
                        start = pos;
                        length = (int) len;
                        pos += length;
                        return true;
                    case 5:
                        if (pos + 4 > end) return false;
                        varint = (b[pos] & 0xff)
                                | ((long) (b[pos + 1] & 0xff) << 8)
                                | ((long) (b[pos + 2] & 0xff) << 16)
                                | ((long) (b[pos + 3] & 0xff) << 24);
                        pos += 4;
                        return true;
                    default:
                        return false; // groups and unknown wire types
                }
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }

        String string() {
            return new String(b, start, length, StandardCharsets.UTF_8);
        }

        Reader message() {
            return new Reader(b, start, start + length);
        }
    }
}
