/*
 * Drives FCMessagingService directly in Robolectric with hand-built RemoteMessage bundles. It
 * checks the effects: the posted notification and its channel, the stored "bcount" value, the
 * badge broadcasts collected by badgeCounts, and the token saved locally and under
 * users/0648/<parentId> in the in-memory database.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.pelvolin.parentconnect.app.android.swargaranischool.fcm.FCMessagingService
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMessagingServiceTest {
    /**
     * Robolectric.setupService creates the service and runs its onCreate, so each test calls
     * onMessageReceived and onNewToken on a ready instance.
     */
    private val service = Robolectric.setupService(FCMessagingService::class.java)

    @Test
    fun messagePostsNotificationAndRaisesBadge() {
        SharedValues.add(app, "bcount", "3")
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "school")
            // The gcm.n.e flag marks the bundle as a notification message, so
            // RemoteMessage.getNotification() exposes the title and body from the gcm.n.* keys.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Holiday")
            putString("gcm.n.body", "School is closed tomorrow")
        }))
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel("App Notification"))
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Holiday", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("School is closed tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The stored count of 3 plus this one message gives "4", and the last badge broadcast
        // carries the same number.
        assertEquals("4", SharedValues.get(app, "bcount", null))
        assertEquals(4, badgeCounts().last())
    }

    @Test
    fun messageWithoutNotificationOrBodyStillNotifiesAndRaisesBadge() {
        // Two messages arrive: the first has only a data key, and the second has a notification
        // title but no body. This test sets no "bcount", so both messages raise the count to 2,
        // while only one notification, titled Holiday, remains posted.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "school")
            putString("notice", "Holiday")
        }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "school")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Holiday")
        }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Holiday", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(2, badgeCounts().last())
    }

    @Test
    fun newTokenIsSavedAndWrittenUnderTheParent() {
        SharedValues.add(app, "parentId", "P2002")
        // With "parentId" set to P2002, the token is stored under "token" and written as a child
        // of users/0648/P2002 whose token field matches. tokensUnder returns that child's key,
        // which the test expects to be the token itself.
        service.onNewToken("token-2")
        assertEquals("token-2", SharedValues.get(app, "token", null))
        assertEquals(listOf("token-2"), tokensUnder("P2002", "token-2"))
    }
}
