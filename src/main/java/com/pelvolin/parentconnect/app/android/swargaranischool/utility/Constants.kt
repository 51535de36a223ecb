package com.pelvolin.parentconnect.app.android.swargaranischool.utility

class Constants{

    companion object {
        /**
         * Retrofit requires the base URL to end with "/"; relative endpoint paths resolve under
         * it.
         */
        const val ROOT_URL = "https://portal.example/ssdiary/parentApp/"
        const val SCHOOL_ID = "0648"
        const val WEB_VIEW_LOGIN = "https://portal.example/MobApp/#/login"
        const val WEB_VIEW_HOME = "https://portal.example/MobApp/#/"
        const val LOGIN_FLAG = "login"
        const val BADGE_COUNT = "bcount";
        const val WEB_VIEW_URL = "https://portal.example/MobApp/#/"
    }

}
