/*
 * The cover flow keeps a fractional offset measured in item positions. Horizontal scrolling
 * converts pixels into offset using interval, which is the centre item's width times
 * intervalRatio. fill then rebuilds every child around the rounded offset and scales each by its
 * distance from the centre. When loop is set, positions outside 0 until itemCount wrap with
 * floorMod. Otherwise the offset is clamped to the ends.
 */
package com.app.po19.pager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

// A horizontal cover flow: the centred item full size on top, its neighbours smaller beneath it
class RecyclerCoverFlow(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val flow = CoverFlowLayoutManager()

    init {
        layoutManager = flow
        // The snap helper settles the flow on the child nearest the centre after a fling.
        LinearSnapHelper().attachToRecyclerView(this)
    }

    fun setLoop() {
        // No layout is requested here, so looping takes effect on the next fill.
        flow.loop = true
    }

    fun setIntervalRatio(ratio: Float) {
        flow.intervalRatio = ratio
        requestLayout()
    }

    class CoverFlowLayoutManager : RecyclerView.LayoutManager() {

        var loop = false

        var intervalRatio = 0.5f

        // Item position at the centre; beyond the ends when looping
        private var offset = 0f

        /**
         * interval stays 0 until the first fill has measured an item, and until then scrolling
         * consumes nothing.
         */
        private var interval = 0f

        override fun generateDefaultLayoutParams() =
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        override fun canScrollHorizontally() = true

        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) = fill(recycler)

        override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
            if (itemCount == 0 || interval == 0f) return 0
            val old = offset
            // Pixels become positions: with interval 200, a dx of 50 moves the offset by 0.25.
            offset += dx / interval
            fill(recycler)
            // Only the distance actually moved is reported. When not looping, scrolling left at
            // offset 0 is clamped and returns 0, so RecyclerView sees the edge.
            return ((offset - old) * interval).roundToInt()
        }

        override fun scrollToPosition(position: Int) {
            val centre = offset.roundToInt()
            // The current lap is kept. For example, with centre 12 and 5 items, the lap starts at
            // 10, so position 1 becomes offset 11.
            offset = (centre - Math.floorMod(centre, maxOf(itemCount, 1)) + position).toFloat()
            requestLayout()
        }

        private fun fill(recycler: RecyclerView.Recycler) {
            // Every fill detaches all children and lays them out again from scratch.
            detachAndScrapAttachedViews(recycler)
            val count = itemCount
            if (count > 0) {
                if (!loop) offset = offset.coerceIn(0f, count - 1f)
                val centre = offset.roundToInt()
                val main = recycler.getViewForPosition(Math.floorMod(centre, count))
                measureChildWithMargins(main, 0, 0)
                val w = getDecoratedMeasuredWidth(main)
                interval = w * intervalRatio
                // There are enough neighbours on each side to cover half the width plus half an
                // item. For example, a width of 1080 with w 400 and interval 200 gives ceil(3.7) =
                // 4. When looping, the cap of (count-1)/2 keeps any position from appearing twice.
                val side = minOf(ceil((width + w) / 2f / interval).toInt(), if (loop) (count - 1) / 2 else count)
                // Farthest first, so nearer items are drawn over them
                for (d in side downTo 1) for (k in intArrayOf(centre - d, centre + d)) {
                    // Without looping, neighbours beyond either end are skipped.
                    if (loop || k in 0 until count) place(recycler.getViewForPosition(Math.floorMod(k, count)), k, w)
                }
                place(main, centre, w)
            }
            // Scrapped views that were not reused are recycled. The list is copied first because
            // recycleView changes it.
            recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
        }

        private fun place(view: View, k: Int, w: Int) {
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val distance = (k - offset) * interval
            // The item's centre is placed at the view's centre plus its distance.
            val left = (width / 2f + distance - w / 2f).roundToInt()
            layoutDecoratedWithMargins(view, left, paddingTop, left + w, paddingTop + getDecoratedMeasuredHeight(view))
            // Scale is 1 at the centre, 0.8 one interval away and never below 0.6 from two
            // intervals on.
            val scale = 1f - 0.2f * minOf(abs(distance) / interval, 2f)
            view.scaleX = scale
            view.scaleY = scale
        }
    }
}
