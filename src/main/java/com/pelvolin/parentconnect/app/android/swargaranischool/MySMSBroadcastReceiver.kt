/*
 * Reads SMS Retriever broadcasts and passes a one-time code from matching messages to the listener
 * set in the companion callback. Only successful retrievals of messages starting with "<#>" are
 * used; other statuses and messages are ignored.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras!!
            // Only SUCCESS is handled; any other status does nothing.
            when ((extras.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String

                    if (message.startsWith("<#>")) {
                        // The code sits between the first ':' and the first line break
                        val pos = message.indexOf(":") + 1
                        val endpos = message.indexOf("\n")
                        // For "<#> Your code:4821\nabc", pos is 14 and endpos is 18, giving
                        // "4821".
                        val otp = message.substring(pos, endpos)
                        // The callback lives in the companion, so one listener is shared by every
                        // receiver instance. When it is null, the code is dropped.
                        callback?.onRes(otp)
                    }
                }
            }
        }
    }

    companion object {
        var callback: OnOTPReceve? = null
    }

    interface OnOTPReceve{
        fun onRes(code: String)
    }
}
