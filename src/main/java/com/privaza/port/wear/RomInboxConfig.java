package com.privaza.port.wear;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Single-game settings of the Wi-Fi RomInbox: the game's name, accepted files, install routine
 * and setup text.
 */
final class RomInboxConfig {
    private RomInboxConfig() {}

    /** User-facing game name, shown on the phone page. */
    static final String GAME = "Final Fantasy Tactics Advance";
    /** Only one file is sent per upload. */
    static final boolean MULTI = false;
    /** Page accent as 0xAARRGGBB. */
    static final int ACCENT = 0xFFEDC261;

    /** Largest accepted upload, 32 MiB. */
    static final long MAX_UPLOAD = 32L << 20;
    /** Extra free space needed beyond the file length; none for this game. */
    static long extraSpace(String name, long declaredBytes) { return 0; }

    /** File-picker filter for the page's upload input. */
    static final String ACCEPT = ".gba,.agb,.bin,application/octet-stream";

    /** Instructions shown on the upload page. */
    static String hint(String lang) {
        // Every language other than "pt" gets the English text.
        return "pt".equals(lang)
                ? "Envie a ROM .gba sem modificações do seu cartucho de Final Fantasy Tactics Advance (EUA ou Europa). Arquivos .zip não funcionam: descompacte antes."
                : "Send the unmodified .gba ROM dumped from your Final Fantasy Tactics Advance cartridge (USA or Europe). .zip files do not work: extract it first.";
    }

    /**
     * Expects a name already lower-cased by the caller.
     */
    private static boolean archive(String l) {
        return l.endsWith(".zip") || l.endsWith(".7z") || l.endsWith(".rar");
    }

    /** Name+size eligibility at upload time, against exactly what this cartridge installer accepts. */
    static boolean wants(String name, long size) {
        // A null name is treated as empty. The 192-byte minimum matches the header gameCode reads,
        // and MAX_UPLOAD is 33,554,432 bytes.
        final String l = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return size >= 192 && size <= MAX_UPLOAD && !archive(l);
    }

    /** i18n key for a refused upload. */
    static String refuseKey(String name, long size) { return "notRom"; }

    /**
     * Checks the first uploaded file's GBA game code (AFXE or AFXP) and moves it to
     * wifi-upload.gba in dir, which is returned.
     */
    static File install(List<File> spooled, File dir, RomInbox.Progress cb) throws RomInbox.Refused {
        // Only the first spooled file is checked and moved; any others are left where they are.
        if (spooled.isEmpty()) throw new RomInbox.Refused("notRom");
        final File f = spooled.get(0);
        final String code = gameCode(f);
        if (code == null) throw new RomInbox.Refused("notRom");
        if (!"AFXE".equals(code) && !"AFXP".equals(code)) throw new RomInbox.Refused("wrongGame");
        final File dest = new File(dir, "wifi-upload.gba");
        // A previous upload is removed first because File.renameTo can fail when the target
        // already exists. If the rename still fails, the upload is refused with "cut".
        dest.delete();
        if (!f.renameTo(dest)) throw new RomInbox.Refused("cut");
        return dest;
    }

    /** Reads the GBA header and returns its four-letter game code, or null if it is not a GBA ROM. */
    static String gameCode(File f) {
        // A file shorter than 192 bytes or a read error yields null, which install reports as
        // "notRom".
        final byte[] h = new byte[192];
        try (InputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < h.length) {
                final int r = in.read(h, n, h.length - n);
                if (r < 0) return null;
                n += r;
            }
        } catch (IOException e) {
            return null;
        }
        // Offset 178 must hold 0x96; the code is the four ASCII bytes at offsets 172 to 175.
        if ((h[178] & 0xff) != 0x96) return null;
        return new String(h, 172, 4, StandardCharsets.US_ASCII);
    }
}
