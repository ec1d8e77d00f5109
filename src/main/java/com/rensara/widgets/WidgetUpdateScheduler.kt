/*
 * Keeps one periodic WorkManager job, keyed by a name from WidgetUtils, that runs
 * WidgetUpdateWorker, and cancels it on request. A SharedPreferences flag stored under that same
 * name records that the job was seen enqueued. While the flag is unset, scheduling also watches
 * the job and refreshes the widgets of the given type once the job enters ENQUEUED. Cancelling
 * clears the flag, so the next schedule call watches and refreshes again.
 */
package com.rensara.widgets

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

object WidgetUpdateScheduler {

    fun scheduleWidgetUpdates(context: Context, widgetType: WidgetType) {
        val workManager = WorkManager.getInstance(context)
        val workName = WidgetUtils.getWidgetUpdateWorkName(context)

        // Runs only while there is a network connection and the battery is not low.
        val requirements = Constraints.Builder()
            .setRequiresDeviceIdle(false)
            .setRequiresCharging(false)
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Repeats every 15 minutes, and each run may start in the last 5 minutes of its period;
        // under the linear policy, a retry from the worker waits 10 s, then 20 s, then 30 s and so
        // on.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            WidgetUpdateWorker::class.java,
            15,
            TimeUnit.MINUTES,
            5,
            TimeUnit.MINUTES
        )
            .setConstraints(requirements)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10000L,
                TimeUnit.MILLISECONDS
            )
            .build()

        val sharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val isScheduled = sharedPreferences.getBoolean(workName, false)
        if (!isScheduled) {
            // Watches the work by its unique name, as KEEP may drop this request for one already
            // enqueued. Each call gives a new LiveData, so the one observed is kept for removal.
            val workInfos = workManager.getWorkInfosForUniqueWorkLiveData(workName)
            // Marks the work as scheduled once enqueued and refreshes the widgets shortly after
            val enqueueListener = object : Observer<List<WorkInfo>> {
                override fun onChanged(workInfo: List<WorkInfo>?) {
                    // A null list, or one with no ENQUEUED entry, leaves the observer attached for
                    // the next change.
                    if (workInfo?.any { it.state == WorkInfo.State.ENQUEUED } == true) {
                        sharedPreferences.edit().putBoolean(workName, true).apply()
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(5000)
                            WidgetUtils.updateWidgets(context, widgetType)
                        }
                        workInfos.removeObserver(this)
                    }
                }
            }
            workInfos.observeForever(enqueueListener)
        }

        // Enqueued after the observer is attached, so the observer can see this enqueue; KEEP
        // leaves an existing job with this name running unchanged.
        workManager.enqueueUniquePeriodicWork(
            workName,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )
    }

    fun cancelScheduleWidgetUpdates(context: Context) {
        val workName = WidgetUtils.getWidgetUpdateWorkName(context)
        val sharedPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE)

        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(workName)

        sharedPreferences.edit().remove(workName).apply()
    }
}
