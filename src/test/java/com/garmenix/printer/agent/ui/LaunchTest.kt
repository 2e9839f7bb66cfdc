/*
 * Checks the cold start of a fresh install. The package's launcher intent must name MainActivity,
 * which starts SetupActivity and finishes itself. The pairing screen must then show its
 * connect-by-code button. Robolectric's setup() runs each activity through create, start and
 * resume synchronously.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import com.garmenix.printer.agent.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun unpairedLaunchOpensPairingScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes the test fail at once if the manifest declares no launcher activity.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        val setup = Robolectric.buildActivity(SetupActivity::class.java, next).setup().get()
        assertTrue(setup.findViewById<android.view.View>(R.id.btn_connect_code).isShown)
    }
}
