/*
 * Reports an unread count to the home-screen launcher as a broadcast that names this app's package
 * and its launch activity.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool.fcm

import android.content.Context
import android.content.Intent

class BadgeUtils {

    companion object {
        /**
         * Hands the count to the launcher with the badge broadcast that launchers listen for.
         */
        fun setBadge(context: Context, count: Int) {
            val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            intent.putExtra("badge_count", count)
            intent.putExtra("badge_count_package_name", context.packageName)
            // The class name is null when the package has no launch intent, and the broadcast is
            // still sent.
            intent.putExtra("badge_count_class_name", launcher?.component?.className)
            context.sendBroadcast(intent)
        }
    }
}
