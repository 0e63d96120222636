/*
 * Makes an enhanced copy of a small float crop for the magnifier. It resizes the crop to a bounded
 * size and estimates each row's water colour from the left and right edge strips. It then uses
 * FloatTailDatabase.classifyAndScorePixel to find a narrow band of float-coloured pixels in each
 * row and bridges single-row gaps in that band. A last pass sharpens every pixel, boosts red and
 * yellow-green inside the band, and darkens everything else. The work buffers are object-level
 * fields that grow on demand and are reused, which is why enhance is synchronized. The result is
 * always a new ARGB_8888 bitmap, except for recycled or tiny inputs, which are returned as they
 * are.
 */
package com.pelrerio.magnifier

import android.graphics.Bitmap
import com.pelrerio.tracker.FloatTailDatabase

/**
 * 悬浮窗放大画面局部美化：把画面规整到合适尺寸，做浮子红黄增强、背景轻微压暗与细节锐化。
 */
object FloatBeautyEnhancer {
    /**
     * These buffers only ever grow, and a call uses only the first w*h (or h) entries. The row
     * arrays hold each row's background colour, background luma, float centre and float flag.
     */
    private var workIn = IntArray(0)
    private var workOut = IntArray(0)
    private var rowBgR = IntArray(0)
    private var rowBgG = IntArray(0)
    private var rowBgB = IntArray(0)
    private var rowBgLuma = IntArray(0)
    private var rowFloatCenterX = IntArray(0)
    private var rowHasNarrowFloat = BooleanArray(0)

    @Synchronized
    fun enhance(src: Bitmap): Bitmap {
        if (src.isRecycled || src.width < 8 || src.height < 8) return src

        // 宽度规整到 160~260、高度到 180~340，给算法留足像素来提取更完整的红黄浮子形状
        val targetW = src.width.coerceIn(160, 260)
        // The scale is taken from the width alone and the height is clamped separately, so the
        // aspect ratio can change. For example, 100x120 gives scale 1.6 and 160x192, while 400x100
        // gives scale 0.65 and a height of 65, which is clamped and stretched to 180.
        val scale = targetW.toFloat() / src.width.toFloat()
        val targetH = (src.height * scale).toInt().coerceIn(180, 340)
        
        // Within 8% of 1 no resampling happens, so the height keeps its original value even
        // outside 180..340. For example, 200x100 stays 200x100.
        val scaled = if (kotlin.math.abs(scale - 1f) > 0.08f) {
            Bitmap.createScaledBitmap(src, targetW, targetH, true)
        } else {
            src
        }

        val w = scaled.width
        val h = scaled.height
        val n = w * h
        if (workIn.size < n) {
            workIn = IntArray(n)
            workOut = IntArray(n)
        }
        if (rowBgR.size < h) {
            rowBgR = IntArray(h)
            rowBgG = IntArray(h)
            rowBgB = IntArray(h)
            rowBgLuma = IntArray(h)
            rowFloatCenterX = IntArray(h)
            rowHasNarrowFloat = BooleanArray(h)
        }

        scaled.getPixels(workIn, 0, w, 0, 0, w, h)

        // 用左右边缘估算水背景，避免画面中部浮子/光斑影响判断
        val edgeSpan = (w * 0.16f).toInt().coerceAtLeast(4)
        val centerMinX = (w * 0.16f).toInt()
        val centerMaxX = (w * 0.84f).toInt()
        // At w=200 the widest accepted float run is 36 px, and the band half-width is 15 px.
        val maxNarrowSpanPx = (w * 0.18f).toInt().coerceAtLeast(10)
        val floatHalfBandPx = (w * 0.075f).toInt().coerceAtLeast(6)

        for (y in 0 until h) {
            val off = y * w
            var rSum = 0
            var gSum = 0
            var bSum = 0
            var cnt = 0
            
            for (x in 0 until edgeSpan step 2) {
                val p1 = workIn[off + x]
                val p2 = workIn[off + (w - 1 - x)]
                rSum += (p1 shr 16) and 0xff; gSum += (p1 shr 8) and 0xff; bSum += p1 and 0xff
                rSum += (p2 shr 16) and 0xff; gSum += (p2 shr 8) and 0xff; bSum += p2 and 0xff
                cnt += 2
            }
            val br = rSum / cnt.coerceAtLeast(1)
            val bg = gSum / cnt.coerceAtLeast(1)
            val bb = bSum / cnt.coerceAtLeast(1)
            // The luma weights 77, 150 and 29 add up to 256, so shr 8 divides by 256.
            val bLuma = (77 * br + 150 * bg + 29 * bb) shr 8
            rowBgR[y] = br; rowBgG[y] = bg; rowBgB[y] = bb; rowBgLuma[y] = bLuma

            var minFloatX = w; var maxFloatX = -1; var weightedX = 0; var weightSum = 0
            
            // 扫描画面中部，抓取浮子的红黄颜色，求出本行浮子的范围和加权中心
            for (x in centerMinX..centerMaxX step 2) {
                val p = workIn[off + x]
                val pr = (p shr 16) and 0xff; val pg = (p shr 8) and 0xff; val pb = p and 0xff
                val pMax = maxOf(pr, pg, pb); val pMin = minOf(pr, pg, pb); val pChroma = pMax - pMin
                
                // 没颜色就跳过（基础过滤）
                if (pChroma >= 26) {
                    val packed = FloatTailDatabase.classifyAndScorePixel(
                        p, br, bg, bb, bLuma, true
                    )
                    // The low byte of the packed result is the score and the next byte is the mark
                    // type. Black-ring pixels never count toward the float span.
                    val score = packed and 0xff
                    val markType = (packed shr 8) and 0xff
                    
                    if (score >= 2 && markType != FloatTailDatabase.MARK_BLACK_RING) {
                        if (x < minFloatX) minFloatX = x; if (x > maxFloatX) maxFloatX = x
                        weightedX += x * score; weightSum += score
                    }
                }
            }
            // The +2 accounts for the 2-px sampling step. For example, hits from x=90 to x=100
            // give a span of 12.
            val spanPx = if (maxFloatX >= minFloatX) maxFloatX - minFloatX + 2 else 0
            // A row is marked only when its coloured run is narrow and carries enough score. Wider
            // runs are rejected. The centre of w/2 is never read when the flag is false.
            if (weightSum >= 2 && spanPx in 1..maxNarrowSpanPx) {
                rowHasNarrowFloat[y] = true; rowFloatCenterX[y] = weightedX / weightSum
            } else {
                rowHasNarrowFloat[y] = false; rowFloatCenterX[y] = w / 2
            }
        }

        // 平滑插值：根据上下行特征，轻微弥补浮子大色块断开，而保持浮子包围盒不向其它地方扩散过太多
        for (y in 1 until h - 1) {
            // Only single-row gaps are filled, and only if the rows above and below have centres
            // within floatHalfBandPx of each other. The new centre is their average.
            if (!rowHasNarrowFloat[y] && 
                rowHasNarrowFloat[y - 1] && 
                rowHasNarrowFloat[y + 1] &&
                kotlin.math.abs(rowFloatCenterX[y - 1] - rowFloatCenterX[y + 1]) <= floatHalfBandPx
            ) {
                rowHasNarrowFloat[y] = true
                rowFloatCenterX[y] = (rowFloatCenterX[y - 1] + rowFloatCenterX[y + 1]) shr 1
            }
        }

        for (y in 0 until h) {
            val off = y * w
            val br = rowBgR[y]; val bg = rowBgG[y]; val bb = rowBgB[y]
            val bLuma = rowBgLuma[y]; val hasFloatOnRow = rowHasNarrowFloat[y]
            val floatCX = rowFloatCenterX[y]
            
            for (x in 0 until w) {
                val idx = off + x
                val px = workIn[idx]
                val origR = (px shr 16) and 0xff
                val origG = (px shr 8) and 0xff
                val origB = px and 0xff
                
                var r = origR; var g = origG; var b = origB
                
                // 拉普拉斯锐化，增强细节
                if (y in 1 until h - 1 && x in 1 until w - 1) {
                    val pL = workIn[idx - 1]; val pR = workIn[idx + 1]
                    val pU = workIn[idx - w]; val pD = workIn[idx + w]
                    val lapR = (4 * r) - (((pL shr 16) and 0xff) + ((pR shr 16) and 0xff) + ((pU shr 16) and 0xff) + ((pD shr 16) and 0xff))
                    val lapG = (4 * g) - (((pL shr 8) and 0xff) + ((pR shr 8) and 0xff) + ((pU shr 8) and 0xff) + ((pD shr 8) and 0xff))
                    val lapB = (4 * b) - ((pL and 0xff) + (pR and 0xff) + (pU and 0xff) + (pD and 0xff))
                    r = (r + (lapR * 2) / 7).coerceIn(0, 255)
                    g = (g + (lapG * 2) / 7).coerceIn(0, 255)
                    b = (b + (lapB * 2) / 7).coerceIn(0, 255)
                }
                
                // The band spans ±floatHalfBandPx around the row's float centre.
                val inNarrowFloatBand = hasFloatOnRow && kotlin.math.abs(x - floatCX) <= floatHalfBandPx
                val origMaxC = maxOf(origR, maxOf(origG, origB))
                val origMinC = minOf(origR, minOf(origG, origB))
                val origChroma = origMaxC - origMinC
                // Colour classification uses the original, unsharpened channels, while the boosts
                // below scale the sharpened ones.
                val origSat255 = (origChroma * 255) / origMaxC.coerceAtLeast(1)
                
                // 相对背景的红/绿差额，使得光暗度变化下也能稳定抽取本体红色和黄色
                val redDiff = origR - origG - (br - bg)
                val greenDiff = origG - origB - (bg - bb)
                // Red is tested first, so a pixel that passes both tests gets the red boost.
                val isFloatRed = inNarrowFloatBand && 
                    (origChroma >= 26 && origSat255 >= 55) && 
                    origR >= origG + 8 && 
                    origR - origB >= 22 &&
                    (redDiff >= 11 || origR - br >= 18)
                    
                val isFloatYellowGreen = inNarrowFloatBand &&
                    (origChroma >= 28 && origSat255 >= 64) &&
                    origG >= origR - 10 &&
                    origG - origB >= 26 &&
                    (greenDiff >= 14 || origG - bg >= 18)
                
                // 浮子颜色增强，非浮子的干扰色压暗
                if (isFloatRed) {
                    // 红色系：提亮红色、压低蓝色
                    r = (r * 1.24f + 18f).toInt().coerceIn(0, 255)
                    g = (g * 1.02f).toInt().coerceIn(0, 255)
                    b = (b * 0.68f).toInt().coerceIn(0, 255)
                } else if (isFloatYellowGreen) {
                    // 黄绿系：提亮红绿、压低蓝色
                    r = (r * 1.1f + 8f).toInt().coerceIn(0, 255)
                    g = (g * 1.22f + 16f).toInt().coerceIn(0, 255)
                    b = (b * 0.68f).toInt().coerceIn(0, 255)
                } else if (inNarrowFloatBand) {
                    // 浮子带内比背景暗且颜色淡的杂物压暗，使其不抢镜
                    val luma = (77 * origR + 150 * origG + 29 * origB) shr 8
                    // Pixels in the band that are more than 14 luma below the row's background and
                    // nearly grey are dimmed to 68%.
                    if (luma < bLuma - 14 && origChroma <= 36) {
                        r = (r * 0.68f).toInt().coerceIn(0, 255)
                        g = (g * 0.68f).toInt().coerceIn(0, 255)
                        b = (b * 0.68f).toInt().coerceIn(0, 255)
                    }
                } else {
                    // 浮子带外整体轻微压暗
                    val damp = if (bLuma > 185) 0.90f else 0.93f
                    r = (r * damp).toInt().coerceIn(0, 255)
                    g = (g * damp).toInt().coerceIn(0, 255)
                    b = (b * damp).toInt().coerceIn(0, 255)
                }
                
                // Alpha is forced to opaque, and any source alpha is dropped.
                workOut[idx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        val outBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        outBmp.setPixels(workOut, 0, w, 0, 0, w, h)
        return outBmp
    }
}
