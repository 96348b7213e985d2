/*
 * Only runner plumbing: launch lets Robolectric resolve and start the launcher activity, then
 * printTexts walks its view tree depth first.
 */
package com.elnoto.chatdiary

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start, not a test: asks the package manager for the launch intent, starts that
 * activity in Robolectric and prints each visible text with its view's id name.
 * Run with `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() carries the activity through create, start and resume, so its views hold their
        // text before they are read.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("Started ${intent.component!!.className}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // Views without an id have no resource name to look up.
            val name = if (view.id == View.NO_ID) "(no id)" else view.resources.getResourceEntryName(view.id)
            println("$name: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
