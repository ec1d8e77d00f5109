/*
 * Checks in one Robolectric run that the application starts up. The React Native host's
 * getPackages, called by reflection, must list ten packages. Bugsnag must be started and
 * MainActivity must come up without finishing. Two generated resource ids must keep fixed values.
 */
package com.rensara

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndMainScreenComesUp() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val host = app.reactNativeHost
        // getPackages is looked up as a declared method and made accessible, so it is reachable
        // even when it is not public.
        val packages = host.javaClass.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<*>
        assertEquals(10, packages.size)
        assertTrue(com.bugsnag.android.Bugsnag.isStarted())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing.not())
        assertEquals(0x7f110000, R.string.API_BASE_URL)
        assertEquals(0x7f0c0078, R.layout.widget_config)
    }

}
