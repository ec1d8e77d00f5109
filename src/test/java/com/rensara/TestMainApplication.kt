package com.rensara

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.bridge.ReactBridge
import com.facebook.soloader.SoLoader
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import android.appwidget.AppWidgetProvider
import android.content.IntentFilter
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * MainApplication as a device installs it: Robolectric's package gives no native library folder,
 * which SoLoader.init reads, so this gives an empty one before the app's own onCreate runs. The JVM
 * has none of React Native's Android-only native libraries, so SoLoader is then told to pass over
 * their loading (and their merged libraries' JNI_OnLoad) and the bridge counts as not yet loaded, React Native's feature flags are read from its own
 * defaults instead of from C++, and the React host runs as far as Java goes. WorkManager runs on its
 * test driver, which runs work at once.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = Files.createTempDirectory("lib").toString()
        super.onCreate()
        SoLoader.setInTestMode()
        ReflectionHelpers.setStaticField(ReactBridge::class.java, "sDidInit", false)
        SoLoader::class.java.getDeclaredField("externalSoMapping").apply { isAccessible = true }.set(null, null)
        ReactNativeFeatureFlagsForTests.setUp()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Robolectric also hands an explicit broadcast to every receiver whose filter matches, where
        // Android gives it to the named component alone: the widget providers keep that alone.
        shadowOf(this).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }
            .forEach { ReflectionHelpers.setField(it, "intentFilter", IntentFilter()) }
    }
}
