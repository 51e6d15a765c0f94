/*
 * A FrameLayout that inflates float_view into itself when constructed, so its children can be
 * found right away.
 */
package com.velrania.wg87.widget

import android.content.Context
import android.widget.FrameLayout
import com.velrania.wg87.R

// 悬浮按钮的视图，内含 R.id.textView
class MyCustomView(context: Context) : FrameLayout(context) {
    init {
        inflate(context, R.layout.float_view, this)
    }
}
