/*
 * Starts the app the way a launcher does, by asking the package manager for the package's launch
 * intent instead of naming an activity, with nobody signed in. It expects that activity to finish
 * at once and start LoginActivity, then builds LoginActivity from that same intent. shown walks
 * the window's view tree depth first and collects each visible TextView's text, or its hint when
 * the text is empty, so the final list reads the screen in layout order.
 */
package com.norritix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the phone's launcher does, here under Robolectric, with nobody signed in, and
 * prints what the screen shows: mvn test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    private fun shown(view: View): List<String> = when {
        // A hidden group hides all its children, so the walk stops there.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    @Test
    fun launcherWithNobodySignedInShowsSignIn() {
        FirebaseAuth.getInstance().signOut()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(launcher, launch).setup().get()
        assertTrue(main.isFinishing)

        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val screen = shown(login.window.decorView)
        println("Screen: " + screen.joinToString(" | "))
        // The order is the depth-first order of the layout, so moving views in it changes this
        // list.
        assertEquals(listOf("Email", "Password", "Sign in", "Create an account", "NorriTix"), screen)
    }
}
