/*
 * Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), whose forms
 * come from AdMob's servers. No consent form is available unless a test's own call says so.
 */
package com.google.android.ump

import android.content.Context

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation
}

class ConsentInformation internal constructor() {
    var isConsentFormAvailable = false
}
