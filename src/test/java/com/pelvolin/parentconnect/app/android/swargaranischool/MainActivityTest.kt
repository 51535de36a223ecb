/*
 * Tests MainActivity's splash. It checks a version against the local portal and then, after a
 * timer, opens LoginActivity, or WebviewActivity with bypass when the "login" flag is stored, or
 * the store page when the portal demands a newer version. Each test starts its own server through
 * launch, so the lateinit portal is set before the After hook stops it.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper

import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import portal.PortalServer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var portal: PortalServer

    @After
    fun stop() = portal.stop()

    private fun launch(minimumVersion: String = "1.0"): MainActivity {
        portal = startPortal(minimumVersion)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Waits for the update check to start the timer, then lets the timer run out. */
    private fun screenAfterSplash(activity: MainActivity): Intent {
        // A badge broadcast list of exactly one 0 is the signal. idleFor then advances the
        // looper's clock by 3 seconds, so the delayed start runs without real waiting.
        idleUntil { badgeCounts() == listOf(0) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun splashOpensLoginWhenNotLoggedIn() {
        val intent = screenAfterSplash(launch())
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun splashOpensPortalWhenLoggedIn() {
        SharedValues.add(app, "login", "true")
        val intent = screenAfterSplash(launch())
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("bypass", false))
    }

    @Test
    fun forcedUpdateOpensStorePage() {
        // The portal answers success "true" when the sent version name sorts below 2.0. The
        // activity then opens the Play Store page for its own package.
        val activity = launch(minimumVersion = "2.0")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName), intent.data)
    }

    @Test
    fun failedCheckStillLeavesSplash() {
        // The server is started and stopped at once, so the check fails while portal is still set
        // for the After hook; the splash still goes on to login.
        portal = startPortal().apply { stop() }
        val intent = screenAfterSplash(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun offlineOnlyShowsMessage() {
        // With no active network, the activity only shows a message: no badge broadcast is sent
        // and no screen is started.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please check your internet connection", snackbarText(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(badgeCounts().isEmpty())
    }
}
