/*
 * Hosts a WebView that loads a site address read from ConfigPro, with a draggable EasyFloat button
 * that opens a CreateUserPopWin menu for moving around in that WebView. A tap on the floating
 * button posts a message to the main-looper handler. The handler positions and shows the popup and
 * hides the float, and dismissing the popup shows the float again. Page JavaScript reaches native
 * code through two bridges, one of which drives Google Sign-In and passes the ID token back
 * through evaluateJavascript. onActivityResult is the shared exit for both the sign-in flow and
 * the image picker that file inputs start, and it clears whichever pending upload callback it
 * answers.
 */
package com.velrania.wg87

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.example.activity.BaseActivity
import com.velrania.wg87.utils.ConfigPro
import com.velrania.wg87.widget.CreateUserPopWin
import com.velrania.wg87.widget.JsBridge
import com.velrania.wg87.widget.MyCustomView

import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask

/**
 * Implements View.OnClickListener, but onClick only logs; the menu buttons are handled by
 * onPopClickListener instead.
 */
class MainActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val Trace = "Trace"
        private const val TAG_1 = "TAG_1"
        private const val TAG_2 = "TAG_2"
    }

    /**
     * Created on the first showPopWin call and reused afterwards, so its dismiss listener is
     * registered only once.
     */
    private var _createUserPopWin: CreateUserPopWin? = null
    private lateinit var _webView: WebView
    /**
     * Pending callback from the openFileChooser overloads; it stays set until onActivityResult
     * answers it with a single Uri or null.
     */
    var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending callback from onShowFileChooser; it is answered with an array of one Uri or null,
     * and it is checked before uploadMessage when a pick succeeds.
     */
    var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Stays empty unless ConfigPro returns a non-blank value, and it may lack a scheme, which
     * initWebView handles when it first loads the page.
     */
    private var _url = ""
    /**
     * Request code that onActivityResult matches to send picker results to the upload callbacks.
     */
    private val PICK_REQUEST = 10001
    /**
     * Checked first in onActivityResult, which returns after handling sign-in so the picker
     * callbacks are left untouched.
     */
    private val RC_SIGN_IN = 9001 // 可以是任意整数

    @SuppressLint("HandlerLeak")
    val myhandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            //在此处注册通知，其他线程都可以发送消息
            super.handleMessage(msg)
            Log.d(Trace, "adddddddddd22222")
            when(msg.what){
                1 -> {
                    Log.d(Trace, "successs")
                    // The cast requires the sender to put a View in obj, as the float's click
                    // listener does.
                    showPopWin(msg.obj as View)
                }
                2 -> {
                    //返回调用失败信息
                    Log.d(Trace, "faile")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // The cast throws if ConfigPro returns null or anything other than a String.
        var url = ConfigPro.get(applicationContext, ConfigPro.get_url()) as String
        if (url.isNotBlank())
            _url = url
        Log.d(Trace, "RequestUrl:" + url)

        // The WebView must be initialised before the float exists, because the popup actions
        // reached from the float use the lateinit _webView.
        initWebView()

        showActivityFloat(TAG_1)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Both branches only schedule a log after 2000 ms on a new Timer; the task cancels its own
        // Timer so the timer thread ends after one run.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        /* 需要执行的代码 */
                        Log.d(Trace, "hhhhh")
                        timer.cancel()
                    }
                }, 2000)
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                Log.d(Trace, "竖屏1")

                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        /* 需要执行的代码 */
                        Log.d(Trace, "vvvvv")
                        timer.cancel()
                    }
                }, 2000)
            }
        }
    }

    override fun onClick(v: View?) {
        Log.d(Trace, "test")
    }

    /**
     * Placement example: on a 1080 px wide screen, a 100x50 float at x=900, y=600 is past 540, so
     * the popup goes to x=900-400=500, y=550; at x=0 it goes to x=0+100+20=120, y=550. The float
     * stays hidden while the popup is open.
     */
    fun showPopWin(floatView: View) {
        if (_createUserPopWin == null) {
            _createUserPopWin = CreateUserPopWin(this@MainActivity, onPopClickListener)

            _createUserPopWin!!.setOnDismissListener(PopupWindow.OnDismissListener {
                showFloat()
            })
        }
        val height: Int = floatView.getContext().getResources().getDisplayMetrics().heightPixels
        val width: Int = floatView.getContext().getResources().getDisplayMetrics().widthPixels

        val location = IntArray(2)
        floatView.getLocationOnScreen(location)
        var ux = location[0]
        var uy = location[1]
        // Zero specs mean UNSPECIFIED, so measuredWidth and measuredHeight report the view's
        // wanted size even before it has been laid out.
        floatView.measure(0, 0)
        var popupHeight = floatView.measuredHeight
        var popupWidth = floatView.measuredWidth

        if (ux > width / 2) {
            location[0] = ux - popupWidth*4
            location[1] = uy - popupHeight

        } else {
            location[0] = ux + popupWidth + 20
            location[1] = uy - popupHeight
        }

        _createUserPopWin!!.show(_webView.getRootView(),location[0], location[1])
        EasyFloat.hide(TAG_1)
    }

    private fun showFloat(){
        EasyFloat.show(TAG_1)
    }
    /**
     * Handles taps inside CreateUserPopWin by view id; home loads _url exactly as stored, clear
     * drops the cache including disk files and then reloads, and back steps through the WebView
     * history.
     */
    private val onPopClickListener = View.OnClickListener { v ->
        when (v?.id) {
            R.id.home -> _webView.loadUrl(_url)

            R.id.refresh -> _webView.reload()

            R.id.clear -> {
                _webView.clearCache(true)
                _webView.reload()
            }

            R.id.back -> _webView.goBack()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        _webView = findViewById<WebView>(R.id.webView)
        _webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) {
                    return false
                }
                // 只在本站内打开 http(s) 链接，外站交给浏览器（下面的 else）
                if ((url.startsWith("http://") || url.startsWith("https://")) &&
                    Uri.parse(url).host.equals(Uri.parse("https://" + _url.substringAfter("://")).host, ignoreCase = true)) {
                    _webView.loadUrl(url)
                    return true
                } else if (url.startsWith("intent://")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        val resolves = packageManager.queryIntentActivities(intent, 0)
                        if (resolves.size > 0) {
                            startActivityIfNeeded(intent, -1)
                        }
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                        Log.d("resolves", "none LINE")
                    }
                } else {
                    // Any other scheme, or an http(s) link to a different host, goes to the system
                    // as ACTION_VIEW in a new task; errors such as a missing handler are printed
                    // and swallowed.
                    try {
                        //处理外站 http(s) 及非 http | intent 打头的链接
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // True for every non-null URL, so the WebView never navigates by itself; same-host
                // pages load only through the explicit loadUrl above.
                return true
            }
        })

        // Every chooser entry point leads to openImageChooserActivity; which of the two pending
        // callbacks is set depends on the entry point the WebView calls.
        _webView.setWebChromeClient(object : WebChromeClient() {

            // These openFileChooser overloads carry no override modifier; each stores the
            // single-Uri callback and opens the picker.
            @SuppressLint("WrongConstant")
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                uploadMessage = uploadMsg
                openImageChooserActivity()
            }


            @SuppressLint("WrongConstant")
            fun openFileChooser(
                uploadMsg: ValueCallback<*>?,
                acceptType: String?
            ) {
                uploadMessage = uploadMsg as ValueCallback<Uri>?
                openImageChooserActivity()
            }


            @Suppress("VIRTUAL_MEMBER_HIDDEN") // 覆盖系统隐藏的 openFileChooser
            @SuppressLint("WrongConstant")
            fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String?,
                capture: String?
            ) {
                uploadMessage = uploadMsg
                openImageChooserActivity()
            }


            // Returning true promises the WebView an answer, and onActivityResult answers on every
            // result path for non-sign-in requests, with null when nothing is picked.
            @SuppressLint("WrongConstant")
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams,
            ): Boolean {
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                return true
            }


            // Picks only from external image media; the result returns to onActivityResult under
            // PICK_REQUEST.
            private fun openImageChooserActivity() {
                val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(i, PICK_REQUEST)
            }

        })
        _webView.settings.javaScriptEnabled = true
        _webView.settings.domStorageEnabled = true
        // "Android" exposes JsBridge and "AndroidAuthSignIn" exposes thirdAuthLoginJB; page
        // scripts can call only their @JavascriptInterface methods.
        _webView.addJavascriptInterface(JsBridge(this, _webView), "Android")
        _webView.addJavascriptInterface(this.thirdAuthLoginJB(), "AndroidAuthSignIn")
        // 支持访问文件
        _webView.getSettings().setAllowFileAccess(true)

        _webView.getSettings().setSupportZoom(false) ////支持缩放，默认为true。是下面那个的前提。
        _webView.getSettings().setBuiltInZoomControls(true) //设置内置的缩放控件。若为false，则该WebView不可缩放
        _webView.getSettings().setUseWideViewPort(true) //// 扩大比例的缩放
        _webView.getSettings().setLoadWithOverviewMode(true) //自适应屏幕
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true) //支持js打开新窗口
        _webView.getSettings().setLoadsImagesAutomatically(true)
        // Requests from this WebView carry an app/H5 marker after the default agent string.
        val ua = _webView.getSettings().userAgentString
            _webView.getSettings().userAgentString = "$ua app/H5"

        if (!_url.startsWith("http://") && !_url.startsWith("https://")){
            _webView.loadUrl("https://" + _url)
        } else {
            _webView.loadUrl(_url)
        }

    }

    @SuppressLint("WrongConstant")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 打印 requestCode，资源类型及资源 Uri
        Log.d("requestCode", requestCode.toString())
        // Sign-in results are handled whatever the resultCode. getResult throws ApiException on
        // failure or cancel, and the error is logged; only a non-null ID token is passed to the
        // page.
        if (requestCode == RC_SIGN_IN) {
            // Google Sign-In 的结果处理
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign-In 成功，获取账户信息
                val account: GoogleSignInAccount? =
                    task.getResult(ApiException::class.java)
                if (account != null) {
                    val idToken = account.idToken
                    if (idToken != null) {
                        Log.d("GoogleSignIn-idToken", idToken)
                        sendTokenToWebView(idToken)
                    }
                }
            } catch (e: ApiException) {
                // Google Sign-In 失败，处理错误
                Log.w("GoogleSignIn", "登录失败: " + e.statusCode)
            }
            return
        }
        // A non-OK result for any request, or an OK result that isn't PICK_REQUEST, answers the
        // pending callback with null so the page's file input is released.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_REQUEST) {
                // No file input is waiting, so there is nothing to answer.
                if (uploadMessage == null && uploadMessageAboveL == null) {
                    return
                }
                Log.d("requestCode-2", data?.getData().toString())
                //如果将 data 设置成 Uri.fromFile(mFile)，则 data.getData() 为 null。
                val result =
                    if (data == null || resultCode != Activity.RESULT_OK) null else data.data
                // The array callback takes precedence; each callback is set to null after its
                // answer so it is never answered twice.
                if (uploadMessageAboveL != null) {
                    if (result == null) {
                        uploadMessageAboveL!!.onReceiveValue(null)
                    } else {
                        uploadMessageAboveL!!.onReceiveValue(arrayOf(result))
                    }
                    uploadMessageAboveL = null
                } else if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(result)
                    uploadMessage = null
                }
            } else {
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                } else if (uploadMessageAboveL != null) {
                    uploadMessageAboveL!!.onReceiveValue(null)
                    uploadMessageAboveL = null
                }
            }
        } else {
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL!!.onReceiveValue(null)
                uploadMessageAboveL = null
            }
        }
    }

    // 将 ID Token 传递到 WebView
    private fun sendTokenToWebView(idToken: String) {
        // 将 Token 通过 JavaScript 传递给 WebView
        val script = "window.onNativeGoogleSignIn('$idToken')"
        // The token is placed inside single quotes in the script, and the page must define
        // window.onNativeGoogleSignIn to receive it.
        _webView.evaluateJavascript(script, null)
    }

    /**
     * Dismissing any float with this tag first keeps repeated calls from stacking floats; the
     * float's text view posts what 1 with itself to myhandler, and the lifecycle callbacks only
     * log through toast.
     */
    private fun showActivityFloat(tag: String) {
        EasyFloat.dismiss(tag)

        EasyFloat.with(this@MainActivity)
            .setSidePattern(SidePattern.RIGHT)
            .setImmersionStatusBar(true)
            .setGravity(Gravity.CENTER_VERTICAL, 5,0)
            .setLayoutChangedGravity(Gravity.CENTER_VERTICAL)
            .setSidePattern(SidePattern.RESULT_HORIZONTAL)
            // 自定义挂件
            .setLayout(MyCustomView(this@MainActivity)){
                val tv = it.findViewById<TextView>(R.id.textView)
                tv.setOnClickListener {
                    val message: Message = Message()
                    message.what = 1
                    message.obj = it
                    // Posting instead of calling showPopWin directly sends the work through the
                    // handler on the main looper.
                    myhandler.sendMessage(message) //调用的方法
                }
            }
            .setTag(tag)
            .registerCallback {
                createResult { isCreated, msg, view ->
                    toast("isCreated: $isCreated")
                }
                show {
                    toast("show")
                }
                hide {
                    toast("hide")
                }
                dismiss {
                    toast("dismiss111")
                }
                touchEvent { view, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val tv = view.findViewById<TextView>(R.id.textView)
                        tv.setBackgroundResource(R.drawable.corners_touch)
                    }
                }
                // The drawable is mutated before alpha 120 of 255 is applied, so the change
                // doesn't spread to other users of the same drawable resource.
                drag { view, motionEvent ->
                    val tv = view.findViewById<TextView>(R.id.textView)
                    tv.setBackgroundResource(R.drawable.corners_drag)
                    val background = tv.background.mutate()
                    background.alpha = 120
                }
                // The background follows the final x: a float released at x=1000 gets
                // corners_drag_end_left, one at x=0 gets corners_drag_end_right.
                dragEnd {
                    val tv = it.findViewById<TextView>(R.id.textView)
                    val location = IntArray(2)
                    tv.getLocationOnScreen(location)
                    tv.setBackgroundResource(
                        if (location[0] > 10) R.drawable.corners_drag_end_left else R.drawable.corners_drag_end_right
                    )
                }
            }
            .show()
    }

    /**
     * Replaces the TAG_1 float with an operating panel under the given tag, centred with a 200 y
     * offset; its refresh, back and home buttons act on _webView.
     */
    private fun showActivity2(tag: String) {
        EasyFloat.dismiss(TAG_1)

        EasyFloat.with(this@MainActivity)
            .setTag(tag)
            .setGravity(Gravity.CENTER, 0, 200)
            .setLayoutChangedGravity(Gravity.CENTER)
            .setLayout(R.layout.activity_operating_floor) {
                val ivRefresh = it.findViewById<ImageView>(R.id.refresh)
                ivRefresh.setOnClickListener {
                    _webView.reload()
                }
                val ivBack = it.findViewById<ImageView>(R.id.back)
                ivBack.setOnClickListener {
                    Log.d(Trace, "click back")
                    _webView.goBack()
                }
                val ivClear = it.findViewById<ImageView>(R.id.clear)
                ivClear.setOnClickListener {  }
                val ivhome = it.findViewById<ImageView>(R.id.home)
                ivhome.setOnClickListener {
                    _webView.loadUrl(_url)
                }
            }
            .show()
    }

    // 仅打印日志
    fun toast(string: String = "onClick") {
        Log.d(Trace, string)
    }

    /**
     * Reads the launching Intent's data URI and shows its query parameter names plus the channel
     * and fbclid values in a long Toast; it does nothing when the Intent has no data.
     */
    private fun fnGetH5params() {
        // 获取 URL
        val dataUrl = intent.data

        // 判断Uri是否为null
        if (dataUrl != null) {
            // 获取路径
            val path = dataUrl.path

            // 解析查询参数
            val queryParams = dataUrl.getQueryParameterNames()
            val param1 = dataUrl.getQueryParameter("channel")
            val param2 = dataUrl.getQueryParameter("fbclid")

            // 处理参数
            Toast.makeText(
                this,
                "QueryParameters: " + queryParams.toString() + ", Param1: " + param1 + ", Param2: " + param2,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Exposed to page JavaScript as AndroidAuthSignIn; initialGoogleSignIn must run first, because
     * googleSignInClient is lateinit and the other two methods throw
     * UninitializedPropertyAccessException without it.
     */
    inner class thirdAuthLoginJB {
        private lateinit var googleSignInClient: GoogleSignInClient
        @JavascriptInterface
        fun initialGoogleSignIn(client_id: String) {
            // 配置 Google Sign-In
            val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestIdToken(client_id)  // 请求ID令牌
                .requestEmail()
                .build()

            // 初始化 GoogleSignInClient
            googleSignInClient = GoogleSignIn.getClient(applicationContext, gso)
            // Signing out right after the client is built clears any cached account, so the next
            // startGoogleSignIn shows the account choice instead of reusing an earlier sign-in.
            googleSignInClient.signOut()
            val clientID = gso.serverClientId
            Log.d("GoogleSignIn-ClientID", "Client ID: $clientID")
        }

        @JavascriptInterface
        fun startGoogleSignIn() {
            val signInIntent = googleSignInClient.getSignInIntent()
            // The result comes back to the activity's onActivityResult under RC_SIGN_IN, where the
            // ID token is passed on through sendTokenToWebView.
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
        @JavascriptInterface
        fun startGoogleSignOut() {
            googleSignInClient.signOut()
            Log.d("GoogleSignIn-signOut", " 退出")
        }
    }

}
