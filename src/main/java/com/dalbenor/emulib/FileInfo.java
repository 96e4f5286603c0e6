/*
 * Matches a file name's extension to a row of kinds, then reads the whole content once in identify
 * to build the CRC-based id. For tape files only, identify also takes a title from tapeTitle and
 * stores it in the shared titles map. toString, getTitle and getDisplayName only read that map, so
 * a title appears only after some FileInfo for the same content has been built in this process.
 */
package com.dalbenor.emulib;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Identifies a game file by its content. The id is a platform prefix taken from the extension
 * plus the CRC32 of the content in hex, e.g. "ZX-1A2B3C4D", or null when the file is unknown or
 * unreadable. A title the file carries (a tape header's program name) is remembered per id.
 */
public class FileInfo {
    // Extensions (after an optional .gz), id prefix, description. Row 0 is the tape row.
    private static final String[][] kinds = {
            { "tap|tzx", "ZX-", "ZX Spectrum tape" },
            { "z80|sna|szx", "ZX-", "ZX Spectrum snapshot" },
            { "trd|img|dsk|scl|mgt|sad|fdi|\\$", "ZX-", "ZX Spectrum disk" },
            { "scs", "ZX-", "ZX Spectrum file" },
            { "gba|agb", "GBA-", "Game Boy Advance cartridge" },
            { "gb|gbc|cgb|sgb", "GB-", "Game Boy cartridge" },
            { "nes|fds", "NES-", "NES cartridge" },
            { "sms|sc|sg|sf", "SMS-", "Master System cartridge" },
            { "gg", "GG-", "Game Gear cartridge" },
    };
    // Filled from worker threads (box art) and the UI thread.
    private static final Map<String, String> titles = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Both are fixed at construction; kind is "" whenever id is null.
     */
    private final String id, kind;

    public FileInfo(SAFFile file) {
        // A null file or name leaves no extension to match, so id stays null.
        String name = file != null && file.getName() != null ? file.getName().toLowerCase() : "";
        // Only a trailing .gz is stripped: game.tap.gz has extension tap and is read through GZIP.
        String base = name.replaceFirst("\\.gz$", "");
        String ext = base.lastIndexOf('.') < 0 ? "" : base.substring(base.lastIndexOf('.') + 1);
        int k = -1;
        // The first matching row wins, and matches needs the whole extension, so gb does not match
        // the gba row.
        for (int i = 0; i < kinds.length && k < 0; ++i)
            if (ext.matches(kinds[i][0])) k = i;
        this.id = k < 0 ? null : identify(file, name.endsWith(".gz"), k);
        this.kind = id == null ? "" : kinds[k][2];
    }

    /** The chooser's second line: kind and title, "" when unknown. */
    @Override
    public String toString() {
        String title = id != null ? titles.get(id) : null;
        return title != null ? kind + ": " + title : kind;
    }

    public static String getFileId(SAFFile file) {
        // Builds a full FileInfo, so each call reads the whole file again.
        return new FileInfo(file).id;
    }

    public static String getFileId(String path) {
        return getFileId(new SAFFile(null, path));
    }

    public static String getTitle(Context context, String id) {
        return id != null ? titles.get(id) : null;
    }

    /** The title carried by the file at the path, or null (also for a bare name). */
    public static String getDisplayName(Context context, String pathOrName) {
        return getTitle(context, getFileId(new SAFFile(context, pathOrName)));
    }

    // Reads the whole file for the CRC, keeping its start for the title.
    private static String identify(SAFFile file, boolean gz, int k) {
        InputStream in = null;
        try {
            in = file.openInputStream();
            if (in == null) return null;
            if (gz) in = new GZIPInputStream(in);
            CRC32 crc = new CRC32();
            // head keeps the first 4096 bytes; once it is full, the later copies have length zero
            // while the CRC still covers everything.
            byte[] head = new byte[4096], buf = new byte[16384];
            int n, len = 0, total = 0;
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
                System.arraycopy(buf, 0, head, len, Math.min(n, head.length - len));
                len += Math.min(n, head.length - len);
                total += n;
            }
            // Content with no bytes gives no id.
            if (total == 0) return null;
            // %08X pads to eight upper-case hex digits, so a CRC of 0x1A2B gives 00001A2B.
            String id = kinds[k][1] + String.format("%08X", crc.getValue());
            // A title found for an id replaces any title stored earlier under the same id.
            String title = k == 0 ? tapeTitle(head, len) : null;
            if (title != null) titles.put(id, title);
            return id;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    // The program name of the first block when it is a header: in a .tap the block length 19,
    // flag 0, type, then 10 name characters; in a .tzx the same inside a standard-speed data block
    // (0x10), after any text (0x30) or archive info (0x32) blocks.
    private static String tapeTitle(byte[] b, int len) {
        int p = 0;
        if (len > 10 && new String(b, 0, 8, StandardCharsets.ISO_8859_1).equals("ZXTape!\u001A")) {
            // Example: a text block with length byte 5 moves p by 7; an archive block's length is
            // two bytes, little-endian, after its ID.
            for (p = 10; p + 3 < len && (b[p] == 0x30 || b[p] == 0x32); )
                p += b[p] == 0x30 ? 2 + (b[p + 1] & 255) : 3 + (b[p + 1] & 255) + ((b[p + 2] & 255) << 8);
            if (p + 3 >= len || b[p] != 0x10) return null;
            p += 3; // ID and pause; the block length follows
        }
        // Needs 14 bytes from p: the two-byte length 19 (low byte first), flag 0, type, then the
        // name at p + 4.
        if (p + 14 > len || b[p] != 19 || b[p + 1] != 0 || b[p + 2] != 0) return null;
        // Bytes outside printable ASCII become spaces before trimming, so a name made only of such
        // bytes gives null.
        String name = new String(b, p + 4, 10, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7E]", " ").trim();
        return name.length() > 0 ? name : null;
    }
}
