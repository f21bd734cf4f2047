// Stand-in server (host side, JDK only): makes the small media the stand-in serves in place of real
// ones: a WAV tone for the TTS answer, a plain PNG for static maps and a solid PNG per image name.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {

    private Media() {
    }

    /** 16 kHz mono 16-bit PCM WAV: a soft tone of the given length with short fades. */
    static byte[] wav(int ms, int freq) {
        int rate = 16000;
        int samples = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int fade = rate / 50;
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 6000 * env));
        }
        return b.array();
    }

    /** A plain map picture: light ground, two roads and a red marker in the middle. */
    static byte[] mapPng(int w, int h) {
        byte[] px = new byte[w * h * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = 0xE8E4D8;
                if (Math.abs(y - h / 3) < 3 || Math.abs(x - (2 * w) / 3) < 3) rgb = 0xFFFFFF;
                int dx = x - w / 2, dy = y - h / 2;
                if (dx * dx + dy * dy <= 36) rgb = 0xD93025;
                set(px, w, x, y, rgb);
            }
        }
        return png(w, h, px);
    }

    /** A solid picture whose colour follows the name, so each image looks different but stays the same. */
    static byte[] namePng(String name, int w, int h) {
        int hash = name.hashCode();
        int rgb = ((0x40 + ((hash >> 16) & 0x7F)) << 16) | ((0x40 + ((hash >> 8) & 0x7F)) << 8) | (0x40 + (hash & 0x7F));
        byte[] px = new byte[w * h * 3];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) set(px, w, x, y, rgb);
        return png(w, h, px);
    }

    private static void set(byte[] px, int w, int x, int y, int rgb) {
        int o = (y * w + x) * 3;
        px[o] = (byte) (rgb >> 16);
        px[o + 1] = (byte) (rgb >> 8);
        px[o + 2] = (byte) rgb;
    }

    /** 8-bit RGB PNG, no filtering. */
    static byte[] png(int w, int h, byte[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(rgb, y * w * 3, w * 3);
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer len = ByteBuffer.allocate(4).putInt(data.length);
        out.write(len.array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        ByteBuffer c = ByteBuffer.allocate(4).putInt((int) crc.getValue());
        out.write(c.array(), 0, 4);
    }
}
