package com.pelrerio.camera

import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.pelrerio.MainActivity
import com.pelrerio.selection.SelectionRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraFrameTest {

    /** A fake RGBA_8888 ImageProxy; members the analysis does not read answer null. */
    private fun fakeImage(rawW: Int, rawH: Int, rotation: Int, pixel: (Int, Int) -> Int): ImageProxy {
        val bytes = ByteBuffer.allocateDirect(rawW * rawH * 4)
        for (y in 0 until rawH) for (x in 0 until rawW) {
            val c = pixel(x, y)
            bytes.put((c shr 16 and 0xFF).toByte()).put((c shr 8 and 0xFF).toByte())
                .put((c and 0xFF).toByte()).put(0xFF.toByte())
        }
        bytes.rewind()
        fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> answer(m.name) })
        val plane = proxy(ImageProxy.PlaneProxy::class.java) {
            when (it) { "getBuffer" -> bytes; "getPixelStride" -> 4; "getRowStride" -> rawW * 4; else -> null }
        }
        val info = proxy(ImageInfo::class.java) { if (it == "getRotationDegrees") rotation else null }
        return proxy(ImageProxy::class.java) {
            when (it) {
                "getWidth" -> rawW; "getHeight" -> rawH; "getPlanes" -> arrayOf(plane)
                "getImageInfo" -> info; "getFormat" -> 0x1; else -> null
            }
        }
    }

    @Test
    fun rotatedFrameReachesOnCroppedFrameWithTheBoxPixels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cam = activity.cameraManager
        // The view shows the whole upright 300x400 frame; the box covers upright pixels 60..150 x 100..200,
        // which sit at raw 100..200 x 150..240 of the 400x300 buffer turned by 90 degrees.
        cam.setViewSize(300, 400)
        cam.setSelection(SelectionRect(0.2f, 0.25f, 0.5f, 0.5f))
        val image = fakeImage(400, 300, 90) { x, y ->
            if (x in 100 until 200 && y in 150 until 240) ((x - 100) * 0x10001) or ((y - 150) shl 8) else 0xFFFFFF
        }
        val process = CameraManager::class.java.getDeclaredMethod("processFrame", ImageProxy::class.java)
        process.isAccessible = true
        process.invoke(cam, image)
        shadowOf(Looper.getMainLooper()).idle()

        val crop: Bitmap? = activity.croppedBitmap
        assertNotNull(crop)
        assertEquals(90, crop!!.width)
        assertEquals(100, crop.height)
        // Upright (60 + cx, 100 + cy) is raw (100 + cy, 239 - cx): red and blue carry cy, green 89 - cx
        // (the host's pixel byte order may swap red and blue, so both hold the same value).
        for ((cx, cy) in listOf(0 to 0, 89 to 0, 0 to 99, 45 to 50)) {
            val c = crop.getPixel(cx, cy)
            assertEquals(cy, c and 0xFF)
            assertEquals(cy, c shr 16 and 0xFF)
            assertEquals(89 - cx, c shr 8 and 0xFF)
        }
    }
}
