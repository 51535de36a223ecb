/*
 * Tests LoginActivity against a local PortalServer that knows one parent, PHONE as P1001; the
 * server is started for each test and stopped after it. The login helper types a number and calls
 * the click handler directly. The tests then idle the main looper until the activity starts a
 * screen or shows a snackbar, covering a short number, a new parent, a verified parent, an
 * unreachable server, a wrong path and an unknown number.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.os.Looper

import com.google.android.material.textfield.TextInputEditText
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * startPortal also sets the "portal.url" system property the app reads, so each test instance
     * talks to its own server.
     */
    private val portal = startPortal()

    @After
    fun stop() = portal.stop()

    private fun login(phone: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phoneEdt = activity.findViewById<TextInputEditText>(R.id.phoneEdt)
        phoneEdt.setText(phone)
        activity.onLoginButtonClickListener(phoneEdt)
        return activity
    }

    @Test
    fun shortNumberShowsInvalidPhone() {
        val activity = login("98765")
        // Only one idle pass runs here, unlike the tests that wait on the portal with idleUntil.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.invalid_phone), snackbarText(activity))
    }

    @Test
    fun newParentRegistersTokenAndOpensOtpScreen() {
        SharedValues.add(app, "token", "token-1")
        val activity = login(PHONE)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(OTPActivity::class.java.name, intent.component!!.className)
        assertEquals(PHONE, intent.getStringExtra("phone"))
        // The saved token is written under users/0648/P1001, the parent id the portal returned,
        // and no log message may contain the phone number.
        assertEquals(listOf("token-1"), tokensUnder("P1001", "token-1"))
        assertTrue(ShadowLog.getLogs().none { PHONE in it.msg })
    }

    @Test
    fun verifiedParentGoesToPortal() {
        // Verifying an OTP against the portal first makes signup answer code 2, "Welcome back",
        // with the parent id. The app therefore goes straight to WebviewActivity and saves P1001.
        URL(portal.url + "pcOtpVerification?schoolCode=0648&mobileNo=$PHONE&otp=" + issueOtp(portal)).readText()
        val activity = login(PHONE)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Welcome back", snackbarText(activity))
        assertEquals(WebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("P1001", SharedValues.get(app, "parentId", null))
    }

    @Test
    fun failedCallShowsMessage() {
        // With the server stopped, the request cannot connect, and the app reports this as a
        // connection problem.
        portal.stop()
        val activity = login(PHONE)
        idleUntil { snackbarText(activity) != null }
        assertEquals("Something went wrong.Please check your connection", snackbarText(activity))
    }

    @Test
    fun errorStatusShowsFailureMessage() {
        // The path /ssdiary/gone/ lies outside the server's only context, so HttpServer answers
        // 404; the app shows the same message as for a dropped connection.
        System.setProperty("portal.url", portal.url.replace("parentApp", "gone"))
        val activity = login(PHONE)
        idleUntil { snackbarText(activity) != null }
        assertEquals("Something went wrong.Please check your connection", snackbarText(activity))
    }

    @Test
    fun unknownNumberShowsMessage() {
        // A number missing from the portal's parent map gets code 1, and its message is shown as
        // is.
        val activity = login("9000000000")
        idleUntil { snackbarText(activity) != null }
        assertEquals("This number is not registered with the school", snackbarText(activity))
    }
}
