/*
 * A focusable popup menu inflated from one layout. Its four image buttons all report to the single
 * listener passed in, and show places the popup at absolute coordinates in the parent's window.
 */
package com.velrania.wg87.widget

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import com.velrania.wg87.R

// 悬浮菜单：首页、刷新、清除缓存、返回
class CreateUserPopWin(activity: Activity, listener: View.OnClickListener) : PopupWindow(
    activity.layoutInflater.inflate(R.layout.activity_operating_floor, null),
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    true
) {
    init {
        // All four buttons share one listener, so that listener has to tell them apart by view id.
        for (id in intArrayOf(R.id.home, R.id.refresh, R.id.clear, R.id.back)) {
            contentView.findViewById<ImageView>(id).setOnClickListener(listener)
        }
    }

    fun show(parent: View, x: Int, y: Int) {
        showAtLocation(parent, Gravity.NO_GRAVITY, x, y)
    }
}
