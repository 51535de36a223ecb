/*
 * Checks which URL WebviewActivity loads. With "bypass" set, it loads the home page with the
 * stored phone and otp and saves the login flag; without it, it loads the login page.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.Intent
import android.webkit.WebView

import com.pelvolin.parentconnect.app.android.swargaranischool.utility.Constants
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    private fun loadedUrl(intent: Intent): String {
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        // Robolectric's WebView shadow records the last URL passed to loadUrl without fetching it.
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun bypassLogsInWithStoredPhoneAndOtp() {
        SharedValues.add(app, "phone", PHONE)
        SharedValues.add(app, "otp", "1234")
        val url = loadedUrl(Intent(app, WebviewActivity::class.java).putExtra("bypass", true))
        // Neither value needs encoding, so the query reads exactly mobileNo then otp, in list
        // order.
        assertEquals(Constants.WEB_VIEW_HOME + "?mobileNo=$PHONE&otp=1234", url)
        assertEquals("true", SharedValues.get(app, Constants.LOGIN_FLAG, null))
    }

    @Test
    fun withoutBypassOpensPortalLogin() {
        assertEquals(Constants.WEB_VIEW_LOGIN, loadedUrl(Intent(app, WebviewActivity::class.java)))
    }
}
