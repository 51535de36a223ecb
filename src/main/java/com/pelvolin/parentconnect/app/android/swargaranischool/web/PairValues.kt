package com.pelvolin.parentconnect.app.android.swargaranischool.web

/**
 * One query parameter of a portal URL.
 */
class PairValues(val key: String, val value: String)
