/*
 * Loads portfolio, stats and dividend-calendar data over the network for home-screen widgets and
 * hands the results to the widget update functions. Each fetch function launches a coroutine on
 * WidgetUtils.scope with Dispatchers.IO and returns once it is launched, so callers do not wait
 * for the network work. Every request goes through safeApiCall, which turns a failure into an
 * ErrorMessage and either shows it on the widget or, for "Not found", falls back to
 * fetchFirstPortfolio. That fallback saves the first portfolio id for the widget and reruns the
 * matching fetch with fallBackToFirst false, so a second "Not found" shows NO_DATA rather than
 * falling back again.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

object WidgetsRepository {
    /**
     * Details are fetched before stats because the stats request needs the currency taken from the
     * details. If either call fails, the coroutine ends, and safeApiCall has already shown a
     * message or started the fallback.
     */
    suspend fun fetchPortfolioAndStats(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        portfolioId: String,
        fallBackToFirst: Boolean = true
    ) {
        // The suspend modifier does not make this function wait, since the work runs in a separate
        // coroutine launched on the shared scope.
        WidgetUtils.scope.launch(Dispatchers.IO) {

            val detailResult = safeApiCall(context, appWidgetManager, appWidgetId, WidgetType.PORTFOLIO, fallBackToFirst) {
                NetworkService.fetchPortfolioById(context, portfolioId)
            } ?: return@launch

            val currency = WidgetUtils.extractCurrency(context, detailResult)
            val portfolioName = detailResult.getString("name")

            val stats = safeApiCall(context, appWidgetManager, appWidgetId, WidgetType.PORTFOLIO, fallBackToFirst) {
                NetworkService.fetchPortfolioStats(context, portfolioId, currency)
            } ?: return@launch

            val stat = stats.optJSONObject("overview")
            val chart = stats.optJSONObject("chart")

            // The widget is drawn only when both the overview and chart objects are present;
            // otherwise it shows NO_DATA.
            if (stat != null && chart != null) {
                val series = chart.optJSONArray("series")
                // Only the first series is plotted.
                val allSeriesData = series?.optJSONObject(0)
                val chartValues = mutableListOf<Double>()
                if (allSeriesData != null) {
                    val data = allSeriesData.optJSONArray("data")
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            val item = data.optJSONObject(i)
                            val yValue = item?.optDouble("y")
                            // A null item or a missing or non-numeric y is skipped, because
                            // optDouble returns NaN in those cases. For example, data
                            // [{y:1.5},{},{y:"x"}] becomes [1.5].
                            if (yValue != null && !yValue.isNaN()) {
                                chartValues.add(yValue)
                            }
                        }
                    }
                }

                // These values stay NaN when missing. Only the two last-day values below are
                // turned into null.
                val currentCost = stat.optDouble("currentCost")
                val incomeTotal = stat.optDouble("incomeTotal")
                val incomePercent = stat.optDouble("incomePercent")
                val lastDayGainsAmount = stat.optDouble("lastDayGainsAmount")
                val lastDayGainsPercent = stat.optDouble("lastDayGainsPercent")


                // This child coroutine moves the widget update onto the main thread.
                launch(Dispatchers.Main) {
                    PortfolioWidget.updateAppWidget(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        PortfolioData(
                            portfolioName,
                            currentCost,
                            incomeTotal,
                            incomePercent,
                            if (lastDayGainsAmount.isNaN()) null else lastDayGainsAmount,
                            if (lastDayGainsPercent.isNaN()) null else lastDayGainsPercent,
                            currency,
                            chartValues
                        )
                    )
                }
            } else {
                launch(Dispatchers.Main) {
                    WidgetUtils.showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        ErrorMessage.NO_DATA,
                        WidgetType.PORTFOLIO
                    )
                }
            }
        }
    }

    /**
     * Results come back through callbacks on the main thread. A success that carries no array is
     * passed on as an empty JSONArray.
     */
    suspend fun fetchPortfoliosForConfig(
        context: Context,
        onSuccess: (JSONArray) -> Unit,
        onError: (ErrorMessage) -> Unit
    ) {
        WidgetUtils.scope.launch(Dispatchers.IO) {
            val res = NetworkService.fetchPortfolios(context)
            val json = res.getOrNull()
            val error = res.exceptionOrNull()

            // The failure is mapped through handleException, in the same way safeApiCall maps it.
            if (res.isFailure) {
                withContext(Dispatchers.Main) {
                    onError(handleException(error))
                }
            } else {
                withContext(Dispatchers.Main) {
                    onSuccess(json ?: JSONArray())
                }
            }
        }
    }

    /**
     * safeApiCall gets false here, so a "Not found" while listing portfolios shows NO_DATA instead
     * of calling this function again.
     */
    suspend fun fetchFirstPortfolio(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetType: WidgetType = WidgetType.PORTFOLIO
    ) {
        WidgetUtils.scope.launch(Dispatchers.IO) {
            val result = safeApiCall(context, appWidgetManager, appWidgetId, widgetType, false) {
                NetworkService.fetchPortfolios(context)
            } ?: return@launch

            // optJSONObject(0) returns null for an empty list, so firstPortfolioId is null in that
            // case as well.
            val firstPortfolio = result.optJSONObject(0)
            val firstPortfolioId = firstPortfolio?.opt("id") as String?
            if (result.length() == 0 || firstPortfolioId == null) {
                WidgetUtils.showMessage(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    ErrorMessage.NO_DATA,
                    widgetType)
            } else {
                // The key holds one entry per widget, so widget 42 uses "selectedPortfolio_42".
                // Writing it replaces that widget's earlier selection, and apply saves it
                // asynchronously.
                val sharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
                sharedPreferences.edit().putString("selectedPortfolio_$appWidgetId", firstPortfolioId).apply()

                // The matching fetch is rerun with fallBackToFirst false, so this id is never
                // replaced by another fallback.
                when (widgetType) {
                    WidgetType.PORTFOLIO -> {
                        fetchPortfolioAndStats(context, appWidgetManager, appWidgetId, firstPortfolioId, false)
                    }
                    WidgetType.CALENDAR -> {
                        fetchCalendarInfo(context, appWidgetManager, appWidgetId, firstPortfolioId, false)
                    }
                }
            }
        }
    }

    /**
     * Uses the same two-step order as fetchPortfolioAndStats: details provide the name and
     * currency, and the currency is then passed to the calendar request.
     */
    suspend fun fetchCalendarInfo(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        portfolioId: String,
        fallBackToFirst: Boolean = true
    ) {
        WidgetUtils.scope.launch(Dispatchers.IO) {

            val detailResult = safeApiCall(context, appWidgetManager, appWidgetId, WidgetType.CALENDAR, fallBackToFirst) {
                NetworkService.fetchPortfolioById(context, portfolioId)
            } ?: return@launch

            val portfolioName = detailResult.getString("name")
            val currency = WidgetUtils.extractCurrency(context, detailResult)
            val calendarResult = safeApiCall(context, appWidgetManager, appWidgetId, WidgetType.CALENDAR, fallBackToFirst) {
                NetworkService.fetchCalendarInfo(context, portfolioId, currency)
            } ?: return@launch

            // A missing or empty items array leaves calendarItems empty. Unlike the portfolio
            // path, the widget is still updated and does not show NO_DATA.
            val calendarJson = calendarResult.optJSONArray("items")
            val calendarItems = mutableListOf<CalendarItem>()
            val itemCount = calendarJson?.length() ?: 0

            if (calendarJson != null && itemCount > 0) {
                for (i in 0 until itemCount) {
                    val calendarItem = calendarJson.getJSONObject(i)
                    // Keep only the date part of the timestamp
                    val date = calendarItem.optString("paymentDate", "N/A")
                        .let { if (it != "N/A") it.split("T")[0] else it }

                    // Fields read with get* must be present, or a JSONException is thrown.
                    // totalAmountInCurrency falls back to totalAmount, the received amounts fall
                    // back to 0.0, and received falls back to false.
                    calendarItems.add(
                        CalendarItem(
                            calendarItem.getString("name"),
                            calendarItem.getString("ticker"),
                            calendarItem.getDouble("totalAmount"),
                            calendarItem.optDouble("totalAmountInCurrency", calendarItem.getDouble("totalAmount")),
                            calendarItem.optDouble("receivedAmount", 0.0),
                            calendarItem.optDouble("receivedAmountInCurrency", 0.0),
                            date,
                            calendarItem.getString("currency"),
                            calendarItem.getString("divCurrency"),
                            calendarItem.getString("receivedCurrency"),
                            calendarItem.optBoolean("received", false),
                            calendarItem.getString("primaryLogoURL"),
                            calendarItem.getString("logoURL"),
                            calendarItem.getInt("type")
                        )
                    )
                }
            }

            // The update runs even when the list is empty.
            launch(Dispatchers.Main) {
                CalendarWidget.updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    CalendarData(
                        portfolioName,
                        calendarItems,
                        currency
                    )
                )
            }
        }
    }




    /**
     * Runs block and returns its value on success. On failure it returns null after showing a
     * message or starting the fallback, and callers treat null as the signal to stop. A success
     * whose value is null also returns null, but no message is shown.
     */
    suspend fun <T> safeApiCall(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetType: WidgetType,
        fallBackToFirst: Boolean = true,
        block: suspend () -> Result<T>
    ): T? {
        // block runs in the caller's coroutine, so the request finishes before this function
        // decides anything.
        val result = block()
        val error = result.exceptionOrNull()

        return if (result.isFailure) {
            val errorMessage = handleException(error)

            // A "Not found" failure does not show a message. It falls back to the user's first
            // portfolio, which also overwrites the saved selection for this widget. Within that
            // fallback (fallBackToFirst false) it shows NO_DATA instead.
            when {
                errorMessage == ErrorMessage.NO_DATA && fallBackToFirst -> {
                    fetchFirstPortfolio(context, appWidgetManager, appWidgetId, widgetType)
                }
                else -> {
                    WidgetUtils.showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        errorMessage,
                        widgetType
                    )
                }
            }
            // The same null is returned whether a message was shown or the fallback fetch was
            // launched.
            null
        } else {
            result.getOrNull()
        }
    }

    /**
     * Matches the exact message text only. A null throwable or any other text gives SERVER_ERROR,
     * while "Token expired" gives RESTART.
     */
    private fun handleException(e: Throwable?): ErrorMessage =
        when (e?.message) {
            "Not found" -> ErrorMessage.NO_DATA
            "Network error" -> ErrorMessage.NETWORK_ERROR
            "Token expired" -> ErrorMessage.RESTART
            else -> ErrorMessage.SERVER_ERROR
        }
}
