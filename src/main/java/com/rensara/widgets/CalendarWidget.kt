/*
 * Keeps a home-screen calendar widget of payment items up to date. On each periodic update, a
 * background loop goes over the widget ids. It shows a login message when no access token is
 * stored. Otherwise it hands the widget to WidgetsRepository, which either fetches the first
 * portfolio or fetches calendar data for the portfolio chosen for that widget. Rendering goes
 * through the companion's updateAppWidget, which switches between loading, error and content views
 * and caches the last data per widget. Three in-memory maps keyed by widget id hold that data, the
 * item count and the measured size; resizing refreshes the last two and redraws, and deleting
 * clears all three.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.rensara.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val sharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val accessToken = sharedPreferences.getString("mw_access_token", null)
        // When this flag is false, onUpdate does nothing, and every widget keeps whatever it last
        // showed.
        val workExist = sharedPreferences.getBoolean(WidgetUtils.getWidgetUpdateWorkName(context), false)

        if (workExist) {
            // The token and preferences are read once before the loop, so every id in this call
            // sees the same token; the loop itself runs on IO inside WidgetUtils.scope.
            WidgetUtils.scope.launch(Dispatchers.IO) {
                for (appWidgetId in appWidgetIds) {
                    // Ids that WidgetUtils.isWidgetExist rejects are skipped without any message.
                    if (WidgetUtils.isWidgetExist(context, appWidgetId)) {
                        val selectedPortfolioId =
                            sharedPreferences.getString("selectedPortfolio_$appWidgetId", null)

                        if (accessToken == null) {
                            WidgetUtils.showMessage(
                                context,
                                appWidgetManager,
                                appWidgetId,
                                ErrorMessage.LOGIN,
                                WidgetType.CALENDAR
                            )
                        } else {
                            // No stored selectedPortfolio_<id> entry means no portfolio has been
                            // chosen for this widget yet.
                            if (selectedPortfolioId == null) {
                                WidgetsRepository.fetchFirstPortfolio(
                                    context,
                                    appWidgetManager,
                                    appWidgetId,
                                    WidgetType.CALENDAR
                                )
                            } else {
                                WidgetsRepository.fetchCalendarInfo(
                                    context,
                                    appWidgetManager,
                                    appWidgetId,
                                    selectedPortfolioId
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        val editor = context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()

        // The maps live only in memory, so these removals matter only for the current process; the
        // stored portfolio choice is what persists.
        appWidgetIds.forEach { appWidgetId ->
            editor.remove("selectedPortfolio_$appWidgetId")
            widgetDataMap.remove(appWidgetId)
            itemsAmountMap.remove(appWidgetId)
            widgetSizesMap.remove(appWidgetId)
        }

        // All removals are batched in one editor and written asynchronously by apply.
        editor.apply()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val widgetSize = WidgetUtils.getWidgetSize(
            context,
            appWidgetManager,
            appWidgetId,
            widgetSizesMap[appWidgetId],
            newOptions
        )

        // A zero dimension is treated as unusable: returning here keeps the previous size and item
        // count.
        if (widgetSize.width == 0 || widgetSize.height == 0) return

        widgetSizesMap[appWidgetId] = widgetSize

        // The three constants are passed through unchanged, and the fresh size is read back from
        // the map just stored.
        itemsAmountMap[appWidgetId] = WidgetUtils.calculateCalendarItemsCount(
            context,
            appWidgetManager,
            appWidgetId,
            60,
            40,
            16,
            widgetSizesMap[appWidgetId],
            newOptions
        )

        // Redraws only from cached data; without it, the next data update will pick up the new
        // count.
        if (widgetDataMap[appWidgetId] != null) {
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetDataMap[appWidgetId])
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        WidgetUpdateScheduler.scheduleWidgetUpdates(context, WidgetType.CALENDAR)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        // Cancelling takes no widget type, so it is skipped while any portfolio widget is still
        // placed.
        val dashboardIds = WidgetUtils.getWidgetIds(context, WidgetType.PORTFOLIO)
        if (dashboardIds.isEmpty()) {
            WidgetUpdateScheduler.cancelScheduleWidgetUpdates(context)
        }
    }

    companion object {
        /**
         * Last data drawn per widget, read back on resize and by the silent-error check.
         */
        private val widgetDataMap = mutableMapOf<Int, CalendarData>()
        private val itemsAmountMap = mutableMapOf<Int, Int>()
        private val widgetSizesMap = mutableMapOf<Int, WidgetUtils.WidgetSize>()

        /**
         * The state comes from the arguments: data null and no error means loading, a non-null
         * errorMessage means error, and non-null data means content. For example, (null, null)
         * shows only the spinner and pushes at once.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            data: CalendarData? = null,
            errorMessage: String? = null,
            silent: Boolean = false,
            ) {

            val views = RemoteViews(context.packageName, R.layout.calendar_widget)

            val isError = errorMessage != null
            val showDataContent = data?.items?.isNotEmpty() == true
            val isLoading = data == null && !isError

            // A silent error keeps the already shown data on screen
            if (isError && silent && widgetDataMap[appWidgetId] != null) return

            WidgetUtils.setVisibility(views, R.id.calendar_loading_spinner, isLoading)
            // showDataContent already implies data != null, so this is effectively data != null ||
            // isError.
            WidgetUtils.setVisibility(
                views, R.id.calendar_content_layout,
                showDataContent || data != null || isError
            )

            WidgetUtils.setVisibility(views, R.id.calendar_widget_message, isError)
            WidgetUtils.setVisibility(views, R.id.calendar_header, data != null)
            WidgetUtils.setVisibility(views, R.id.calendar_items_container, showDataContent)

            views.setOnClickPendingIntent(
                R.id.calendar_widget_layout,
                WidgetUtils.createPendingIntent(context, appWidgetId, WidgetType.CALENDAR)
            )

            // The content path pushes its views inside configureCalendarContent, not here; passing
            // both data and an error runs both paths.
            if (data != null) {
                widgetDataMap[appWidgetId] = data
                configureCalendarContent(views, context, appWidgetManager, appWidgetId, data)
            }

            if (isError) {
                views.setTextViewText(R.id.calendar_widget_message, errorMessage)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

            if (isLoading) {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        private fun configureCalendarContent(
            views: RemoteViews,
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            data: CalendarData
        ) {
            // Clears earlier rows so repeated draws do not stack items.
            views.removeAllViews(R.id.calendar_items_container)
            val (portfolioName, calendarItems, portfolioCurrency) = data

            views.setTextViewText(R.id.calendar_portfolio_name, portfolioName)

            // An empty list reuses the message view, which updateAppWidget hid when there was no
            // error, and pushes right away.
            if (calendarItems.isEmpty()) {
                WidgetUtils.setVisibility(views, R.id.calendar_widget_message, true)
                views.setTextViewText(
                    R.id.calendar_widget_message, context.getString(R.string.no_data)
                )
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }
            // A cached zero size drops this draw without pushing; a missing size does not stop it,
            // because null?.height == 0 is false.
            if (widgetSizesMap[appWidgetId]?.height == 0 || widgetSizesMap[appWidgetId]?.width == 0) {
                return
            }

            // Before any options change has been seen, the count is computed from the cached size
            // without newOptions.
            val itemsToShow = itemsAmountMap[appWidgetId]
                ?: WidgetUtils.calculateCalendarItemsCount(
                    context, appWidgetManager, appWidgetId,
                    60, 40, 16,
                    widgetSizesMap[appWidgetId],
                )

            // The per-widget flag showPortfolioCurrency_<id> decides which amount and currency
            // fields each row uses.
            val isOveridePortfolioCurrency =
                context.getSharedPreferences("shared", Context.MODE_PRIVATE)
                    .getBoolean("showPortfolioCurrency_$appWidgetId", false)

            // A new main-thread scope is created per draw; rows are built in order with each logo
            // loaded on IO, and the widget is pushed once after the last row.
            CoroutineScope(Dispatchers.Main).launch {
                calendarItems.take(itemsToShow).forEachIndexed { index, item ->
                    val itemView = RemoteViews(context.packageName, R.layout.calendar_widget_item)

                    // primaryLogoURL wins over logoURL, and blank values or the literal text
                    // "null" are skipped. For example, " null " trims to "null" and falls through
                    // to logoURL.
                    val logoURL = when {
                        !item.primaryLogoURL.isNullOrBlank() && item.primaryLogoURL.trim() != "null" -> item.primaryLogoURL.trim()
                        !item.logoURL.isNullOrBlank() && item.logoURL.trim() != "null" -> item.logoURL.trim()
                        else -> null
                    }

                    logoURL?.let {
                        val logoLoaded = withContext(Dispatchers.IO) {
                            WidgetUtils.loadImageIntoRemoteView(
                                context, logoURL, itemView, R.id.calendar_item_logo
                            )
                        }
                        if (logoLoaded) {
                            itemView.setViewVisibility(R.id.calendar_item_logo, View.VISIBLE)
                            itemView.setViewVisibility(
                                R.id.calendar_item_logo_placeholder, View.GONE
                            )
                        } else {
                            WidgetUtils.showLogoPlaceholder(item, itemView)
                        }
                    } ?: run {
                        WidgetUtils.showLogoPlaceholder(item, itemView)
                    }

                    // Any exception from the date conversion shows "N/A" instead of losing the
                    // row.
                    val paymentDate = try {
                        WidgetUtils.getTimeUntilPayment(context, item.paymentDate)

                    } catch (e: Exception) {
                        "N/A"
                    }

                    // With the flag off, a received item uses receivedAmountInCurrency; with it
                    // on, it uses receivedAmount. Unreceived items use the matching total fields.
                    val amount = if (!isOveridePortfolioCurrency) {
                        if (item.received) item.receivedAmountInCurrency else item.totalAmountInCurrency
                    } else {
                        if (item.received) item.receivedAmount else item.totalAmount
                    }
                    // The item's own currency is receivedCurrency once received and divCurrency
                    // before that; the flag replaces both with the portfolio currency.
                    val currency = if (item.received) item.receivedCurrency else item.divCurrency
                    val finalCurrency = if (isOveridePortfolioCurrency) portfolioCurrency else currency
                    val formatter = WidgetUtils.createCurrencyFormatter(context, finalCurrency)

                    itemView.setTextViewText(R.id.calendar_item_name, item.name)
                    itemView.setTextViewText(R.id.calendar_item_ticker, item.ticker)
                    itemView.setTextViewText(R.id.calendar_item_date, paymentDate)
                    WidgetUtils.configureValue(
                        itemView, R.id.calendar_item_amount, amount, formatter, ""
                    )

                    // The separator is hidden on the last shown row only. For example, with 5
                    // items and itemsToShow 3, index 2 has none.
                    views.addView(R.id.calendar_items_container, itemView)
                    itemView.setViewVisibility(
                        R.id.calendar_item_separator,
                        if (index == calendarItems.take(itemsToShow).size - 1) View.GONE else View.VISIBLE
                    )
                }
                // A single push covers all rows, so nothing appears until every logo load has
                // finished.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
