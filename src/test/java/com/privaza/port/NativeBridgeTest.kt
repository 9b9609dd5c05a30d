package com.privaza.port

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/** Job 2, open the game: NativeBridge's checks with the stand-in core loaded. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun madeUpRomIsRefusedAndReportedWithItsHashAndTheCoreStatus() {
        val bytes = ByteArray(8 shl 20) { (it * 31).toByte() }
        val rom = folder.newFile("made-up.gba").apply { writeBytes(bytes) }
        val error = assertThrows(IllegalArgumentException::class.java) {
            NativeBridge.load(rom, File(folder.root, "game.sav"))
        }
        assertEquals("ROM mismatch. Select an unmodified FFTA USA or Europe ROM.", error.message)
        assertFalse(NativeBridge.romVerified)
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val report = NativeBridge.report()
        assertTrue(report, report.contains("SHA1: $sha1"))
        assertTrue(report, report.contains("Status: ${NativeBridge.gbaStatus()}"))
        assertTrue(report, report.contains("ROM verified: false"))
    }

    @Test fun fileUnder192BytesIsAnInvalidSize() {
        val rom = folder.newFile("short.gba").apply { writeBytes(ByteArray(191)) }
        val error = assertThrows(IllegalArgumentException::class.java) {
            NativeBridge.load(rom, File(folder.root, "game.sav"))
        }
        assertEquals("Invalid ROM size", error.message)
    }

    @Test fun prepareNeedsAVerifiedLoad() {
        val rom = folder.newFile("short.gba").apply { writeBytes(ByteArray(10)) }
        runCatching { NativeBridge.load(rom, File(folder.root, "game.sav")) }
        val error = assertThrows(IllegalStateException::class.java) { NativeBridge.prepare() }
        assertEquals("Load a verified ROM first", error.message)
        assertFalse(NativeBridge.compiled)
    }
}
