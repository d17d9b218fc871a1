/*
 * A Picasso Transformation that insets the bitmap by margin on every side and rounds only its top
 * corners. It first paints a rounded rectangle through a shader over the source. It then paints a
 * square-cornered rectangle over the lower part. cornerType is only used in the cache key.
 */
package com.app.po19

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

class RoundHandler(private val radius: Int, private val margin: Int, private val cornerType: CornerType) : Transformation {

    enum class CornerType { TOP }

    override fun transform(source: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val right = (source.width - margin).toFloat()
        val bottom = (source.height - margin).toFloat()
        val canvas = Canvas(out)
        // Rounds all corners, then squares the bottom ones again
        canvas.drawRoundRect(RectF(margin.toFloat(), margin.toFloat(), right, bottom), radius.toFloat(), radius.toFloat(), paint)
        // The rectangle starts radius below the top edge, which covers the two bottom arcs. For
        // example, with margin 0 and radius 16 on a 100×100 bitmap, everything from y=16 down
        // stays square.
        canvas.drawRect(RectF(margin.toFloat(), (margin + radius).toFloat(), right, bottom), paint)
        // Picasso expects a transformation that returns a new bitmap to recycle its input.
        source.recycle()
        return out
    }

    /**
     * Every parameter is in the key, so Picasso caches different radii or margins separately.
     */
    override fun key() = "round($radius, $margin, $cornerType)"
}
