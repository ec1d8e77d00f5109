/*
 * Calls the app's native modules directly on a bridge context under Robolectric and checks what
 * they settle with or change. This covers stored preferences, device constants and clipboard text,
 * the night mode set from a colour scheme, widget reload broadcasts, biometric availability and
 * the vector drawable view's props. Promises are RecordingPromise objects read through settled,
 * which returns what a call left, or "unsettled" if it left nothing.
 */
package com.rensara

import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.widget.ImageView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.galrinor.SimpleBiometricsModule
import com.rensara.device.DeviceModule
import com.rensara.preferences.PreferencesModule
import com.rensara.uiappearance.UIAppearanceModule
import com.rensara.widgets.CalendarWidget
import com.rensara.widgets.PortfolioWidget
import com.rensara.widgets.WidgetsModule
import com.selviren.vectordrawable.VectorDrawableManager
import com.selviren.vectordrawable.VectorDrawableManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    private val context get() = Launcher.context
    /**
     * This is a getter, so each use builds a new BridgeReactContext over the same application
     * context.
     */
    private val react get() = BridgeReactContext(context)
    /** What a promise handed to the call settles with. */
    private fun settled(call: (RecordingPromise) -> Unit) = RecordingPromise().also(call).value

    @Test
    fun preferencesKeepValuesInTheSharedFileTheWidgetsRead() {
        val module = PreferencesModule(react)
        module.setShared("mw_access_token", "abc")
        assertEquals("abc", settled { module.getShared("mw_access_token", it) })
        // The token lands in the file named shared, under the same key that WidgetConfigActivity
        // reads.
        assertEquals("abc", context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("mw_access_token", null))
        module.removeShared("mw_access_token")
        // After removal, getShared resolves null rather than rejecting.
        assertNull(settled { module.getShared("mw_access_token", it) })
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xhdpi")
    fun deviceGivesItsConstantsAndTheClipboardText() {
        val constants = DeviceModule(react).constants!!
        assertEquals("com.snowballanalytics", constants["appId"])
        assertEquals(true, constants["isTablet"])
        val clipboard = RecordingPromise()
        DeviceModule(react).getClipboardString(clipboard)
        // getClipboardString answers through the main looper, so the looper is idled before the
        // value is read. An empty clipboard gives an empty string, not null.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("", clipboard.value)
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("x", "copied"))
        DeviceModule(react).getClipboardString(clipboard)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("copied", clipboard.value)
    }

    @Test
    fun colorSchemeSetsTheApplicationNightMode() {
        val uiMode = shadowOf(context.getSystemService(UiModeManager::class.java))
        // This sets the scheme, lets the posted change run, then returns the night mode that the
        // UiModeManager shadow recorded.
        val scheme = { value: String? ->
            UIAppearanceModule(react).setColorScheme(value)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            uiMode.applicationNightMode
        }
        assertEquals(UiModeManager.MODE_NIGHT_YES, scheme("dark"))
        // A scheme the module does not name, such as sepia, also gives night mode.
        assertEquals(UiModeManager.MODE_NIGHT_YES, scheme("sepia"))
        assertEquals(UiModeManager.MODE_NIGHT_NO, scheme("light"))
        // A null scheme means the application follows the system setting.
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, scheme(null))
    }

    @Test
    fun reloadAllSendsEachProviderItsOwnIds() {
        // There is one widget per provider, so each broadcast's id list must hold exactly that
        // widget.
        val portfolio = shadowOf(Launcher.manager).createWidget(PortfolioWidget::class.java, R.layout.portfolio_widget)
        val calendar = shadowOf(Launcher.manager).createWidget(CalendarWidget::class.java, R.layout.calendar_widget)
        WidgetsModule(react).reloadAll()
        // reloadAll's two broadcasts are the last ones sent, the portfolio provider's first and
        // the calendar provider's second.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.takeLast(2)
        assertEquals(PortfolioWidget::class.java.name, sent[0].component!!.className)
        assertEquals(listOf(portfolio), sent[0].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        assertEquals(listOf(calendar), sent[1].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }

    @Test
    fun biometricsAnswerAsTheSensorSays() {
        val shadow = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        shadow.setCanAuthenticate(true)
        // Turning the platform shadow's flag on and off must flip canAuthenticate's answer between
        // true and false.
        assertEquals(true, settled { SimpleBiometricsModule(react).canAuthenticate(it) })
        shadow.setCanAuthenticate(false)
        assertEquals(false, settled { SimpleBiometricsModule(react).canAuthenticate(it) })
    }

    @Test
    fun vectorDrawableShowsADrawableByNameScaledAndTinted() {
        val manager = VectorDrawableManager(react)
        val view = VectorDrawableManagerImpl.createViewInstance(ThemedReactContext(react, context))
        // widget_logo is a drawable in the app's resources, found by name through getIdentifier.
        manager.setResourceName(view, "widget_logo")
        assertNotNull(view.drawable)
        manager.setResizeMode(view, "cover")
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
        // This is opaque red as an ARGB value. toInt is needed because the literal 0xFFFF0000 is a
        // Long, being too large for Int.
        manager.setTintColor(view, 0xFFFF0000.toInt())
        assertNotNull(view.colorFilter)
        // A null tint removes the filter instead of keeping the previous one.
        manager.setTintColor(view, null)
        assertNull(view.colorFilter)
    }
}
