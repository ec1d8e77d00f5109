/*
 * Drives a home-screen portfolio widget. onUpdate reads a stored access token and each widget's
 * selected portfolio id from the "shared" preferences. It then either shows a login message or
 * hands the widget to a WidgetsRepository fetch. The companion's updateAppWidget rebuilds the
 * whole view from data or a message and caches the last data per widget id.
 * onAppWidgetOptionsChanged caches the last size and uses both caches to re-lay out a resized
 * widget without fetching again. onDeleted clears the preferences entry and both caches, while
 * onEnabled and onDisabled start and stop the shared periodic updates.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.rensara.R
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PortfolioWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("mw_access_token", null)
        // The flag is stored under the key returned by getWidgetUpdateWorkName. While it is false
        // or absent, onUpdate does nothing at all for any id.
        val isActiveWorker = sharedPreferences.getBoolean(
            WidgetUtils.getWidgetUpdateWorkName(context),
            false
        )
        if (isActiveWorker) {
            // The outer coroutine walks the ids on the IO dispatcher. Each existing widget then
            // gets its own inner launch, so the fetches for several widgets run concurrently
            // instead of one after another.
            WidgetUtils.scope.launch(Dispatchers.IO) {
                appWidgetIds.forEach { appWidgetId ->
                    if (WidgetUtils.isWidgetExist(context, appWidgetId)) {
                        // The key is per widget, e.g. id 42 reads "selectedPortfolio_42".
                        // onDeleted removes the same key.
                        val selectedPortfolioId = sharedPreferences.getString(
                            "selectedPortfolio_$appWidgetId",
                            null
                        )
                        WidgetUtils.scope.launch(Dispatchers.IO) {
                            // Branch order matters. A missing token shows the login message even
                            // when a portfolio is selected, and only a logged-in widget with no
                            // selection falls back to the first portfolio.
                            when {
                                token == null -> WidgetUtils.showMessage(
                                    context,
                                    appWidgetManager,
                                    appWidgetId,
                                    ErrorMessage.LOGIN,
                                    WidgetType.PORTFOLIO
                                )

                                selectedPortfolioId == null -> WidgetsRepository.fetchFirstPortfolio(
                                    context,
                                    appWidgetManager,
                                    appWidgetId
                                )

                                else -> WidgetsRepository.fetchPortfolioAndStats(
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

    /**
     * The selected-portfolio keys for all deleted ids are removed through one editor, which is
     * applied once after the loop. The cached size and data for those ids are dropped too.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val sharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        appWidgetIds.forEach { appWidgetId ->
            editor.remove("selectedPortfolio_$appWidgetId")
            widgetSizesMap.remove(appWidgetId)
            widgetDataMap.remove(appWidgetId)
        }
        editor.apply()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // The previously cached size and the new options bundle are both passed in, so the helper
        // can work from the new bounds or the old ones.
        val widgetSize = WidgetUtils.getWidgetSize(
            context,
            appWidgetManager,
            appWidgetId,
            widgetSizesMap[appWidgetId],
            newOptions
        )
        // A size with a zero dimension is ignored, so neither the cache nor the shown view
        // changes.
        if (widgetSize.width != 0 && widgetSize.height != 0) {
            widgetSizesMap[appWidgetId] = widgetSize
            this.partialUpdateWidget(context, appWidgetManager, appWidgetId, widgetSize)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The update schedule is tied to the portfolio widget kind and starts when the first
        // instance of this provider is placed.
        WidgetUpdateScheduler.scheduleWidgetUpdates(context, WidgetType.PORTFOLIO)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Updates are shared with the calendar widget, so only cancel them when none of those remain
        if (WidgetUtils.getWidgetIds(context, WidgetType.CALENDAR).isEmpty()) {
            WidgetUpdateScheduler.cancelScheduleWidgetUpdates(context)
        }
    }

    /**
     * Re-lays out only the size-dependent views from cached data. If no data is cached for the id,
     * nothing is sent. partiallyUpdateAppWidget merges these changes into the views already shown,
     * so text and the click intent set by updateAppWidget stay in place.
     */
    private fun partialUpdateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetSize: WidgetUtils.WidgetSize
    ) {
        val (widgetWidth, widgetHeight) = widgetSize
        // Equal sides count as square. For example, 110x110 and 100x180 use the compact layout,
        // while 250x110 shows the logo, the total gains and the large day-gains row.
        val isSquare = widgetWidth <= widgetHeight
        widgetDataMap[appWidgetId]?.let { widgetData ->
            val remoteViews = RemoteViews(context.packageName, R.layout.portfolio_widget)
            // The chart is redrawn at the new width, with the same fixed height that
            // updateAppWidget uses.
            val historyBitmap =
                WidgetUtils.createPriceHistoryChart(
                    context = context,
                    priceData = widgetData.chartData,
                    width = widgetWidth * 1f,
                    height = 102.00001f
                )
            // In the square case, 6 is passed straight to setViewPadding as pixels, while the wide
            // case converts 56dp. updateAppWidget uses 0 and 50dp instead, so padding after a
            // resize can differ from padding after a full update.
            val paddingEnd = if (isSquare) 6 else WidgetUtils.dpToPx(context, 56f)
            val currentCostFontSize = WidgetUtils.getPortfolioCostFontSize(widgetWidth)
            // The day-gains rows are shown only when both the amount and the percent are present.
            val hasDayGains = widgetData.lastDayGainsAmount != null && widgetData.lastDayGainsPercent != null

            remoteViews.setViewPadding(R.id.portfolio_name_container, 0, 0, paddingEnd, 0)
            remoteViews.setViewPadding(R.id.portfolio_current_cost, 0, 0, paddingEnd, 0)
            remoteViews.setTextViewTextSize(R.id.portfolio_current_cost, TypedValue.COMPLEX_UNIT_SP, currentCostFontSize)
            WidgetUtils.setVisibility(remoteViews, R.id.portfolio_today_gains_layout, hasDayGains && !isSquare)
            WidgetUtils.setVisibility(remoteViews, R.id.portfolio_today_gains_layout_small, hasDayGains && isSquare)
            WidgetUtils.setVisibility(remoteViews, R.id.total_gains_layout, !isSquare)
            WidgetUtils.setVisibility(remoteViews, R.id.portfolio_widget_logo, !isSquare)

            remoteViews.setImageViewBitmap(R.id.portfolio_widget_chart, historyBitmap)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews)
        }
    }

    companion object {
        /**
         * Both maps are keyed by appWidgetId and held in memory only, so they are empty again
         * after the process restarts. onDeleted is the only code that removes entries.
         */
        private val widgetSizesMap: MutableMap<Int, WidgetUtils.WidgetSize> = mutableMapOf()
        private val widgetDataMap: MutableMap<Int, PortfolioData> = mutableMapOf()

        /**
         * Builds a fresh RemoteViews and replaces the widget's whole view. With data, the content
         * and chart are shown. With a message, the message text is shown. With neither, only the
         * loading spinner is shown. Passing both shows the content and the message together.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            data: PortfolioData? = null,
            message: String? = null,
            keepExisting: Boolean = false
        ) {
            // No options bundle is passed here, so the cached size from the last resize is given
            // as the earlier value.
            val widgetSize = WidgetUtils.getWidgetSize(
                context,
                appWidgetManager,
                appWidgetId,
                widgetSizesMap[appWidgetId],
            )
            val (widgetWidth, widgetHeight) = widgetSize
            // A zero dimension skips the update entirely, including caching any data passed in.
            if (widgetWidth == 0 || widgetHeight == 0) return
            val remoteViews = RemoteViews(context.packageName, R.layout.portfolio_widget)
            val isDataNotNull = data != null
            val isMessageNotNull = message != null
            // keepExisting lets an error leave the last good content on screen. For example, a
            // failed refresh with cached data returns here, while a first failure with nothing
            // cached still shows the message.
            if (isMessageNotNull && keepExisting && widgetDataMap[appWidgetId] != null)
                return
            val isSquare = widgetWidth <= widgetHeight
            val paddingEnd = if (isSquare) 0 else WidgetUtils.dpToPx(context, 50f)
            val currentCostFontSize = WidgetUtils.getPortfolioCostFontSize(widgetWidth)
            // data?.lastDayGainsAmount != null can only hold when data is non-null, so the smart
            // cast lets data.lastDayGainsPercent be read without a safe call.
            val hasDayGains = data?.lastDayGainsAmount != null && data.lastDayGainsPercent != null
            // Common Views
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_widget_message,
                isMessageNotNull,
            )
            // The spinner is the fallback state, visible only when neither data nor a message was
            // given.
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_loading_spinner,
                !isDataNotNull && !isMessageNotNull,
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_content,
                isDataNotNull,
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_widget_chart,
                isDataNotNull,
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_widget_logo,
                isDataNotNull && !isSquare
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_today_gains_layout,
                hasDayGains && !isSquare
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.portfolio_today_gains_layout_small,
                hasDayGains && isSquare
            )
            WidgetUtils.setVisibility(
                remoteViews,
                R.id.total_gains_layout,
                !isSquare
            )
            remoteViews.setTextViewTextSize(
                R.id.portfolio_current_cost,
                TypedValue.COMPLEX_UNIT_SP,
                currentCostFontSize
            )
            remoteViews.setViewPadding(
                R.id.portfolio_name_container, 0, 0, paddingEnd, 0
            )
            if (data != null) {
                // The data is cached before rendering, so a later resize can redraw through
                // partialUpdateWidget. A message-only update never clears this cache.
                widgetDataMap[appWidgetId] = data

                val currencyFormatter = WidgetUtils.createCurrencyFormatter(
                    context,
                    data.currency
                )
                configureWidgetContent(
                    remoteViews,
                    data,
                    currencyFormatter,
                    context,
                )
                val historyBitmap =
                    WidgetUtils.createPriceHistoryChart(
                        context = context,
                        priceData = data.chartData,
                        width = widgetWidth * 1f,
                        height = 102.00001f
                    )

                remoteViews.setImageViewBitmap(R.id.portfolio_widget_chart, historyBitmap)
            }

            if (message != null) {
                remoteViews.setTextViewText(R.id.portfolio_widget_message, message)
            }

            // The click intent must be set on every full update, because updateAppWidget replaces
            // the entire view tree and would otherwise lose the intent.
            remoteViews.setOnClickPendingIntent(
                R.id.portfolio_widget_layout,
                WidgetUtils.createPendingIntent(context, appWidgetId, WidgetType.PORTFOLIO)
            )

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }

        /**
         * Fills in the text for the name, the current cost and the gain labels. The labels for
         * both the small and the large today rows are always set, because visibility is decided
         * separately by size.
         */
        private fun configureWidgetContent(
            views: RemoteViews,
            portfolioData: PortfolioData,
            currencyFormat: NumberFormat,
            context: Context
        ) {
            val name = portfolioData.name
            val currentCost = portfolioData.currentCost
            val gainAmount = portfolioData.totalGainsAmount
            val gainPercent = portfolioData.totalGainsPercent
            val dayGainsAmount = portfolioData.lastDayGainsAmount
            val dayGainsPercent = portfolioData.lastDayGainsPercent

            // Portfolio card
            views.setTextViewText(R.id.portfolio_name, name)
            views.setTextViewText(R.id.portfolio_current_cost, currencyFormat.format(currentCost))
            views.setTextViewText(
                R.id.portfolio_today_gains_label,
                context.getString(R.string.today_title)
            )
            views.setTextViewText(
                R.id.portfolio_today_gains_label_small,
                context.getString(R.string.today_title)
            )
            views.setTextViewText(R.id.total_gains_label, context.getString(R.string.total_title))

            // Day gains are configured only when both values exist, matching the hasDayGains
            // visibility check. Total gains are always configured, even if their values are null.
            if (dayGainsAmount != null && dayGainsPercent != null) {
                views.configureGains(
                    PortfolioGainsView(
                        amount = dayGainsAmount,
                        percent = dayGainsPercent,
                        amountGreenLabel = R.id.portfolio_today_gains_amount_positive,
                        amountRedLabel = R.id.portfolio_today_gains_amount_negative,
                        percentGreenLabel = R.id.portfolio_today_gains_percent_positive,
                        percentRedLabel = R.id.portfolio_today_gains_percent_negative,
                        amountSmallGreenLabel = R.id.portfolio_today_gains_amount_positive_small,
                        amountSmallRedLabel = R.id.portfolio_today_gains_amount_negative_small,
                        percentSmallGreenLabel = R.id.portfolio_today_gains_percent_positive_small,
                        percentSmallRedLabel = R.id.portfolio_today_gains_percent_negative_small,
                    ).toGainViews(),
                    currencyFormat
                )
            }
            // Total gains have no small variants, because their layout is hidden in the square
            // form.
            views.configureGains(
                PortfolioGainsView(
                    amount = gainAmount,
                    percent = gainPercent,
                    amountGreenLabel = R.id.total_gains_value_positive,
                    amountRedLabel = R.id.total_gains_value_negative,
                    percentGreenLabel = R.id.total_gains_percent_positive,
                    percentRedLabel = R.id.total_gains_percent_negative,
                ).toGainViews(),
                currencyFormat
            )
        }

        /**
         * For each GainItem, percent values are formatted with decimalFormat and a "%" suffix, and
         * amounts with the currency formatter. A null value hides the item's view. When the item
         * names a hiddenViewId, that view is set GONE so only one of the paired labels remains.
         */
        fun RemoteViews.configureGains(
            gains: List<GainItem>,
            defaultFormatter: NumberFormat,
        ) {
            for ((value, viewId, isPercent, hiddenViewId) in gains) {
                val numberFormat = if (isPercent) WidgetUtils.decimalFormat else defaultFormatter
                val suffix = if (isPercent) "%" else ""
                WidgetUtils.configureValue(this, viewId, value, numberFormat, suffix)
                setViewVisibility(viewId, if (value == null) View.GONE else View.VISIBLE)
                if (hiddenViewId != null) {
                    setViewVisibility(hiddenViewId, View.GONE)
                }
            }
        }
    }
}
