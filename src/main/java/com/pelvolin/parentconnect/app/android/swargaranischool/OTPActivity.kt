/*
 * Shows an OTP entry screen for the number passed in the "phone" extra, fills in the code when the
 * SMS broadcast receiver's static callback delivers it, and checks the code with the server.
 * onCreate starts the SMS Retriever and opens the phone-number hint picker, whose result in
 * onActivityResult only changes the displayed text. The receiver callback points at this activity
 * only between onResume and onPause, so a code arriving while the screen is paused is not written
 * into the field. A successful check stores the code under "otp" and replaces this screen with
 * WebviewActivity.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ApiClient
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.AppSignatureHelper
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_otp.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class OTPActivity : AppCompatActivity() , GoogleApiClient.OnConnectionFailedListener,MySMSBroadcastReceiver.OnOTPReceve{
    private lateinit var apiClient: GoogleApiClient

    /**
     * Invoked by MySMSBroadcastReceiver through its callback; it overwrites anything the user has
     * already typed.
     */
    override fun onRes(code: String) {
        otpEdt.setText(code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        phoneNumberShow.text= getString(R.string.we_have_send_an_otp_on_your_number_1_s,
            intent.getStringExtra("phone")
        )
        val options: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .build()
        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports connection errors to onConnectionFailed; requestHint at the end of onCreate
        // depends on this client being built first.
        apiClient  = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.CREDENTIALS_API)
            .build()

        // The retriever waits a limited time for a matching SMS; the code itself arrives as a
        // broadcast handled by MySMSBroadcastReceiver, not through these listeners.
        val task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(OnSuccessListener<Void> {
            // Successfully started retriever, expect broadcast intent
        })

        task.addOnFailureListener(OnFailureListener {
            // Failed to start retriever
        })
        requestHint()
    }


    override fun onResume() {
        super.onResume()
        // The callback is a static field on the receiver, so it is set here and cleared in onPause
        // to keep the receiver from calling into a paused activity.
        MySMSBroadcastReceiver.callback = this
    }

    override fun onPause() {
        super.onPause()
        MySMSBroadcastReceiver.callback = null
    }
    fun onOTPButtonClickListener(view: View) {
        val otpStr=otpEdt.text.toString()
        // Only emptiness is checked; text of any length, including spaces, is sent to the server
        // as typed.
        if(otpStr.isNotEmpty()){
            checkOTP(otpStr)
        }else{
            Snackbar.make(findViewById(R.id.coordinator),"Please use the OTP",Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun checkOTP(otp:String){
        val signs = AppSignatureHelper(this).getAppSignatures()
        // The number comes from the launching intent, so a number picked in the hint dialog
        // changes only the label, not what is verified.
        val phone=intent.getStringExtra("phone")
        ApiClient.clientScalars.create(ServiceFactory::class.java).otpVerification(phone, otp).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                loadingLayout.visibility= View.GONE
                Snackbar.make(findViewById(R.id.coordinator),"Something went wrong",Snackbar.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-2xx response is wrapped in HttpException and routed through onFailure, so
                // the user sees the same generic message as for a network error.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                // The body is parsed as a JSON object with string "success" and, on failure,
                // "message" fields; getString throws if either is missing.
                val res= JSONObject(response.body())
                if(res.getString("success")=="true"){
                    SharedValues.add(this@OTPActivity,"otp",otp)
                    startActivity(Intent(this@OTPActivity,WebviewActivity::class.java).apply {
                        putExtra("bypass",true)
                    })
                    finish()
                }else{
                    Snackbar.make(findViewById(R.id.coordinator),res.getString("message"),Snackbar.LENGTH_SHORT).show()

                }
                // This also runs after finish() on success, so the loading view is hidden in both
                // branches.
                loadingLayout.visibility= View.GONE

            }
        })
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    @Throws(IntentSender.SendIntentException::class)
    private fun requestHint() {
        val hintRequest: HintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest)
        // 5846 is the request code that onActivityResult matches to recognise the picker's result.
        startIntentSenderForResult(intent.intentSender, 5846, null, 0, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5846) {
            if (resultCode == RESULT_OK) {
                // The cast is non-null, so a RESULT_OK without a Credential extra throws here.
                val credential = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY) as Credential
                val phoneNumber: String = credential.id
                phoneNumberShow.text= getString(R.string.we_have_send_an_otp_on_your_number_1_s,
                    phoneNumber
                )
            }
        }
    }
}
