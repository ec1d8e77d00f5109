package com.rensara

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.BridgeReactContext
import com.rensara.preferences.PreferencesModule
import com.rensara.stubs.PortfolioApiServer
import com.rensara.widgets.CalendarWidget
import com.rensara.widgets.PortfolioWidget
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** What the launcher and the running app do around the widgets, for the tests. */
object Launcher {
    const val TOKEN = "stand-in-token"
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)

    fun startApi(): PortfolioApiServer = PortfolioApiServer.start(context.getString(R.string.API_BASE_URL))

    /** The app hands the widgets their token through its Preferences module. */
    fun logIn(token: String = TOKEN) = PreferencesModule(BridgeReactContext(context)).setShared("mw_access_token", token)

    /** Places a widget of that size (dp) the way the system does: bound (enabled first), sized, updated. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int, width: Int = 250, height: Int = 200): Int =
        bind(provider, layout, width, height).also { update(provider, it) }

    /** Binds a widget of that size (dp), enabling its provider with the first. */
    fun bind(provider: Class<out AppWidgetProvider>, layout: Int, width: Int = 250, height: Int = 200): Int {
        val id = shadowOf(manager).createWidget(provider, layout)
        val widget = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id]
        ReflectionHelpers.setField(widget, "info", AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        return id
    }

    fun update(provider: Class<out AppWidgetProvider>, vararg ids: Int) =
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids)

    fun broadcast(provider: Class<out AppWidgetProvider>, action: String, ids: IntArray? = null) {
        context.sendBroadcast(Intent(action).setComponent(ComponentName(context, provider))
            .apply { ids?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, it) } })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper for a while, until the app's pending refreshes are done (the scheduler's
     * first refresh comes 5 s after the work is enqueued), so none reaches the next test's widgets.
     */
    fun settle(millis: Long = 5_500) {
        val end = System.currentTimeMillis() + millis
        waitFor { System.currentTimeMillis() > end }
    }

    /** The API stand-in for one widget test; after it the app settles and every widget is removed. */
    class WidgetTestRule : ExternalResource() {
        var api: PortfolioApiServer? = null

        override fun before() {
            api = startApi()
        }

        override fun after() {
            settle()
            removeAll(PortfolioWidget::class.java, CalendarWidget::class.java)
            api?.stop()
        }
    }

    /** The launcher removes every widget, which clears what the providers keep per widget id. */
    fun removeAll(vararg providers: Class<out AppWidgetProvider>) = providers.forEach { provider ->
        manager.getAppWidgetIds(ComponentName(context, provider)).forEach { id ->
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(ComponentName(context, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, as the app's coroutines post back to it. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
