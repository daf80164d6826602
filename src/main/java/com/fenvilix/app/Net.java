package com.fenvilix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/** Every HTTP call of the shell, and the small file helpers around it. */
final class Net {
    private Net() {}

    /** A connection with both timeouts set and the given request headers (null: none). */
    static HttpURLConnection open(String url, int timeoutMs, Map<String, String> headers)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return c;
    }

    static String getText(String url, int timeoutMs, Map<String, String> headers)
            throws IOException {
        return new String(getBytes(url, timeoutMs, Integer.MAX_VALUE, headers),
                StandardCharsets.UTF_8);
    }

    /** The body of a 200 reply; any other status, or more than maxBytes, is an IOException. */
    static byte[] getBytes(String url, int timeoutMs, long maxBytes,
            Map<String, String> headers) throws IOException {
        HttpURLConnection c = open(url, timeoutMs, headers);
        try {
            int status = c.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    if (out.size() + (long) n > maxBytes) {
                        throw new IOException("over " + maxBytes + " bytes: " + url);
                    }
                    out.write(chunk, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** The file as UTF-8, or null when it is missing or unreadable. */
    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Readers see the old file or the new one, never half of it. */
    static void writeAtomic(File file, byte[] data) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder " + dir);
        File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    static String sha256(byte[] data) {
        return hex(digest().digest(data));
    }

    static String sha256(File file) throws IOException {
        MessageDigest md = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            int n;
            while ((n = in.read(chunk)) > 0) md.update(chunk, 0, n);
        }
        return hex(md.digest());
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        int n;
        while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Android has SHA-256
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
