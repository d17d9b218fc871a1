/*
 * Forwards gestures that begin on the header's padding space to another view, shifting their
 * coordinates into that view. SpanLookup makes the first position span three grid columns.
 */
package com.app.po19

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Hands touches on the header's empty space to the view beneath the list
class TouchRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * This must be set before a gesture lands on the padding, or the forwarding path throws.
     */
    private lateinit var touchView: View

    private var forward = false

    fun setTouchView(view: View) {
        touchView = view
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The target is chosen only on ACTION_DOWN, so the rest of the gesture goes to the same
        // view.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) forward = onPadding(ev)
        if (!forward) return super.dispatchTouchEvent(ev)
        // A copy is moved so the caller's event is left unchanged, and the copy is recycled
        // afterwards.
        val event = MotionEvent.obtain(ev)
        event.offsetLocation(left - touchView.left - touchView.translationX, top - touchView.top - touchView.translationY)
        return touchView.dispatchTouchEvent(event).also { event.recycle() }
    }

    private fun onPadding(ev: MotionEvent): Boolean {
        val header = findChildViewUnder(ev.x, ev.y) ?: return false
        val space = header.findViewById<View>(R.id.space_padding) ?: return false
        // The touch's y relative to the header is compared with the bottom of the space view
        // inside it.
        return ev.y - header.y < space.bottom
    }
}

class SpanLookup : GridLayoutManager.SpanSizeLookup() {
    /**
     * Position 0, the header, spans 3 columns; all other items take one.
     */
    override fun getSpanSize(position: Int) = if (position == 0) 3 else 1
}
