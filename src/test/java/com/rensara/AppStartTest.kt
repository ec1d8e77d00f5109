package com.rensara

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndMainScreenComesUp() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val host = app.reactNativeHost
        val packages = host.javaClass.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<*>
        assertEquals(10, packages.size)
        assertTrue(com.bugsnag.android.Bugsnag.isStarted())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing.not())
        assertEquals(0x7f110000, R.string.API_BASE_URL)
        assertEquals(0x7f0c0078, R.layout.widget_config)
    }

    @Test
    @Config(sdk = [30])
    fun startAppliesTheStoredColorSchemeBelowS() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("colorScheme", "dark").commit()
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
