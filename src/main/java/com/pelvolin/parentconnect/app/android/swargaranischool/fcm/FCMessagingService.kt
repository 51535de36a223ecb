/*
 * Posts a system notification for each incoming Firebase message, bumps a badge count kept in
 * SharedValues, and records each new messaging token in Firebase Realtime Database.
 * onMessageReceived logs the message and hands it to sendNotification, which builds a notification
 * that opens MainActivity, creates the channel on Android 8 and later, posts it and updates the
 * launcher badge. onNewToken writes the token under users, the school ID and the stored parent ID,
 * then caches it locally.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.pelvolin.parentconnect.app.android.swargaranischool.MainActivity
import com.pelvolin.parentconnect.app.android.swargaranischool.R
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.Constants
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMessagingService : FirebaseMessagingService() {
    private val TAG = "FCM_MESSAGE"
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // The !! operators throw if the message or its sender is null.
        Log.d(TAG, "From: " + remoteMessage!!.from!!)
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }
       // Called for data-only messages too, in which case the notification has no title or body.
       sendNotification(remoteMessage)



    }
    private fun sendNotification(remoteMessage: RemoteMessage) {
        val notification: RemoteMessage.Notification? = remoteMessage.notification



        // A message without a notification payload, or without a title or body, posts one without
        // that text.
        val intent = Intent(this, MainActivity::class.java)


        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every message uses request code 0, and FLAG_ONE_SHOT lets the pending intent be sent
        // only once.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val defaultSoundUri: Uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel ID here must match the one created below, since on Android 8 and later a
        // notification on a missing channel is not shown.
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(
                this, "App Notification"
            )
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(notification?.title)
                .setContentText(notification?.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists keeps the existing one, so repeating this
            // on every message is harmless.
            notificationManager.createNotificationChannel(
                NotificationChannel("App Notification", "App Notification", NotificationManager.IMPORTANCE_DEFAULT))
        }

        // The fixed ID 0 replaces the previous notification, so only the latest message stays
        // visible while the badge count keeps rising.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())



        // The count is stored as a string; for example, a stored "3" becomes "4" and the badge
        // shows 4, while a non-numeric value would throw on toInt.
        var unReadCount = SharedValues.get(this, Constants.BADGE_COUNT, "0") ?: "0"
        unReadCount = (unReadCount.toInt() + 1).toString()
        SharedValues.add(this, Constants.BADGE_COUNT, unReadCount)
        BadgeUtils.setBadge(this, unReadCount.toInt())

    }

    override fun onNewToken(token: String) {
        Log.d(TAG,token)
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // If no parent ID has been saved yet, the token is filed under the key "unknown"; the
        // token is both the node key and its stored value.
        val myRef = firebaseDatabase.getReference("users")
            .child(Constants.SCHOOL_ID)
            .child(SharedValues.get(this,"parentId","unknown").toString())
            .child(token).child("token")
        myRef.setValue(token)
        SharedValues.add(this,"token",token)
    }


}
