/*
 * Stand-in camera frames for tests: water with slight noise and a float tail standing above a
 * waterline, painted with setPixels into ARGB_8888 bitmaps (works in Robolectric's default
 * graphics mode). The tail is painted from its top down in bands anchored to the top: red,
 * black ring, yellow-green, black ring, red, … and is hidden below the waterline, so moving the
 * top down with the waterline fixed looks like the float sinking.
 */
package com.pelrerio

import android.graphics.Bitmap
import kotlin.random.Random

object SyntheticFrames {
    const val RED = 0xFFDC2A1E.toInt()
    const val YELLOW_GREEN = 0xFF96EB28.toInt()
    const val BLACK = 0xFF191919.toInt()

    /**
     * A box crop (default 120×200) whose tail top is at [tailTopFrac] of the height and whose
     * waterline is at [waterlineFrac]; tail [tailWidthPx] wide centred at [centerXFrac].
     * [rings] = false paints the colour bands without black rings. [seed] varies the noise.
     */
    fun crop(
        tailTopFrac: Float,
        waterlineFrac: Float = 0.68f,
        centerXFrac: Float = 0.5f,
        width: Int = 120,
        height: Int = 200,
        tailWidthPx: Int = 10,
        rings: Boolean = true,
        seed: Int = 0
    ): Bitmap {
        val px = water(width, height, seed)
        paintTail(px, width, (centerXFrac * width).toInt(), (tailTopFrac * height).toInt(),
            (waterlineFrac * height).toInt(), tailWidthPx, bandPx = 8, ringPx = if (rings) 2 else 0)
        return toBitmap(px, width, height)
    }

    /**
     * A wide search frame (default 400×260). With [tailCenterXFrac] = null it is water only;
     * otherwise a tail [tailWidthPx] wide from [tailTopFrac] down to [waterlineFrac].
     */
    fun wideFrame(
        tailCenterXFrac: Float? = 0.62f,
        tailTopFrac: Float = 0.35f,
        waterlineFrac: Float = 0.6f,
        width: Int = 400,
        height: Int = 260,
        tailWidthPx: Int = 6,
        seed: Int = 0
    ): Bitmap {
        val px = water(width, height, seed)
        if (tailCenterXFrac != null) {
            paintTail(px, width, (tailCenterXFrac * width).toInt(), (tailTopFrac * height).toInt(),
                (waterlineFrac * height).toInt(), tailWidthPx, bandPx = 6, ringPx = 2)
        }
        return toBitmap(px, width, height)
    }

    /** Greenish-blue water, a little brighter towards the bottom, with ±4 noise per channel. */
    fun water(width: Int, height: Int, seed: Int = 0): IntArray {
        val rnd = Random(seed)
        return IntArray(width * height) { i ->
            val lift = (i / width) * 12 / height
            val n = rnd.nextInt(-4, 5)
            argb(58 + lift + n, 98 + lift + rnd.nextInt(-4, 5), 108 + lift + rnd.nextInt(-4, 5))
        }
    }

    /** Paints tail rows from [topPx] to [waterlinePx] (exclusive): colour bands, then rings. */
    fun paintTail(px: IntArray, width: Int, centerX: Int, topPx: Int, waterlinePx: Int, tailWidthPx: Int, bandPx: Int, ringPx: Int) {
        val period = bandPx + ringPx
        for (y in topPx.coerceAtLeast(0) until waterlinePx.coerceAtMost(px.size / width)) {
            val k = y - topPx
            val colour = when {
                k % period >= bandPx -> BLACK
                (k / period) % 2 == 0 -> RED
                else -> YELLOW_GREEN
            }
            for (x in centerX - tailWidthPx / 2 until centerX - tailWidthPx / 2 + tailWidthPx) {
                if (x in 0 until width) px[y * width + x] = colour
            }
        }
    }

    fun toBitmap(px: IntArray, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, width, 0, 0, width, height) }

    private fun argb(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
}
