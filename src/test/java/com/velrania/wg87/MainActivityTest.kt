/*
 * Robolectric tests that build and fully set up MainActivity, then use Robolectric shadows to read
 * its WebView, the activities it starts and its popups. They cover page loading, link routing,
 * picture picking, the draggable floating button and its menu, Google sign-in from the page, and
 * rotation. JUnit makes a new instance for each test, so the field initializers give every test a
 * fresh activity. Results are fed back with receiveResult, which reaches the activity's
 * onActivityResult with the request code it started with.
 */
package com.velrania.wg87

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start, resume and makes the activity visible, so the first page load
     * and the floating button already exist when a test begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * This shadow records the WebView's loads, reloads, back calls, cache clears, its clients and
     * its JavaScript interfaces.
     */
    private val web = shadowOf(webView)
    /**
     * The activity's shadow records every activity started from it; each nextStartedActivity call
     * removes one recorded start and gives null when none remain.
     */
    private val started = shadowOf(activity)
    private val textView = activity.findViewById<TextView>(R.id.textView)!!
    /**
     * The view two levels above the text view is the one that moves when dragged; touch() sends
     * events to it, and the drag test reads its x.
     */
    private val float = textView.parent.parent as View

    /**
     * createdFromResId names the drawable resource a background was inflated from, so a test can
     * tell which corner drawable the button shows.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    /**
     * obtain gives events whose raw coordinates equal x and y, and they go straight to the moving
     * view without hit testing.
     */
    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        float.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun opensTheConfiguredSite() {
        assertEquals("https://example.com", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" app/H5"))
        assertNotNull(web.getJavascriptInterface("Android"))
        assertNotNull(web.getJavascriptInterface("AndroidAuthSignIn"))
    }

    @Test
    fun followsLinks() {
        val client = web.webViewClient
        // A link on the same host loads inside the WebView; the return value is not checked here.
        client.shouldOverrideUrlLoading(webView, "https://example.com/next")
        assertEquals("https://example.com/next", web.lastLoadedUrl)
        // A link to another host is consumed: the WebView keeps its page, and an activity is
        // started with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"))
        assertEquals("https://example.com/next", web.lastLoadedUrl)
        assertEquals(Uri.parse("https://other.example/page"), started.nextStartedActivity.data)

        // Intent URLs that match no app, or whose extras cannot be parsed, are still consumed, and
        // neither one starts anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://nothing#Intent;scheme=none;end"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;Z.bad=1;end"))
        assertNull(started.nextStartedActivity)

        // Non-web schemes such as tel: go to another app as ACTION_VIEW in a new task.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        val call = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals(Uri.parse("tel:123"), call.data)
        assertTrue(call.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun uploadsAPictureOrNothing() {
        // One slot per round. Slot 1 starts null, so the null check below holds whether the
        // callback got null or was never called.
        val picked = arrayOfNulls<Array<Uri>?>(2)
        // Minimal chooser parameters that ask for one image; only the mode and accept types carry
        // meaning.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // Round 0 answers RESULT_OK with a content Uri. Round 1 answers RESULT_CANCELED with the
        // same data, and that Uri must not reach the page.
        for (i in 0..1) {
            assertTrue(web.webChromeClient.onShowFileChooser(webView, ValueCallback { picked[i] = it }, params))
            // The chooser is an ACTION_PICK on the external images store under request code 10001,
            // and the result must come back with that code.
            val pick = started.nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
            assertEquals(10001, pick.requestCode)
            val result = if (i == 0) Activity.RESULT_OK else Activity.RESULT_CANCELED
            started.receiveResult(pick.intent, result, Intent().setData(Uri.parse("content://media/1")))
        }
        assertArrayEquals(arrayOf(Uri.parse("content://media/1")), picked[0])
        assertNull(picked[1])
    }

    @Test
    fun floatingButtonIsDraggedToTheNearerSide() {
        val parentWidth = (float.parent as View).width
        assertTrue(textView.isShown)
        // The button starts at the right edge, within 10 px of the parent's width.
        assertTrue(float.x + float.width > parentWidth - 10)

        val startX = float.x
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        assertEquals(R.drawable.corners_touch, background(textView))
        // rawX moves by 20 - startX, so x = startX + (20 - startX) = 20. Because the button starts
        // near the right edge, that distance is far past touch slop, and the drag begins.
        touch(MotionEvent.ACTION_MOVE, 10f - startX + 20, 60f)
        assertEquals(20f, float.x, 0f)
        assertEquals(R.drawable.corners_drag, background(textView))
        assertEquals(120, textView.background.alpha)
        // Released at x = 20, the button's centre lies left of the parent's middle, so it snaps to
        // x = 0.
        touch(MotionEvent.ACTION_UP, 10f - startX + 20, 60f)
        assertEquals(0f, float.x, 0f)
        assertEquals(R.drawable.corners_drag_end_right, background(textView))

        // The drag goes from x = 0 to parentWidth - 30, which puts the centre past the middle, so
        // on release it snaps to parentWidth - width.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, parentWidth - 20f, 10f)
        touch(MotionEvent.ACTION_UP, parentWidth - 20f, 10f)
        assertEquals(parentWidth - float.width.toFloat(), float.x, 0f)
        assertEquals(R.drawable.corners_drag_end_left, background(textView))
    }

    @Test
    fun floatingMenuDrivesThePage() {
        // Clicking the button opens the menu. Idling the main looper runs any posted work before
        // the popup is looked up.
        textView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(activity.application).latestPopupWindow
        assertTrue(menu.isShowing)
        // The floating button is hidden while the menu is open and is shown again when the menu is
        // dismissed.
        assertFalse(float.isShown)

        // The page leaves home first, so the home button has to load it again.
        webView.loadUrl("https://example.com/other")
        menu.contentView.findViewById<View>(R.id.home)!!.performClick()
        assertEquals("https://example.com", web.lastLoadedUrl)
        menu.contentView.findViewById<View>(R.id.refresh)!!.performClick()
        assertEquals(1, web.reloadInvocations)
        // Clearing the cache also reloads the page, which is why the reload count reaches 2.
        menu.contentView.findViewById<View>(R.id.clear)!!.performClick()
        assertTrue(web.wasClearCacheCalled())
        assertEquals(2, web.reloadInvocations)
        // Back acts only when the WebView has history, so the shadow is told it can go back.
        web.setCanGoBack(true)
        menu.contentView.findViewById<View>(R.id.back)!!.performClick()
        assertEquals(1, web.goBackInvocations)

        menu.dismiss()
        assertTrue(float.isShown)
    }

    @Test
    fun signsThePageInWithGoogle() {
        // initialGoogleSignIn has to run first so that the sign-in request carries the client id.
        val signIn = web.getJavascriptInterface("AndroidAuthSignIn") as MainActivity.thirdAuthLoginJB
        signIn.initialGoogleSignIn("client-1")
        // In the first round the answer carries no token. Sign-in fails with status 12501 and no
        // JavaScript runs. In the second round token-1 is passed to the page.
        for (token in listOf(null, "token-1")) {
            signIn.startGoogleSignIn()
            val request = started.nextStartedActivityForResult
            assertEquals(9001, request.requestCode)
            assertEquals("client-1", request.intent.getStringExtra(GoogleSignIn.EXTRA_CLIENT_ID))
            val answer = Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token)
            started.receiveResult(request.intent, Activity.RESULT_OK, answer)
            if (token == null) assertNull(web.lastEvaluatedJavascript)
        }
        assertEquals("window.onNativeGoogleSignIn('token-1')", web.lastEvaluatedJavascript)
    }

    @Test
    fun keepsThePageWhenTurned() {
        // Landscape is the current configuration with the width and height swapped.
        val portrait = activity.resources.configuration
        val landscape = Configuration(portrait)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        landscape.screenWidthDp = portrait.screenHeightDp
        landscape.screenHeightDp = portrait.screenWidthDp
        controller.configurationChange(landscape)
        // Robolectric recreates the activity unless the activity declares that it handles these
        // changes. The same instance therefore means the activity, its WebView and the loaded URL
        // all survive the rotation.
        assertSame(activity, controller.get())
        assertEquals("https://example.com", web.lastLoadedUrl)
    }
}
