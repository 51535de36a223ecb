/*
 * Tests OTPActivity opened with PHONE as the "phone" extra, against the local portal. Empty,
 * wrong, unreachable and wrong-path submissions each show their snackbar, and a code issued by the
 * portal opens WebviewActivity with bypass and is saved. An SMS Retriever broadcast fills the
 * field only while the activity is resumed, and a picked number hint updates the shown number.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OTPActivityTest {
    private val portal = startPortal()
    /**
     * Fields initialize in declaration order, so the portal and its "portal.url" exist before
     * setup runs onCreate.
     */
    private val controller = Robolectric.buildActivity(OTPActivity::class.java,
        Intent(app, OTPActivity::class.java).putExtra("phone", PHONE)).setup()
    private val activity = controller.get()
    private val otpEdt get() = activity.findViewById<EditText>(R.id.otpEdt)

    @After
    fun stop() = portal.stop()

    private fun verify(code: String) {
        otpEdt.setText(code)
        activity.onOTPButtonClickListener(otpEdt)
    }

    @Test
    fun emptyCodeShowsPrompt() {
        verify("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please use the OTP", snackbarText(activity))
    }

    @Test
    fun wrongCodeShowsMessage() {
        verify("12345")
        idleUntil { snackbarText(activity) != null }
        // No signup was made, so the portal holds no OTP for PHONE and answers "Invalid OTP".
        assertEquals("Invalid OTP", snackbarText(activity))
    }

    @Test
    fun failedCallShowsMessage() {
        portal.stop()
        verify("1234")
        idleUntil { snackbarText(activity) != null }
        assertEquals("Something went wrong", snackbarText(activity))
    }

    @Test
    fun errorStatusShowsMessage() {
        System.setProperty("portal.url", portal.url.replace("parentApp", "gone"))
        verify("1234")
        idleUntil { snackbarText(activity) != null }
        assertEquals("Something went wrong", snackbarText(activity))
    }

    @Test
    fun rightCodeOpensPortalWithBypass() {
        val otp = issueOtp(portal)
        // Taking that intent off the queue makes the next started activity the one that verify
        // triggers.
        shadowOf(activity).nextStartedActivity // the number hint picker, started by onCreate
        verify(otp)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("bypass", false))
        // The accepted code is saved as "otp", which WebviewActivity later sends along with the
        // phone.
        assertEquals(otp, SharedValues.get(app, "otp", null))
    }

    @Test
    fun retrievedSmsFillsCodeOnlyWhileResumed() {
        fun receive(code: String) {
            // The message uses the format issueOtp parses, with the code after "Your OTP is:",
            // followed by a newline and an 11-character line, the length getAppSignatures
            // produces.
            app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is:$code\nAbCdEfGhIjK"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        receive("4321")
        assertEquals("4321", otpEdt.text.toString())
        // Once paused, the second broadcast must not change the field, which still shows 4321.
        controller.pause()
        receive("8765")
        assertEquals("4321", otpEdt.text.toString())
    }

    @Test
    fun pickedHintNumberIsShown() {
        val request = shadowOf(activity).nextStartedActivityForResult
        // onCreate starts the hint picker for a result with request code 5846. The result returns
        // a Credential whose id is the picked number.
        assertEquals(5846, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder("9123456780").build()))
        assertEquals(activity.getString(R.string.we_have_send_an_otp_on_your_number_1_s, "9123456780"),
            activity.findViewById<TextView>(R.id.phoneNumberShow).text.toString())
    }
}
