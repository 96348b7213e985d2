// Stand-in for Firebase Analytics (the served release lacks Param.SCREEN_NAME and SCREEN_CLASS):
// events are written to the Android log instead of being sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FA", "Logging event: $name, params: $params")
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /**
         * The context goes unused here, unlike in Firebase, which initializes from it.
         */
        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
