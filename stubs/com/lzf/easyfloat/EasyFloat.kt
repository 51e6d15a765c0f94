// Stand-in for the EasyFloat library: floats over an activity's own window, kept by tag.
package com.lzf.easyfloat

import android.app.Activity
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lzf.easyfloat.enums.SidePattern

object EasyFloat {
    private val floats = HashMap<String?, Float>()

    fun with(activity: Activity) = Builder(activity)

    fun show(tag: String?) {
        floats[tag]?.run { container.visibility = View.VISIBLE; callbacks.onShow?.invoke(view) }
    }

    fun hide(tag: String?) {
        floats[tag]?.run { container.visibility = View.GONE; callbacks.onHide?.invoke(view) }
    }

    fun dismiss(tag: String?) {
        floats.remove(tag)?.run {
            (container.parent as? ViewGroup)?.removeView(container)
            callbacks.onDismiss?.invoke(view)
        }
    }

    class Callbacks {
        internal var onCreateResult: ((Boolean, String?, View?) -> Unit)? = null
        internal var onShow: ((View) -> Unit)? = null
        internal var onHide: ((View) -> Unit)? = null
        internal var onDismiss: ((View) -> Unit)? = null
        internal var onTouchEvent: ((View, MotionEvent) -> Unit)? = null
        internal var onDrag: ((View, MotionEvent) -> Unit)? = null
        internal var onDragEnd: ((View) -> Unit)? = null

        fun createResult(action: (Boolean, String?, View?) -> Unit) { onCreateResult = action }
        fun show(action: (View) -> Unit) { onShow = action }
        fun hide(action: (View) -> Unit) { onHide = action }
        fun dismiss(action: (View) -> Unit) { onDismiss = action }
        fun touchEvent(action: (View, MotionEvent) -> Unit) { onTouchEvent = action }
        fun drag(action: (View, MotionEvent) -> Unit) { onDrag = action }
        fun dragEnd(action: (View) -> Unit) { onDragEnd = action }
    }

    private class Float(val view: View, val container: View, val callbacks: Callbacks)

    class Builder(private val activity: Activity) {
        private var sidePattern = SidePattern.RESULT_HORIZONTAL
        private var gravity = Gravity.NO_GRAVITY
        private var offsetX = 0
        private var offsetY = 0
        private var view: View? = null
        private var onLayout: ((View) -> Unit)? = null
        private var tag: String? = null
        private val callbacks = Callbacks()

        fun setSidePattern(sidePattern: SidePattern) = apply { this.sidePattern = sidePattern }

        // The float lies in the activity's decor view, which already reaches under the status bar.
        fun setImmersionStatusBar(immersion: Boolean) = this

        fun setGravity(gravity: Int, offsetX: Int, offsetY: Int) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        // The decor view keeps the float at its gravity when the layout changes.
        fun setLayoutChangedGravity(gravity: Int) = this

        fun setLayout(view: View, onLayout: (View) -> Unit) = apply {
            this.view = view
            this.onLayout = onLayout
        }

        fun setLayout(layoutId: Int, onLayout: (View) -> Unit) =
            setLayout(activity.layoutInflater.inflate(layoutId, null), onLayout)

        fun setTag(tag: String?) = apply { this.tag = tag }

        fun registerCallback(register: Callbacks.() -> Unit) = apply { callbacks.register() }

        fun show() {
            val view = view ?: return
            val container = FloatContainer(view)
            // With no horizontal gravity the float starts at the right edge.
            val horizontal = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (horizontal == 0) gravity or Gravity.END else gravity
            )
            params.setMargins(offsetX, offsetY, offsetX, 0)
            (activity.window.decorView as ViewGroup).addView(container, params)
            floats[tag] = Float(view, container, callbacks)
            onLayout?.invoke(view)
            callbacks.onCreateResult?.invoke(true, null, view)
            callbacks.onShow?.invoke(view)
        }

        private inner class FloatContainer(private val view: View) : FrameLayout(activity) {
            private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
            private var downX = 0f
            private var downY = 0f
            private var startX = 0f
            private var startY = 0f
            private var dragging = false

            init {
                addView(view)
            }

            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                callbacks.onTouchEvent?.invoke(view, event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX
                        downY = event.rawY
                        startX = x
                        startY = y
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - downX
                        val dy = event.rawY - downY
                        if (!dragging && Math.hypot(dx.toDouble(), dy.toDouble()) > touchSlop) {
                            dragging = true
                            val cancel = MotionEvent.obtain(event)
                            cancel.action = MotionEvent.ACTION_CANCEL
                            super.dispatchTouchEvent(cancel)
                            cancel.recycle()
                        }
                        if (dragging) {
                            x = startX + dx
                            y = startY + dy
                            callbacks.onDrag?.invoke(view, event)
                            return true
                        }
                    }
                    MotionEvent.ACTION_UP -> if (dragging) {
                        val parentWidth = (parent as View).width
                        val toRight = sidePattern == SidePattern.RIGHT || x + width / 2 > parentWidth / 2
                        // Snaps in one step, while the real EasyFloat animates the float to the
                        // side.
                        x = if (toRight) (parentWidth - width).toFloat() else 0f
                        callbacks.onDragEnd?.invoke(view)
                        return true
                    }
                }
                return super.dispatchTouchEvent(event)
            }
        }
    }
}
