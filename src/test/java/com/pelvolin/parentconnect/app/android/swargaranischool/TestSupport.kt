package com.pelvolin.parentconnect.app.android.swargaranischool

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import portal.PortalServer

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URL

const val PHONE = "9876543210"

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the portal stand-in with one registered parent and points the app at it. */
fun startPortal(minimumVersion: String = "1.0"): PortalServer {
    val server = PortalServer(mapOf(PHONE to "P1001"), minimumVersion).start()
    System.setProperty("portal.url", server.url)
    return server
}

/** Asks the stand-in for an OTP as the login does, and reads it from the SMS it prints. */
fun issueOtp(server: PortalServer): String {
    val console = System.out
    val printed = ByteArrayOutputStream()
    System.setOut(PrintStream(printed, true))
    try {
        URL(server.url + "signup?schoolCode=0648&mobileNo=$PHONE").readText()
    } finally {
        System.setOut(console)
    }
    return printed.toString().substringAfter("<#> Your OTP is:").substringBefore("\n")
}

/** Runs the main looper until the condition holds, while Retrofit's calls answer on their threads. */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

fun badgeCounts() = shadowOf(app).broadcastIntents
    .filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
    .map { it.getIntExtra("badge_count", -1) }

/** The keys of users/0648/<parentId>'s children whose "token" holds the token. */
fun tokensUnder(parentId: String, token: String): List<String?> {
    val keys = mutableListOf<String?>()
    FirebaseDatabase.getInstance().getReference("users").child("0648").child(parentId)
        .orderByChild("token").equalTo(token)
        .addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children.forEach { keys.add(it.key) }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    return keys
}
