/*
 * Opens the APK as a zip, reads the compiled manifest into a little-endian buffer and walks its
 * chunks. The string pool is decoded into an array, and the first start-element chunk is searched
 * for an attribute named "package", whose string value is returned. Any I/O or parse error, or a
 * missing manifest, gives an empty string.
 */
package com.dratazo.offers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an APK file's package name from the binary AndroidManifest.xml inside it.
 */
public class ApkInfoUtil {

    /** The package attribute of the APK's manifest element, or "" for a file that is no APK. */
    public static String getPackageName(String apkFilePath) {
        try (ZipFile zip = new ZipFile(apkFilePath)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                return "";
            }
            ByteBuffer buf = ByteBuffer.wrap(readAll(zip.getInputStream(entry))).order(ByteOrder.LITTLE_ENDIAN);
            String[] strings = null;
            // Chunks follow the file header: the string pool, then the elements in order.
            for (int pos = buf.getShort(2); pos + 8 <= buf.limit(); pos += buf.getInt(pos + 4)) {
                int type = buf.getShort(pos) & 0xffff;
                if (type == 0x0001) {
                    strings = readStringPool(buf, pos);
                } else if (type == 0x0102 && strings != null) {
                    // The first element is <manifest>; its attributes follow the element header.
                    int ext = pos + (buf.getShort(pos + 2) & 0xffff);
                    // The attribute block states where the first attribute starts, the size of
                    // each attribute and how many there are. Each attribute holds its name's
                    // string index at +4 and its raw value's string index at +8.
                    int start = buf.getShort(ext + 8) & 0xffff;
                    int size = buf.getShort(ext + 10) & 0xffff;
                    int count = buf.getShort(ext + 12) & 0xffff;
                    for (int i = 0; i < count; i++) {
                        int attr = ext + start + i * size;
                        if ("package".equals(strings[buf.getInt(attr + 4)])) {
                            return strings[buf.getInt(attr + 8)];
                        }
                    }
                    // Only the first element is searched; if it has no package attribute, the
                    // result is empty.
                    return "";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String[] readStringPool(ByteBuffer buf, int pos) {
        int count = buf.getInt(pos + 8);
        boolean utf8 = (buf.getInt(pos + 16) & 0x100) != 0;
        int data = pos + buf.getInt(pos + 20);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            // The offset table sits right after the pool header, with one 4-byte entry per string,
            // each counted from the start of the string data.
            int at = data + buf.getInt(pos + buf.getShort(pos + 2) + i * 4);
            if (utf8) {
                // Skips a first length field of one or two bytes, then reads the byte length,
                // which takes a second byte when the high bit is set: 0x81 0x05 gives 0x105, which
                // is 261.
                at += (buf.get(at) & 0x80) != 0 ? 2 : 1;
                int len = buf.get(at) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (buf.get(at + 1) & 0xff);
                    at++;
                }
                strings[i] = new String(buf.array(), at + 1, len, StandardCharsets.UTF_8);
            } else {
                int len = buf.getShort(at) & 0xffff;
                if ((len & 0x8000) != 0) {
                    // A UTF-16 length with the high bit set spans two 16-bit words; the text
                    // follows the length and takes len*2 bytes.
                    len = ((len & 0x7fff) << 16) | (buf.getShort(at + 2) & 0xffff);
                    at += 2;
                }
                strings[i] = new String(buf.array(), at + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
