/*
 * Refreshes every portfolio and calendar widget on the IO dispatcher when the periodic schedule
 * runs it, and maps any error to a WorkManager result.
 */
package com.rensara.widgets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.UnknownHostException

class WidgetUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val context = applicationContext
            val portfolioWidgetIds = WidgetUtils.getWidgetIds(context, WidgetType.PORTFOLIO)
            val calendarWidgetIds = WidgetUtils.getWidgetIds(context, WidgetType.CALENDAR)

            // When no widgets are placed, the run succeeds without any update.
            if (portfolioWidgetIds.isEmpty() && calendarWidgetIds.isEmpty()) {
                return@withContext Result.success()
            }

            WidgetUtils.updateWidgets(context, WidgetType.PORTFOLIO, portfolioWidgetIds)
            WidgetUtils.updateWidgets(context, WidgetType.CALENDAR, calendarWidgetIds)

            return@withContext Result.success()
        } catch (throwable: Exception) {
            // Network errors ask for a retry, which waits by the schedule's backoff; any other
            // exception fails this run.
            return@withContext when (throwable) {
                is ConnectException, is UnknownHostException -> Result.retry()
                else -> Result.failure()
            }
        }
    }
}
