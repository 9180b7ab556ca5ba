/*
 * Renders the camera image as a full-screen background from the GL thread. createOnGlThread must
 * run first, with a current GL context. It allocates the external texture, compiles and links the
 * shader pair, and looks up the two attribute locations. Each draw asks the Frame to map the fixed
 * screen UVs into cameraUv. It then draws the quad with depth testing and depth writes off, so
 * later geometry lands on top, and restores both settings afterwards.
 */
package ru.lorrevex.scanner.ar

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the camera image behind everything: ARCore writes each frame into an external OES texture
 * ([textureId]), and [draw] stretches it over the screen as a quad.
 */
class BackgroundRenderer {

    /** The camera texture; -1 until [createOnGlThread]. */
    var textureId = -1
        /**
         * Only createOnGlThread assigns it, so outside code can read the id but never replace it.
         */
        private set

    /**
     * Zero means the program is not built yet; draw checks this and does nothing until then.
     */
    private var program = 0
    /**
     * Filled after linking; glGetAttribLocation yields -1 for a name the linked program does not
     * use.
     */
    private var positionAttr = 0
    private var uvAttr = 0

    // Quad corners in clip space (triangle strip) and their screen UVs, (0, 0) at the top left.
    private val quad = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    /**
     * Same corner order as quad: clip-space (-1, -1), the bottom left, pairs with UV (0, 1), the
     * bottom left in a top-left-origin UV space.
     */
    private val screenUv = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)
    /**
     * Output of transformDisplayUvCoords: 8 floats, one UV pair per quad corner, all zero until
     * the first draw writes them.
     */
    private val cameraUv = floats(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    /**
     * Must run on the GL thread before draw; it sets textureId, program, positionAttr and uvAttr.
     */
    fun createOnGlThread() {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        // External OES textures accept only clamp-to-edge wrapping and have no mipmaps, so plain
        // LINEAR filtering is used.
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, textureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // A failed link is only logged, not thrown; program keeps its nonzero id.
        if (linked[0] == 0) Log.w(TAG, "link: ${GLES20.glGetProgramInfoLog(program)}")
        positionAttr = GLES20.glGetAttribLocation(program, "a_Position")
        uvAttr = GLES20.glGetAttribLocation(program, "a_TexCoord")
    }

    fun draw(frame: Frame) {
        if (program == 0) return
        // Maps screen UVs onto the camera image for the current display rotation and aspect.
        frame.transformDisplayUvCoords(screenUv, cameraUv)

        // The caller's depth-test and depth-write settings are saved here so the last two lines
        // can put them back; otherwise later draws would run with depth testing off.
        val depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)
        val depthMask = BooleanArray(1)
        GLES20.glGetBooleanv(GLES20.GL_DEPTH_WRITEMASK, depthMask, 0)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // With depth writes off, the background leaves the depth buffer untouched and cannot hide
        // anything drawn after it.
        GLES20.glDepthMask(false)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        // glVertexAttribPointer reads a Java buffer from its current position, so both buffers are
        // rewound to start at the first vertex.
        quad.position(0)
        cameraUv.position(0)
        GLES20.glVertexAttribPointer(positionAttr, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(uvAttr, 2, GLES20.GL_FLOAT, false, 0, cameraUv)
        GLES20.glEnableVertexAttribArray(positionAttr)
        GLES20.glEnableVertexAttribArray(uvAttr)
        // Four strip vertices (-1,-1), (1,-1), (-1,1), (1,1) form two triangles covering the whole
        // viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The attribute arrays are switched off again so later draws with other programs do not
        // pick them up.
        GLES20.glDisableVertexAttribArray(positionAttr)
        GLES20.glDisableVertexAttribArray(uvAttr)

        GLES20.glDepthMask(depthMask[0])
        if (depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * A compile error is only logged; the shader id is returned anyway and the failure shows up
     * again at link time.
     */
    private fun shader(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, source)
        GLES20.glCompileShader(id)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) Log.w(TAG, "compile: ${GLES20.glGetShaderInfoLog(id)}")
        return id
    }

    private companion object {
        const val TAG = "BackgroundRenderer"

        const val VERTEX = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }"""

        // The #extension line must come first in the shader, hence no leading blank line.
        const val FRAGMENT = """#extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }"""

        /**
         * Direct buffer in native byte order, 4 bytes per float (8 floats take 32 bytes), rewound
         * to 0 so GL reads from the first value.
         */
        fun floats(vararg v: Float): FloatBuffer =
            ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(v); position(0) }
    }
}
