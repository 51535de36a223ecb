package com.pelvolin.parentconnect.app.android.swargaranischool

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import portal.PortalServer

import java.io.File
import java.time.Duration

/**
 * The start, not a test of the suite (surefire leaves it out unless named): Robolectric is the
 * Android host. It starts the portal stand-in, points the app at it, launches MainActivity as the
 * launcher does, idles past the splash timer and prints the screen that then shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val portal = PortalServer(PortalServer.loadParents(File("stubs/portal/parents.csv")),
            System.getProperty("portal.minimumVersion", "1.0")).start()
        System.setProperty("portal.url", portal.url)
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val splash = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            idleUntil { shadowOf(splash).peekNextStartedActivity() != null || badgeCounts().isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val next = shadowOf(splash).nextStartedActivity
            val component = next.component
            if (component == null) {
                println("Screen: ${next.action} ${next.data}")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, next).setup().get()
            println("Screen: ${component.shortClassName}")
            show(screen.window.decorView)
        } finally {
            portal.stop()
        }
    }

    private fun show(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) {
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
