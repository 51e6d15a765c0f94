/*
 * Boots the app the way the launcher does. It asks the package manager for the launch intent,
 * loads the activity class that intent names and runs it through setup. After idling the main
 * looper it prints the loaded URL and whether the floating button is visible, and it asserts
 * nothing.
 */
package com.velrania.wg87

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android would, from the launcher intent: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the launcher's class is not an Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A missing text view prints false instead of failing the run.
        println("floating button shown: " + (activity.findViewById<View>(R.id.textView)?.isShown == true))
    }
}
