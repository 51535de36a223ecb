package com.pelvolin.parentconnect.app.android.swargaranischool.utility

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64

import java.security.MessageDigest

/**
 * Computes the SMS Retriever app hash that the server puts at the end of the OTP message.
 */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {

    /**
     * One 11-character hash for each of the app's signing certificates.
     */
    fun getAppSignatures(): ArrayList<String> {
        val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        val hashes = arrayListOf<String>()
        for (signature in signatures.orEmpty()) {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("$packageName ${signature.toCharsString()}".toByteArray(Charsets.UTF_8))
            val bytes = digest.digest().copyOfRange(0, 9)
            hashes.add(Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11))
        }
        return hashes
    }
}
