/*
 * Converts shop JSON to and from gzip bytes under two limits: 512,000 bytes of UTF-8 JSON and
 * 30,000 bytes of compressed data. Both encode and decode enforce both limits and report every
 * failure as IllegalArgumentException.
 */
package dev.ralvifen.spshop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ShopWire {
    public static final int MAX_JSON = 512_000;
    public static final int MAX_PACKET = 30_000;
    public static final int MAX_CONFIG = 240_000;

    public static byte[] encode(String json) {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        // The raw limit is checked before compressing, and the compressed limit after.
        if (raw.length > MAX_JSON) throw new IllegalArgumentException("Shop data is too large");
        try {
            var out = new ByteArrayOutputStream();
            try (var zip = new GZIPOutputStream(out)) { zip.write(raw); }
            var bytes = out.toByteArray();
            if (bytes.length > MAX_PACKET) throw new IllegalArgumentException("Catalog too large; reduce entries");
            return bytes;
        } catch (IOException e) { throw new IllegalArgumentException("Cannot encode shop data", e); }
    }

    public static String decode(byte[] bytes) {
        // Oversized input is rejected before any decompression.
        if (bytes.length > MAX_PACKET) throw new IllegalArgumentException("Shop packet is too large");
        try (var zip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Reads at most one byte past the limit, so highly compressible input stops early and
            // the extra byte shows that the limit was exceeded.
            byte[] raw = zip.readNBytes(MAX_JSON + 1);
            if (raw.length > MAX_JSON) throw new IllegalArgumentException("Shop data is too large");
            return new String(raw, StandardCharsets.UTF_8);
        } catch (IOException e) { throw new IllegalArgumentException("Invalid shop data", e); }
    }
}
