package com.velrania.wg87.widget

import android.app.Activity
import android.webkit.WebView

// 网页中的 Android 对象
class JsBridge(private val activity: Activity, private val webView: WebView)
