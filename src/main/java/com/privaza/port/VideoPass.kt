/*
 * Runs an optional post-processing pass over each frame with OpenGL ES 2.0. When any option is
 * non-neutral, begin points the caller's drawing at one of two offscreen textures, and finish
 * draws a full-screen quad to the default framebuffer through a shader that filters, blends with
 * the previous frame, remaps colors through a palette texture and darkens cell edges. The two
 * textures alternate each frame so the prior one stays readable. Call begin, draw, then finish on
 * the thread that owns the GL context.
 */
package com.privaza.port

import android.opengl.EGL14
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class VideoPass {
    private val textures = IntArray(2)
    private val fbos = IntArray(2)
    /**
     * A 128 by 256 RGBA table, 128*256*4 = 0x20000 bytes, filled natively and uploaded as the
     * palette texture.
     */
    private val paletteBytes: ByteBuffer = ByteBuffer.allocateDirect(0x20000).order(ByteOrder.nativeOrder())
    private val vertices: FloatBuffer
    private var program = 0
    private var palette = 0
    /**
     * Index, 0 or 1, of the texture receiving the frame now being drawn; the other one keeps the
     * previous frame.
     */
    private var current = 0
    private var width = 0
    private var height = 0
    /**
     * True only once finish has drawn into the textures since their last resize or palette
     * rebuild, so the other texture holds a usable previous frame.
     */
    private var history = false
    private var enabled = false
    private var options = VideoOptions()
    private var paletteOptions: VideoOptions? = null

    init {
        // Four clip-space corners, 2 floats each (32 bytes), drawn as a triangle strip over the
        // whole viewport.
        vertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
            position(0)
        }
    }

    /**
     * Forgets the GL handles and cached sizes without deleting anything, so the next begin
     * recompiles the program, resizes both textures and rebuilds the palette.
     */
    fun reset() {
        program = 0
        palette = 0
        width = 0
        height = 0
        history = false
        paletteOptions = null
    }

    /**
     * Nearest filtering keeps each source pixel sharp, and clamping stops lookups near a border
     * from wrapping to the opposite side.
     */
    private fun texture(id: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun shader(type: Int, text: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, text)
        GLES20.glCompileShader(id)
        val status = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
        check(status[0] != 0) { GLES20.glGetShaderInfoLog(id) }
        return id
    }

    private fun create() {
        program = GLES20.glCreateProgram()
        val vertex = shader(GLES20.GL_VERTEX_SHADER,
            "attribute vec2 position; varying vec2 uv;void main(){gl_Position=vec4(position,0.,1.);uv=position*.5+.5;}")
        val scaler = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT)
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, scaler)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        check(status[0] != 0) { GLES20.glGetProgramInfoLog(program) }
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(scaler)
        // Only names are made here; begin allocates storage because width starts at 0 and reset
        // clears it together with program.
        GLES20.glGenTextures(2, textures, 0)
        GLES20.glGenFramebuffers(2, fbos, 0)
        val paletteTexture = IntArray(1)
        GLES20.glGenTextures(1, paletteTexture, 0)
        palette = paletteTexture[0]
    }

    fun begin(w: Int, h: Int, value: VideoOptions) {
        options = value
        // Darken is left out because it only changes the palette, so on its own it does not turn
        // the pass on.
        enabled = value.screen != 0 || value.brightness != 1.0f || value.response != 0 ||
            value.grid != 0 || value.scaling != 1
        if (w <= 0 || h <= 0) return
        if (program == 0) create()
        EGL14.eglSwapInterval(EGL14.eglGetCurrentDisplay(), if (value.vsync) 1 else 0)
        if (!enabled) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            history = false
            return
        }
        // Resizing reallocates and reattaches both textures, and history is dropped because their
        // old contents are gone.
        if (width != w || height != h) {
            width = w
            height = h
            history = false
            for (index in 0 until 2) {
                texture(textures[index])
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[index])
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[index], 0)
                check(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    "Display framebuffer is incomplete"
                }
            }
        }
        // Only screen, brightness and darken feed the palette, so other option changes skip the
        // native rebuild; the first call always rebuilds.
        val update = paletteOptions?.let {
            it.screen != value.screen || it.brightness != value.brightness ||
                it.darken != value.darken
        } ?: true
        if (update) {
            paletteBytes.position(0)
            check(NativeBridge.gbaVideoPalette(paletteBytes, value.screen, value.darken,
                value.brightness) > 0) { "Display palette failed" }
            texture(palette)
            paletteBytes.position(0)
            // 128 columns by 256 rows gives 32768 entries, one per 15-bit color code computed in
            // the shader.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 128, 256, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, paletteBytes)
            paletteOptions = value
            history = false
        }
        // Flipping before binding leaves last frame's texture at 1 - current for finish to read as
        // the previous image.
        current = 1 - current
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[current])
    }

    fun finish(w: Int, h: Int, sourceWidth: Int, sourceHeight: Int) {
        if (!enabled) return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, w, h)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[current])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        // Without history the current texture is bound again, so the response blend reads this
        // frame instead of stale contents.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[if (history) 1 - current else current])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, palette)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "previous"), 1)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "palette"), 2)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "screen"), w.toFloat(),
            h.toFloat())
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "source"), sourceWidth.toFloat(),
            sourceHeight.toFloat())
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "response"), options.response.toFloat())
        // Mode 1 darkens only when screen is nonzero; any mode other than 1 to 3 disables the
        // grid.
        val strength = when (options.grid) {
            1 -> if (options.screen != 0) 0.08f else 0f
            2 -> 0.10f
            3 -> 0.23f
            else -> 0f
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "grid"), strength)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "scaler"), options.scaling.toFloat())
        val position = GLES20.glGetAttribLocation(program, "position")
        GLES20.glEnableVertexAttribArray(position)
        vertices.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        history = true
    }

    companion object {
        /**
         * Scalers 0 and 2 average three neighbours offset half an output pixel toward the nearer
         * source-pixel edge, mixing in 50% or 18%; scaler 3 takes a neighbour color at corners
         * where the adjacent neighbours match. Response 1 blends 25% of the previous frame, 2
         * blends 18% only for close colors, higher values 42%. Channels are then quantized to
         * 0..31: white gives 31+31*32+31*1024 = 32767, read at column 127, row 255.
         */
        private const val FRAGMENT = """precision highp float;
varying vec2 uv;uniform sampler2D image;uniform sampler2D previous;uniform sampler2D palette;
uniform vec2 screen;uniform vec2 source;uniform float response;uniform float grid;uniform float scaler;
vec3 sampleColor(vec2 p){return texture2D(image,p).rgb;}
void main(){
    vec2 delta=1./source;vec3 color=sampleColor(uv);
    if(scaler==0. || scaler==2.){
        vec2 f=fract(uv*source);
        vec2 o=(step(vec2(.5),f)-.5)/screen;
        vec3 filtered=(sampleColor(uv+vec2(o.x,0.))+sampleColor(uv+vec2(0.,o.y))+sampleColor(uv+o))/3.;
        color=mix(color,filtered,scaler==2.?.18:.5);
    }else if(scaler==3.){
        vec3 b=sampleColor(uv-vec2(0.,delta.y));vec3 d=sampleColor(uv-vec2(delta.x,0.));
        vec3 f=sampleColor(uv+vec2(delta.x,0.));vec3 h=sampleColor(uv+vec2(0.,delta.y));
        vec2 q=fract(uv*source);
        if(distance(b,h)>.01 && distance(d,f)>.01){
            vec3 a=q.y<.5?b:h;vec3 c=q.x<.5?d:f;
            if(distance(a,c)<.01)color=a;
        }
    }
    if(response>0.){
        vec3 old=texture2D(previous,uv).rgb;
        float weight=response==1.?.25:(response==2.?(distance(color,old)<.22?.18:0.):.42);
        color=mix(color,old,weight);
    }
    vec3 raw=floor(clamp(color,0.,1.)*31.+.5);
    float code=raw.r+raw.g*32.+raw.b*1024.;
    vec2 at=vec2((mod(code,128.)+.5)/128.,(floor(code/128.)+.5)/256.);
    color=texture2D(palette,at).rgb;
    vec2 cell=fract(uv*source);
    float edge=1.-step(.13,min(cell.x,cell.y));
    color*=1.-edge*grid;
    gl_FragColor=vec4(color,1.);
}"""
    }
}
