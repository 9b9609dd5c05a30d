package com.privaza.port.wear

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** Job 1, send the ROM from a phone: the inbox on loopback, as the page's script talks to it. */
class RomInboxTest {
    @get:Rule val folder = TemporaryFolder()
    private val installed = mutableListOf<File>()
    private lateinit var inbox: RomInbox
    private var port = 0

    @Before fun start() {
        inbox = RomInbox(folder.root) { installed += it }
        port = inbox.start(0)
    }

    @After fun stop() = inbox.stop()

    private fun cartridge(code: String) = ByteArray(1024) { (it * 7).toByte() }.also {
        code.toByteArray().copyInto(it, 172); it[178] = 0x96.toByte()
    }

    private fun http(path: String, body: ByteArray? = null, lang: String = "en"): String {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Accept-Language", lang)
        if (body != null) {
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
        }
        return connection.inputStream.use { String(it.readBytes()) }
    }

    private fun upload(batch: String, name: String, rom: ByteArray, pos: Int = 0, lang: String = "en") =
        http("/upload?name=$name&batch=$batch&last=1&offset=0&total=${rom.size}&size=${rom.size}&pos=$pos",
            rom.copyOfRange(pos, rom.size), lang)

    /** Sends the request line, headers and only [sent] bytes of the body, leaving the connection open. */
    private fun partUpload(batch: String, rom: ByteArray, sent: Int): Socket {
        val socket = Socket("127.0.0.1", port)
        socket.getOutputStream().write(("POST /upload?name=rom.gba&batch=$batch&last=1&offset=0&total=${rom.size}" +
            "&size=${rom.size}&pos=0 HTTP/1.1\r\nHost: watch\r\nContent-Length: ${rom.size}\r\n\r\n").toByteArray())
        socket.getOutputStream().write(rom, 0, sent)
        repeat(200) { if (http("/have?batch=$batch&name=rom.gba") == "{\"have\":$sent}") return socket; Thread.sleep(10) }
        return socket
    }

    /** A part upload whose connection is then dropped; returns once the watch has closed its side too. */
    private fun cutUpload(batch: String, rom: ByteArray, sent: Int) =
        partUpload(batch, rom, sent).use { it.shutdownOutput(); it.getInputStream().read() }

    private fun finalStatus(): String {
        repeat(500) {
            val status = http("/status")
            if (!status.contains("\"installing\"")) return status
            Thread.sleep(10)
        }
        return http("/status")
    }

    @Test fun uploadResumesThroughHaveAndInstallsTheRom() {
        val rom = cartridge("AFXE")
        cutUpload("b1", rom, 500)
        assertEquals("{\"have\":500}", http("/have?batch=b1&name=rom.gba"))
        assertTrue(upload("b1", "rom.gba", rom, pos = 500).contains("\"pending\":true"))
        assertEquals("{\"state\":\"done\",\"msg\":\"Done! The game is opening on the watch.\",\"pct\":100}", finalStatus())
        val file = File(folder.root, "wifi-upload.gba")
        assertArrayEquals(rom, file.readBytes())
        assertEquals(listOf(file), installed)
    }

    @Test fun archiveNameIsRefusedAsNotRomInThePhonesLanguage() {
        val rom = cartridge("AFXE")
        assertEquals("{\"ok\":false,\"msg\":\"This game does not accept that file.\"}", upload("b2", "rom.zip", rom))
        assertEquals("{\"ok\":false,\"msg\":\"Esse arquivo não é aceito por este jogo.\"}",
            upload("b3", "rom.zip", rom, lang = "pt-BR,pt;q=0.9,en;q=0.8"))
    }

    @Test fun anotherCartridgeCodeEndsAsWrongGame() {
        upload("b4", "other.gba", cartridge("BPEE"))
        assertEquals("{\"state\":\"error\",\"msg\":\"That ROM is from another game.\",\"pct\":0}", finalStatus())
        assertEquals(emptyList<File>(), installed)
    }

    @Test fun secondBatchDuringTheFirstIsBusy() {
        partUpload("first", cartridge("AFXE"), 300).use {
            assertEquals("{\"ok\":false,\"msg\":\"The watch is already receiving another file.\"}",
                upload("second", "rom.gba", cartridge("AFXE")))
        }
    }

    @Test fun anotherBatchTakesOverAnUploadThatBrokeOff() {
        cutUpload("gone", cartridge("AFXE"), 300)
        val rom = cartridge("AFXE").also { it[1000] = 1 }
        assertTrue(upload("next", "rom.gba", rom).contains("\"pending\":true"))
        assertTrue(finalStatus().startsWith("{\"state\":\"done\""))
        assertArrayEquals(rom, File(folder.root, "wifi-upload.gba").readBytes())
        assertFalse(File(folder.root, "inbox/gone-rom.gba").exists())
    }

    @Test fun portuguesePhoneGetsThePageInPortuguese() {
        val page = http("/", lang = "pt-BR")
        assertTrue(page.contains("<html lang=\"pt\">"))
        assertTrue(page.contains("Enviar para o relógio"))
        assertTrue(http("/", lang = "de-DE,pt").contains("Send to your watch"))
    }
}
