/*
 * Runs MainActivity under Robolectric to check three things the main screen relies on. The
 * light-bar flags must follow night mode across configuration changes. Analytics events must go
 * through the AppMetrica and AppsFlyer modules. SimpleBiometricsModule must settle its promise
 * from the biometric prompt's callback, which the test reaches through androidx's
 * BiometricViewModel.
 */
package com.rensara

import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.view.WindowInsetsController
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.galrinor.SimpleBiometricsModule
import com.rensara.appmetrica.AppMetricaModule
import com.rensara.appsflyer.AppsFlyerModule
import io.appmetrica.analytics.ValidationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * These are both light-bar flags together. Masking the window's appearance with them leaves
     * only the bits the test compares: 0 in night mode, this whole value in day mode.
     */
    private val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS

    @Test
    fun nightModeRestylesBothSystemBars() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
        val appearance = { activity.window.insetsController!!.systemBarsAppearance and lightBars }
        // The starting configuration is copied again for each change, so the two changes differ
        // only in uiMode.
        val config = Configuration(activity.resources.configuration)
        controller.configurationChange(Configuration(config).apply { uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL })
        // Night mode clears both light-bar flags, so the bars get light icons.
        assertEquals(0, appearance())
        controller.configurationChange(Configuration(config).apply { uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL })
        assertEquals(lightBars, appearance())
    }

    @Test
    fun analyticsEventsReachAppMetricaAndAppsFlyer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is a bridge context resumed with the activity, so modules built on it see
        // MainActivity as the current activity.
        val react = BridgeReactContext(activity.application).apply { onHostResume(activity) }
        // No AppMetrica key exists, so the app leaves it unactivated and the SDK itself refuses the events.
        assertThrows(ValidationException::class.java) { AppMetricaModule(react).reportEvent("opened", JavaOnlyMap.of("screen", "portfolio")) }
        assertThrows(ValidationException::class.java) { AppMetricaModule(react).reportEvent("opened", null) }
        // With MainActivity current, AppsFlyer's SDK takes the events, with values and without.
        assertEquals(activity, react.currentActivity)
        AppsFlyerModule(react).logEvent("buy", JavaOnlyMap.of("amount", 12.5))
        AppsFlyerModule(react).logEvent("opened", null)
    }

    @Test
    fun biometricPromptResolvesOnSuccessAndRejectsOnError() {
        // The shadowed platform BiometricManager is set to report that authentication is possible
        // before any prompt is shown.
        Shadow.extract<ShadowBiometricManager>(Launcher.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val react = BridgeReactContext(activity.application).apply { onHostResume(activity) }
        val success = RecordingPromise()
        val failure = RecordingPromise()
        // The main looper is idled so the prompt that requestBioAuth posts gets built. Then the
        // callback that prompt registered in the activity's BiometricViewModel is fetched; calling
        // it plays the sensor's part.
        val callback = {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            ReflectionHelpers.callInstanceMethod<BiometricPrompt.AuthenticationCallback>(
                ViewModelProvider(activity)[BiometricViewModel::class.java], "getClientCallback")
        }
        SimpleBiometricsModule(react).requestBioAuth("Log in", "Touch the sensor", success)
        // The result is built by reflection, with no crypto object and the biometric result type.
        callback().onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject::class.java, null),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)))
        assertEquals(true, success.value)
        SimpleBiometricsModule(react).requestBioAuth("Log in", "Touch the sensor", failure)
        callback().onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        // RecordingPromise keeps a rejection's code, so the lockout arrives as its number written
        // as text.
        assertEquals(BiometricPrompt.ERROR_LOCKOUT.toString(), failure.value)
    }
}
