/*
 * Reads the screenshot drawable ids from a resource array. ScreenAdapter shows them either full
 * screen or as 9:16 tiles and passes the tapped position to onClick. toBlur shrinks the first
 * screenshot to one eighth of its size. It then blurs the image with two box-blur passes, each of
 * which writes its result transposed.
 */
package com.app.po19

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

internal fun Context.screens(): IntArray {
    val array = resources.obtainTypedArray(R.array.screens)
    // An entry that is not a resource becomes 0. The typed array is recycled once the ids are
    // copied.
    return IntArray(array.length()) { array.getResourceId(it, 0) }.also { array.recycle() }
}

class ScreenAdapter(private val fullScreen: Boolean, private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<ScreenAdapter.ScreenTile>() {

    private var screens = IntArray(0)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The ids are loaded only when the adapter is attached, so the item count is 0 before
        // that.
        screens = recyclerView.context.screens()
    }

    override fun getItemCount() = screens.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenTile {
        val image = ImageView(parent.context)
        image.layoutParams = if (fullScreen) {
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            // Each tile is as wide as 9/16 of the list's measured height. For example, a height of
            // 320 gives 180. If the parent has not been measured yet, the width is 0.
            RecyclerView.LayoutParams(parent.measuredHeight * 9 / 16, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        image.scaleType = if (fullScreen) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        return ScreenTile(image)
    }

    override fun onBindViewHolder(holder: ScreenTile, position: Int) {
        holder.image.setImageResource(screens[position])
    }

    inner class ScreenTile(val image: ImageView) : RecyclerView.ViewHolder(image), View.OnClickListener {

        init {
            image.setOnClickListener(this)
        }

        /**
         * The adapter position is read at tap time, so it follows later inserts or moves.
         */
        override fun onClick(v: View) = onClick(adapterPosition)
    }
}

// Shows the first screenshot shrunk and box-blurred
fun toBlur(imageView: ImageView) {
    val source = BitmapFactory.decodeResource(imageView.resources, imageView.context.screens()[0])
    // Each side is at least one pixel, so images under 8 pixels still scale. For example,
    // 1080×1920 becomes 135×240.
    val w = maxOf(1, source.width / 8)
    val h = maxOf(1, source.height / 8)
    val small = Bitmap.createScaledBitmap(source, w, h, true)
    val pixels = IntArray(w * h)
    small.getPixels(pixels, 0, w, 0, 0, w, h)
    // The first pass turns w-wide rows into h-wide rows. The second call therefore swaps the
    // sizes, blurs the original columns and writes them back in the original layout.
    val blurred = blurRows(blurRows(pixels, w, h), h, w)
    imageView.setImageBitmap(Bitmap.createBitmap(blurred, w, h, Bitmap.Config.ARGB_8888))
}

// Blurs each row and writes it out as a column, so a second pass blurs the other way and turns it back
private fun blurRows(pixels: IntArray, w: Int, h: Int, r: Int = 4): IntArray {
    val out = IntArray(w * h)
    // Each output pixel averages n = 9 samples when r is 4.
    val n = 2 * r + 1
    for (y in 0 until h) for (x in 0 until w) {
        var red = 0
        var green = 0
        var blue = 0
        for (k in -r..r) {
            // Indices outside the row are clamped, so edge pixels are counted several times
            // instead of being mixed with black.
            val c = pixels[y * w + (x + k).coerceIn(0, w - 1)]
            red += Color.red(c)
            green += Color.green(c)
            blue += Color.blue(c)
        }
        // Color.rgb makes every output pixel opaque, whatever the source alpha was.
        out[x * h + y] = Color.rgb(red / n, green / n, blue / n)
    }
    return out
}
