// Stand-in for the Anura SDK's GL renderer: the camera preview is not rebuilt, the surface is only cleared.
package ai.dordevik.anurasdk.render

import ai.dordevik.anurasdk.core.VideoFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class Render private constructor(val format: VideoFormat?, val isOval: Boolean) : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) = GLES20.glClearColor(0f, 0f, 0f, 1f)

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = GLES20.glViewport(0, 0, width, height)

    override fun onDrawFrame(gl: GL10?) = GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

    companion object {
        fun createGL20Render(format: VideoFormat?, isOval: Boolean) = Render(format, isOval)
    }
}
