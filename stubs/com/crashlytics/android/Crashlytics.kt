// Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves: a logged
// exception is written to the Android log instead of being sent to a crash-reporting server.
package com.crashlytics.android

import android.util.Log

class Crashlytics {

    companion object {
        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e("Crashlytics", "Logged exception", throwable)
        }
    }
}
