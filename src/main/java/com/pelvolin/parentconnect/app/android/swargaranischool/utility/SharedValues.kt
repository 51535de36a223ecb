package com.pelvolin.parentconnect.app.android.swargaranischool.utility

import android.content.Context

/**
 * Stores and reads string values in one private SharedPreferences file named by SHARED_PRIF_NAME.
 */
class SharedValues {

    companion object {
        const val SHARED_PRIF_NAME = "PRIF"

        fun add(context: Context, key: String, value: String?) {
            val editor = context.getSharedPreferences(SHARED_PRIF_NAME, Context.MODE_PRIVATE).edit()
            editor.putString(key, value)
            // apply writes to disk in the background, but a get right after still sees the new
            // value in memory.
            editor.apply()
        }

        fun get(context: Context?, key: String, defValue: String?): String? {
            // A null context returns defValue instead of failing.
            return if (context != null) context.getSharedPreferences(SHARED_PRIF_NAME, Context.MODE_PRIVATE).getString(key, defValue) else defValue
        }

    }
}
