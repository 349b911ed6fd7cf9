/*
 * Build step run after aapt. Debian's aapt always keeps resource type 0x01 for attr, while R.java
 * starts its types at 0x01 with color, so public.xml pins every type one higher. This moves each
 * type of the package down one, in resources.arsc and in every compiled XML file of the package,
 * and fails when the ids that result differ from R.java's.
 * Usage: java build/ResourceIds.java R.java generated/R.java resources.ap_
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResourceIds {
    private static final Pattern CLASS = Pattern.compile("class (\\w+)");
    private static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    static int shift(int id) {
        return (id >>> 24) == 0x7f && ((id >> 16) & 0xff) >= 2 ? id - 0x10000 : id;
    }

    static Map<String, Integer> ids(String file, boolean shifted) throws Exception {
        Map<String, Integer> out = new TreeMap<>();
        String type = "";
        for (String line : Files.readAllLines(Path.of(file))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            if (f.find()) {
                int id = Long.decode(f.group(2)).intValue();
                out.put(type + "." + f.group(1), shifted ? shift(id) : id);
            }
        }
        return out;
    }

    // A Res_value: size u16, res0 u8, dataType u8, data u32; references and attributes hold ids.
    static void value(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07) b.putInt(at + 4, shift(b.getInt(at + 4)));
    }

    static void xml(ByteBuffer b) {
        for (int at = b.getShort(2) & 0xffff; at < b.limit(); at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff, header = b.getShort(at + 2) & 0xffff;
            if (type == 0x0180) {
                for (int i = at + header; i < at + b.getInt(at + 4); i += 4) b.putInt(i, shift(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = at + header;
                int start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) value(b, ext + start + i * size + 12);
            }
        }
    }

    static void table(ByteBuffer b) {
        for (int at = b.getShort(2) & 0xffff; at < b.limit(); at += b.getInt(at + 4)) {
            if ((b.getShort(at) & 0xffff) == 0x0200) pkg(b, at);
        }
    }

    static void pkg(ByteBuffer b, int pkg) {
        // Type id n names typeStrings[n - 1]: with every id one lower, each name moves down one
        // place, and attr's goes last.
        int pool = pkg + b.getInt(pkg + 268), count = b.getInt(pool + 8);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff), first = b.getInt(offsets);
        for (int i = 0; i < count - 1; i++) b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * i + 4));
        b.putInt(offsets + 4 * (count - 1), first);
        int end = pkg + b.getInt(pkg + 4);
        for (int at = pkg + (b.getShort(pkg + 2) & 0xffff); at < end; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            if (type != 0x0201 && type != 0x0202) continue;
            // aapt writes an empty attr type; it takes the last id, where its name now stands.
            int id = b.get(at + 8);
            b.put(at + 8, (byte) (id == 1 ? count : id - 1));
            if (type == 0x0201) entries(b, at);
        }
    }

    static void entries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff, count = b.getInt(chunk + 12);
        int start = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(chunk + header + 4 * i);
            if (offset == -1) continue;
            int e = start + offset, size = b.getShort(e) & 0xffff;
            if ((b.getShort(e + 2) & 0x0001) == 0) {
                value(b, e + size);
                continue;
            }
            b.putInt(e + 8, shift(b.getInt(e + 8)));
            int maps = b.getInt(e + 12);
            for (int m = 0; m < maps; m++) {
                int map = e + size + 12 * m;
                b.putInt(map, shift(b.getInt(map)));
                value(b, map + 4);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, Integer> kept = ids(args[0], false), generated = ids(args[1], true);
        if (!kept.equals(generated)) {
            System.err.println("R.java ids differ from aapt's:\n  R.java: " + kept + "\n  aapt:   " + generated);
            System.exit(1);
        }
        Path apk = Path.of(args[2]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                String name = entry.getName();
                if (name.equals("resources.arsc")) table(b);
                else if (name.endsWith(".xml") && b.limit() > 8 && b.getShort(0) == 0x0003) xml(b);
                ZipEntry copy = new ZipEntry(name);
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b.array());
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(b.limit());
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(b.array());
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
    }
}
