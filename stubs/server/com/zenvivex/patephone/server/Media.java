/*
 * Replacement server (stand-in) for the app's backend: audio and cover images made from code.
 * Audio is silence: MPEG-1 Layer III frames (48 kHz, 32 kbit/s, mono; 96 bytes and 24 ms each)
 * whose side information is all zero. HLS segments are packed MP3 with an ID3 timestamp tag.
 * Images are solid-colour PNGs. Not part of the app.
 */
package com.zenvivex.patephone.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Media {
    static final int FRAME_BYTES = 96;
    static final int SEGMENT_SECONDS = 30;
    /** The audio never changes, so its Last-Modified is fixed: 2024-01-15 00:00:00 UTC. */
    static final long LAST_MODIFIED = 1705276800000L;
    private static final byte[] FRAME = new byte[FRAME_BYTES];
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final int[] COLOURS = {0x5B7C99, 0x8C6A4F, 0x4F7F5E, 0x7A5C8E, 0x9A5A5A, 0x5E8A8A};
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

    static {
        // sync, MPEG-1, Layer III, no CRC; 32 kbit/s, 48 kHz, no padding; mono
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x14;
        FRAME[3] = (byte) 0xC0;
    }

    /** 1152 samples at 48 kHz: 125 frames each 3 seconds. */
    static long frames(int seconds) {
        return seconds * 125L / 3;
    }

    static long fileLength(int seconds) {
        return frames(seconds) * FRAME_BYTES;
    }

    /** An audio file: a prefix (an ID3 tag or nothing), then silent frames. */
    static final class Audio {
        final byte[] prefix;
        final long frames;

        Audio(byte[] prefix, long frames) {
            this.prefix = prefix;
            this.frames = frames;
        }

        long length() {
            return prefix.length + frames * FRAME_BYTES;
        }

        void write(OutputStream out, long from, long end) throws IOException {
            byte[] buf = new byte[16384];
            int n = 0;
            for (long pos = from; pos < end; pos++) {
                buf[n++] = pos < prefix.length ? prefix[(int) pos] : FRAME[(int) ((pos - prefix.length) % FRAME_BYTES)];
                if (n == buf.length) {
                    out.write(buf, 0, n);
                    n = 0;
                }
            }
            out.write(buf, 0, n);
        }
    }

    static Audio whole(int seconds) {
        return new Audio(new byte[0], frames(seconds));
    }

    static int segments(int seconds) {
        return (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
    }

    static String playlist(int seconds) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < segments(seconds); i++) {
            int len = Math.min(SEGMENT_SECONDS, seconds - i * SEGMENT_SECONDS);
            sb.append("#EXTINF:").append(len).append(".000,\n").append(i).append(".mp3\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** Segment i of a recording, or null past its end. */
    static Audio segment(int seconds, int i) {
        if (i < 0 || i >= segments(seconds)) return null;
        int start = i * SEGMENT_SECONDS, end = Math.min(seconds, start + SEGMENT_SECONDS);
        return new Audio(id3Timestamp(start * 90000L), frames(end) - frames(start));
    }

    /** ID3v2.4 tag with the PRIV frame that carries a packed-audio segment's start (90 kHz clock). */
    private static byte[] id3Timestamp(long pts) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.US_ASCII);
        int frameSize = owner.length + 1 + 8;
        ByteBuffer b = ByteBuffer.allocate(20 + frameSize);
        b.put("ID3".getBytes(StandardCharsets.US_ASCII)).put((byte) 4).put((byte) 0).put((byte) 0).put(syncsafe(10 + frameSize));
        b.put("PRIV".getBytes(StandardCharsets.US_ASCII)).put(syncsafe(frameSize)).putShort((short) 0);
        b.put(owner).put((byte) 0).putLong(pts & 0x1FFFFFFFFL);
        return b.array();
    }

    private static byte[] syncsafe(int n) {
        return new byte[]{(byte) ((n >> 21) & 0x7F), (byte) ((n >> 14) & 0x7F), (byte) ((n >> 7) & 0x7F), (byte) (n & 0x7F)};
    }

    /** Sends audio whole (200) or the asked byte range (206, Content-Range), with ETag and Last-Modified. */
    static void send(HttpExchange ex, Audio a, String etag) throws IOException {
        long len = a.length(), from = 0, to = len - 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Accept-Ranges", "bytes");
        h.set("ETag", "\"" + etag + "\"");
        h.set("Last-Modified", httpDate(LAST_MODIFIED));
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            try {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, len - Long.parseLong(m.group(2)));
                } else {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                }
            } catch (NumberFormatException e) {
                from = len;
            }
            if (from >= len || from > to) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            a.write(out, from, to + 1);
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** A placeholder cover for an image type ("image_240" is 240 square, "card_1242" a 1242x540 card). */
    static byte[] image(String kind, int id, String type) {
        int w = Integer.parseInt(type.substring(type.indexOf('_') + 1));
        int h = type.startsWith("card") ? w * 540 / 1242 : w;
        int colour = COLOURS[Math.abs(kind.hashCode() + id) % COLOURS.length];
        String key = w + "x" + h + "#" + colour;
        byte[] png = PNGS.get(key);
        if (png == null) {
            png = png(w, h, colour);
            PNGS.put(key, png);
        }
        return png;
    }

    private static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
