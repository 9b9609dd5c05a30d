/*
 * Draws emulated frames and up to 11 UI panel overlays with OpenGL ES 2.0 on the GLSurfaceView
 * thread. A producer thread calls publish with pixel, view and UI buffers, and onDrawFrame
 * acquires the newest set. It uploads the frame texture, the enabled panel textures and an
 * optional background, then releases the set so the producer can refill it. Drawing scales the
 * frame into a centred viewport. Each enabled panel is then drawn as a screen-pixel rectangle that
 * blends its 15-bit colours with the frame or background beneath it. onSurfaceCreated must build
 * the GL objects first; until then a draw only clears.
 */
package com.privaza.port

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws one frame to the view. Latest-only mailbox: [publish] overwrites any frame the GL thread
 * hasn't picked up yet and hands the displaced buffer back for reuse, so the GL thread always
 * draws the newest frame.
 */
internal class FrameRenderer(private val onError: (String) -> Unit) : GLSurfaceView.Renderer {
    private val mailbox = FrameMailbox<PublishedFrame>()
    private var program = 0
    private var uiProgram = 0
    private var position = 0
    private var coordinates = 0
    private var uiPosition = 0
    private var uiCoordinates = 0
    private var texture = 0
    private var textureWidth = 0
    private var textureHeight = 0
    private var bgWidth = 0
    private var bgHeight = 0
    /**
     * Geometry of the last uploaded frame; it is null after surface creation until the first
     * upload, and while null a draw stops after the clear.
     */
    private var uploadedView: ViewConfig? = null
    /**
     * Nine floats for each of 11 panels (11*9 = 99): rect x, y, width, height at 0–3, clip rect at
     * 4–7 and mode at 8. Index 17, panel 1's mode slot (1*9+8), is also read as the background
     * upload flag.
     */
    private val uploadedUiParams = FloatArray(99)
    private val videoPass = VideoPass()
    @Volatile var videoOptions = VideoOptions()
    /**
     * Written on the GL thread and read elsewhere; 2280x1080 holds until onSurfaceChanged reports
     * the real size.
     */
    @Volatile var screenWidth = 2280; private set
    @Volatile var screenHeight = 1080; private set
    /**
     * Updated only at the end of a completed draw, so other threads see the view actually on
     * screen, not the latest published one.
     */
    @Volatile var displayedView = ViewConfig(0, 0); private set
    private val uiTextures = IntArray(12)
    // 11 UI panel textures plus one background texture.

    private val vertices: FloatBuffer = floats(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * V is flipped so the quad's top edge samples v=0, the first uploaded row, making top-first
     * pixel data appear upright. Pairs follow the vertices in triangle-strip order: bottom-left,
     * bottom-right, top-left, top-right.
     */
    private val uv: FloatBuffer = floats(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))

    /**
     * Producer-side entry. It returns the buffers of a frame the GL thread never took, or else of
     * the one it last released, so the caller can refill them instead of allocating. Both values
     * are null when neither exists.
     */
    fun publish(buffer: ByteBuffer, view: ViewConfig, ui: UiBuffers): Pair<ByteBuffer?, UiBuffers?> {
        val displaced = mailbox.publish(PublishedFrame(buffer, view, ui))
        return displaced?.pixels to displaced?.ui
    }

    /**
     * Runs on each new GL context, so every program and texture id is recreated. The cached sizes
     * are zeroed so the next uploads take the glTexImage2D path and allocate storage in the new
     * textures.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        try {
            videoPass.reset()
            val vertex = shader(GLES20.GL_VERTEX_SHADER,
                "attribute vec2 position; attribute vec2 uv; varying vec2 tex; void main(){ gl_Position=vec4(position,0.0,1.0);tex=uv; }")
            // Swizzles the uploaded channels to BGRA when sampling.
            val fragment = shader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float; varying vec2 tex; uniform sampler2D image; void main(){ gl_FragColor=texture2D(image,tex).bgra; }")
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertex)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            // A failed link throws through error(), which ends setup at this step; the catch below
            // passes the info log to onError.
            if (linked[0] == 0) error(GLES20.glGetProgramInfoLog(program))
            // Linked shaders are only flagged for deletion here; GL frees them together with the
            // program.
            GLES20.glDeleteShader(vertex); GLES20.glDeleteShader(fragment)
            position = GLES20.glGetAttribLocation(program, "position")
            coordinates = GLES20.glGetAttribLocation(program, "uv")
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            texture = textures[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            textureWidth = 0
            textureHeight = 0
            uploadedView = null

            uiProgram = GLES20.glCreateProgram()
            // Maps the unit quad to a top-left-origin pixel rectangle (rect.xy is its corner,
            // rect.zw its size), then to clip space. For example, with screen 2280x1080 and rect
            // (100, 50, 480, 160), corner (-1, 1) becomes pixel (100, 50), which gives clip x ≈
            // -0.912 and y ≈ 0.907.
            GLES20.glAttachShader(uiProgram, shader(GLES20.GL_VERTEX_SHADER,
                "attribute vec2 position; attribute vec2 uv; varying vec2 tex;\n" +
                "uniform vec4 rect; uniform vec2 screen;\n" +
                "void main(){vec2 p=vec2(position.x*.5+.5,.5-position.y*.5)*rect.zw+rect.xy;\n" +
                "  gl_Position=vec4(p.x/screen.x*2.-1.,1.-p.y/screen.y*2.,0.,1.);tex=uv;}"))
            // Clip coordinates are top-left pixels. Mode above 1.5 shows the panel raw. Otherwise
            // r+g*256 packs three 5-bit components, with b and a as sixteenths weighting panel and
            // world, and b=0 with a=16 means transparent. Green is doubled through lane before
            // halving. For example, fg red 31 over bg 0 at b=a=8 gives (248+8)/16 = 16. Green 31
            // gives floor((496+8)/16) = 31, then floor(31/2) = 15. Sums clamp at 31, or 63 before
            // halving.
            GLES20.glAttachShader(uiProgram, shader(GLES20.GL_FRAGMENT_SHADER,
                "precision highp float;\n" +
                "varying vec2 tex; uniform sampler2D panel; uniform sampler2D world;\n" +
                "uniform vec2 screen; uniform vec4 worldRect; uniform vec4 clip; uniform float rawPreview;\n" +
                // Blends panel and world colours in 15-bit space.
                "void main(){vec2 p=vec2(gl_FragCoord.x,screen.y-gl_FragCoord.y);\n" +
                "  if(p.x<clip.x||p.y<clip.y||p.x>=clip.x+clip.z||p.y>=clip.y+clip.w)discard;\n" +
                "  if(rawPreview>1.5){gl_FragColor=texture2D(panel,tex).bgra;return;}\n" +
                "  vec4 data=floor(texture2D(panel,tex)*255.+.5);\n" +
                "  if(data.b==0.&&data.a==16.)discard;\n" +
                "  float code=data.r+data.g*256.;\n" +
                "  vec3 fg=vec3(mod(code,32.),mod(floor(code/32.),32.),mod(floor(code/1024.),32.));\n" +
                "  vec3 bg=floor(texture2D(world,(p-worldRect.xy)/worldRect.zw).bgra.rgb*31.+.5);\n" +
                "  vec3 lane=vec3(1.,2.,1.);\n" +
                "  vec3 color=floor(min(floor((fg*lane*data.b+bg*lane*data.a+8.)/16.),vec3(31.,63.,31.))/lane);\n" +
                "  gl_FragColor=vec4(color/31.,1.);\n}"))
            GLES20.glLinkProgram(uiProgram)
            GLES20.glGetProgramiv(uiProgram, GLES20.GL_LINK_STATUS, linked, 0)
            if (linked[0] == 0) error(GLES20.glGetProgramInfoLog(uiProgram))
            uiPosition = GLES20.glGetAttribLocation(uiProgram, "position")
            uiCoordinates = GLES20.glGetAttribLocation(uiProgram, "uv")
            // The 11 panel textures get fixed 480x160 storage up front so each frame can use
            // glTexSubImage2D. The twelfth (background) is sized on its first upload and tracked
            // by bgWidth/bgHeight.
            GLES20.glGenTextures(12, uiTextures, 0)
            for (index in uiTextures.indices) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTextures[index])
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                if (index < 11) GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    480, 160, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            }
            bgWidth = 0
            bgHeight = 0
        } catch (error: Throwable) {
            onError("OpenGL: ${error.message}")
        }
    }

    /**
     * Only recorded here; each draw sets its own viewports from these values.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
    }

    /**
     * Clears every frame, even when no new frame has arrived. The last uploaded textures are then
     * redrawn from uploadedView.
     */
    override fun onDrawFrame(gl: GL10) {
        // VideoPass is given the screen size and current options before drawing, and finish closes
        // the pass once the frame and panels are drawn.
        videoPass.begin(screenWidth, screenHeight, videoOptions)
        GLES20.glViewport(0, 0, screenWidth, screenHeight)
        GLES20.glClearColor(0.025f, 0.035f, 0.03f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (program == 0) return

        // acquire returns null when nothing new was published. The finally block hands the frame
        // back as spare even if an upload throws, so the producer can reuse its buffers.
        mailbox.acquire()?.let { frame ->
            try {
                val pixels = frame.pixels
                val vmView = frame.view
                // GL reads texel data starting from the buffer's current position, so it is
                // rewound first.
                pixels.position(0)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
                // A same-sized frame updates storage in place. A size change, say 240x160 to
                // 304x160, reallocates it with glTexImage2D.
                if (textureWidth == vmView.width && textureHeight == vmView.height) {
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, vmView.width, vmView.height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
                } else {
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, vmView.width, vmView.height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
                    textureWidth = vmView.width
                    textureHeight = vmView.height
                }
                val ui = frame.ui
                // Copied into renderer-owned storage because the frame returns to the producer in
                // the finally block, while the draw below still needs these values.
                ui.params.copyInto(uploadedUiParams)
                for (i in 0 until 11) {
                    // Index 2 is the panel width; a panel with width 0 or less is neither uploaded
                    // nor drawn.
                    if (uploadedUiParams[i * 9 + 2] > 0f) {
                        // Each panel occupies 480*160*4 = 307200 bytes of ui.pixels, so panel i
                        // starts at i*307200.
                        ui.pixels.position(i * 307200)
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTextures[i])
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 480,
                            160, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ui.pixels)
                    }
                }
                // The background texture is only re-uploaded when its flag is set.
                if (uploadedUiParams[17] > 0f) {
                    // The background must hold vmView.width*vmView.height RGBA pixels, the same
                    // size as the frame, and it is read from its start.
                    ui.background.position(0)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTextures[11])
                    if (bgWidth == vmView.width && bgHeight == vmView.height) {
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, vmView.width, vmView.height,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ui.background)
                    } else {
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, vmView.width, vmView.height,
                            0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ui.background)
                        bgWidth = vmView.width
                        bgHeight = vmView.height
                    }
                }
                // Set after every upload has been issued, so an upload that throws leaves the
                // previous view in place.
                uploadedView = vmView
            } finally {
                mailbox.release(frame)
            }
        }

        // Before any frame has been uploaded the draw ends here, skipping videoPass.finish and the
        // displayedView update.
        val view = uploadedView ?: return
        // Fill uses the larger ratio and crops; fit uses the smaller and letterboxes. For example,
        // a 240x160 view on 2280x1080 gives ratios 9.5 and 6.75. Fit draws 1620x1080 at x offset
        // 330; fill draws 2280x1520 at y offset -220.
        val zoom = if (view.fillScreen) maxOf(screenWidth.toFloat() / view.width, screenHeight.toFloat() / view.height)
            else minOf(screenWidth.toFloat() / view.width, screenHeight.toFloat() / view.height)
        val destinationWidth = (view.width * zoom).toInt()
        val destinationHeight = (view.height * zoom).toInt()
        GLES20.glViewport((screenWidth - destinationWidth) / 2, (screenHeight - destinationHeight) / 2,
            destinationWidth, destinationHeight)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUseProgram(program)
        // Uniform locations are looked up on every draw. The frame sampler reads texture unit 0.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(coordinates)
        // Vertex pointers read from the buffers' current positions, so both are rewound before
        // each use.
        vertices.position(0); uv.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glVertexAttribPointer(coordinates, 2, GLES20.GL_FLOAT, false, 0, uv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        if (uiProgram != 0) {
            // Panels use the full-screen viewport because the UI vertex shader positions them in
            // screen pixels.
            GLES20.glViewport(0, 0, screenWidth, screenHeight)
            GLES20.glUseProgram(uiProgram)
            GLES20.glUniform2f(GLES20.glGetUniformLocation(uiProgram, "screen"), screenWidth.toFloat(), screenHeight.toFloat())
            // Because the frame viewport is centred, its GL offset from the bottom equals its
            // offset from the top. The same numbers therefore locate the frame in the shader's
            // top-left pixel space.
            GLES20.glUniform4f(GLES20.glGetUniformLocation(uiProgram, "worldRect"),
                ((screenWidth - destinationWidth) / 2).toFloat(), ((screenHeight - destinationHeight) / 2).toFloat(),
                destinationWidth.toFloat(), destinationHeight.toFloat())
            // The world texture is read from unit 0 and the panel from unit 1; both are rebound
            // for each panel below.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(uiProgram, "world"), 0)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(uiProgram, "panel"), 1)
            GLES20.glEnableVertexAttribArray(uiPosition)
            GLES20.glEnableVertexAttribArray(uiCoordinates)
            vertices.position(0); uv.position(0)
            GLES20.glVertexAttribPointer(uiPosition, 2, GLES20.GL_FLOAT, false, 0, vertices)
            GLES20.glVertexAttribPointer(uiCoordinates, 2, GLES20.GL_FLOAT, false, 0, uv)
            for (panel in 0 until 11) {
                val parameter = panel * 9
                // Written as !(x > 0f) so a NaN width is skipped as well.
                if (!(uploadedUiParams[parameter + 2] > 0f)) continue
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                // Mode 1 samples the background texture instead of the frame.
                val mode = uploadedUiParams[parameter + 8]
                // Any mode other than 1 samples the frame; in raw-preview modes the world texture
                // is bound but not read.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, if (mode == 1f) uiTextures[11] else texture)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTextures[panel])
                GLES20.glUniform1f(GLES20.glGetUniformLocation(uiProgram, "rawPreview"), mode)
                // Reads four floats from the panel's offset for rect, and the next four for clip.
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(uiProgram, "rect"), 1, uploadedUiParams, parameter)
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(uiProgram, "clip"), 1, uploadedUiParams, parameter + 4)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            }
            // Leaves unit 0 active for the texture binds that follow.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        }
        videoPass.finish(screenWidth, screenHeight, view.width, view.height)
        // Set only after both passes ran, so it names the view that is now on screen.
        displayedView = view
    }

    /**
     * Keeps the three buffers together so a displaced frame hands all of them back to the producer
     * at once.
     */
    private data class PublishedFrame(
        val pixels: ByteBuffer,
        val view: ViewConfig,
        val ui: UiBuffers
    )

    /**
     * A failed compile throws with the shader info log, which the onSurfaceCreated catch reports.
     */
    private fun shader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) error(GLES20.glGetShaderInfoLog(shader))
        return shader
    }

    private fun floats(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values); position(0)
        }
}
