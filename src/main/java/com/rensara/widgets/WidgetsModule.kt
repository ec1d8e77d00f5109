/*
 * Exposes a React Native module named "Widgets", whose reloadAll method asks both widget providers
 * to redraw. It reads the current ids for each widget type and sends each provider its own
 * ACTION_APPWIDGET_UPDATE broadcast carrying those ids.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WidgetsModule (reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Widgets"
    }

    @ReactMethod
    fun reloadAll() {
        val context = reactApplicationContext

        val portfolioWidgetIds = WidgetUtils.getWidgetIds(context, WidgetType.PORTFOLIO)
        val calendarWidgetIds = WidgetUtils.getWidgetIds(context, WidgetType.CALENDAR)

        // The intent is explicit and aimed at the provider class, so only that receiver gets the
        // broadcast; an empty id array is still sent.
        val portfolioWidgetUpdateIntent = Intent(context, PortfolioWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, portfolioWidgetIds)
        }

        val calendarWidgetUpdateIntent = Intent(context, CalendarWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, calendarWidgetIds)
        }

        context.sendBroadcast(portfolioWidgetUpdateIntent)
        context.sendBroadcast(calendarWidgetUpdateIntent)
    }
}
