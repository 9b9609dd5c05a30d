package com.privaza.port

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 6's maths: view size from aspect and zoom, touches on the scaled image, the frame mailbox. */
class DisplayTest {
    @Test fun viewFollowsAspectAndZoomAsTheWorkedExamplesSay() {
        assertEquals(6, ViewConfig.maxZoom(AspectMode.DEVICE, 2280, 1080))
        assertEquals(ViewConfig(218, 80, fillScreen = true), ViewConfig.create(AspectMode.DEVICE, 6, 2280, 1080))
        assertEquals(676 to 320, ViewConfig.create(AspectMode.DEVICE, 6, 2280, 1080).let { it.width to it.height })
        assertEquals(ViewConfig(49, 0, fillScreen = true), ViewConfig.menu(2280, 1080))
        assertEquals(ViewConfig(0, 0), ViewConfig.create(AspectMode.GBA, 0))
        assertEquals(ViewConfig.create(AspectMode.GBA, 6), ViewConfig.create(AspectMode.GBA, 99))
        assertEquals(0, ViewConfig.maxZoom(AspectMode.DEVICE, 100, 1000))
    }

    @Test fun touchMapsInsideTheImageAndNotOnTheLetterbox() {
        val view = ViewConfig(0, 0)
        assertEquals(0f to 0f, TouchSelection.map(150f, 0f, 1920, 1080, view))
        assertEquals(0.5f to 0.5f, TouchSelection.map(960f, 540f, 1920, 1080, view))
        assertNull(TouchSelection.map(149f, 540f, 1920, 1080, view))
        assertNull(TouchSelection.map(1770f, 540f, 1920, 1080, view))
        assertEquals(0.5f to 0.5f, TouchSelection.map(960f, 540f, 1920, 1080, view.copy(fillScreen = true)))
    }

    @Test fun mailboxKeepsTheLatestFrameAndHandsBuffersBack() {
        val mailbox = FrameMailbox<String>()
        assertNull(mailbox.publish("a"))
        assertEquals("a", mailbox.publish("b"))
        assertEquals("b", mailbox.acquire())
        assertNull(mailbox.acquire())
        mailbox.release("b")
        assertEquals("b", mailbox.publish("c"))
        assertEquals("c", mailbox.publish("d"))
    }
}
