package com.pelvolin.parentconnect.app.android.swargaranischool.utility

class Constants{

    companion object {
        /**
         * Retrofit requires the base URL to end with "/"; relative endpoint paths resolve under
         * it. The system property "portal.url" overrides it, so a run here can use the stand-in.
         */
        val ROOT_URL: String get() = System.getProperty("portal.url", "https://portal.example/ssdiary/parentApp/")
        const val SCHOOL_ID = "0648"
        const val WEB_VIEW_LOGIN = "https://portal.example/MobApp/#/login"
        const val WEB_VIEW_HOME = "https://portal.example/MobApp/#/"
        const val LOGIN_FLAG = "login"
        const val BADGE_COUNT = "bcount";
        const val WEB_VIEW_URL = "https://portal.example/MobApp/#/"
    }

}
