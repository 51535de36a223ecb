/*
 * Shows the portal in a WebView. When the "bypass" extra is set, it sets the login flag and loads
 * the home page with the saved phone and otp as query parameters; otherwise it loads the portal's
 * login page. In both cases it then resets the stored badge count and the launcher badge to zero.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.app.android.swargaranischool.fcm.BadgeUtils
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.Constants
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues
import com.pelvolin.parentconnect.app.android.swargaranischool.web.PairValues

/**
 * Shows the school's portal. With "bypass" the parent is logged in with the stored phone and otp,
 * and the next start skips the login screen.
 */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser.
        webView.webViewClient = WebViewClient()

        if (intent.getBooleanExtra("bypass", false)) {
            SharedValues.add(this, Constants.LOGIN_FLAG, "true")
            val parameters = arrayListOf(
                PairValues("mobileNo", SharedValues.get(this, "phone", "").orEmpty()),
                PairValues("otp", SharedValues.get(this, "otp", "").orEmpty()))
            // Each value is percent-encoded with Uri.encode and joined in list order. With phone
            // 9876543210 and otp 1234 the URL ends ?mobileNo=9876543210&otp=1234, and a null from
            // SharedValues.get becomes an empty value.
            webView.loadUrl(Constants.WEB_VIEW_HOME + "?" + parameters.joinToString("&") { it.key + "=" + Uri.encode(it.value) })
        } else {
            webView.loadUrl(Constants.WEB_VIEW_LOGIN)
        }

        SharedValues.add(this, Constants.BADGE_COUNT, "0")
        BadgeUtils.setBadge(this, 0)
    }
}
