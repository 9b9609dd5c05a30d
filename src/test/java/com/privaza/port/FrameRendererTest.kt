package com.privaza.port

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Job 6: FrameRenderer draws the latest frame through VideoPass's screen mode, on the host's GL stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrameRendererTest {
    @Test fun publishedFrameIsDrawnThroughTheScreenModeAndItsBuffersComeBack() {
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val errors = mutableListOf<String>()
        val renderer = FrameRenderer { errors += it }
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 454, 454)
        val view = ViewConfig(8, 0, fillScreen = true)
        val pixels = ByteBuffer.allocateDirect(view.width * view.height * 4)
        val ui = UiBuffers(4)
        renderer.publish(pixels, view, ui)
        renderer.videoOptions = VideoOptions(screen = 1, grid = 1)
        renderer.onDrawFrame(gl)
        assertEquals(view, renderer.displayedView)
        val handedBack = renderer.publish(ByteBuffer.allocateDirect(4), view, UiBuffers(4))
        assertSame(pixels, handedBack.first)
        assertSame(ui, handedBack.second)
        assertEquals(emptyList<String>(), errors)
    }
}
