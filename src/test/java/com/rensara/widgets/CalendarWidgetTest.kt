/*
 * Places calendar widgets through Launcher and reads what Robolectric renders for them.
 * WidgetTestRule runs the portfolio API server for each test and removes every widget afterwards.
 * The tests cover how many dividend rows fit the widget's height, the currency and logo shown, the
 * empty-portfolio message, and the periodic update work. That work picks a portfolio again for
 * widgets that lost theirs, and it is cancelled once the calendar provider is disabled.
 * Preferences are written before a widget is placed, because its first update reads them.
 */
package com.rensara.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.rensara.Launcher
import com.rensara.Launcher.context
import com.rensara.Launcher.manager
import com.rensara.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTest {
    @get:Rule
    val widgets = Launcher.WidgetTestRule()
    private val prefs get() = context.getSharedPreferences("shared", 0)

    private fun items(id: Int) = shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.calendar_items_container)
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun calendarShowsAsManyItemsAsFitInPortfolioCurrencyWhenChosen() {
        Launcher.logIn()
        // Widget ids start at 1 in each test's fresh environment, so these keys belong to the
        // widget placed next; the assertion below checks this.
        prefs.edit().putString("selectedPortfolio_1", "p-growth").putBoolean("showPortfolioCurrency_1", true).commit()
        // (200 - 40 - 16) / 60 rounds down to 2 items.
        val id = Launcher.place(CalendarWidget::class.java, R.layout.calendar_widget, height = 200)
        assertEquals(1, id)
        // Rows appear only after the widget's fetch posts back, so they are counted once the first
        // row shows.
        Launcher.waitFor { items(id).childCount > 0 }
        assertEquals(2, items(id).childCount)
        val received = items(id).getChildAt(0)
        assertEquals("Apple", text(received, R.id.calendar_item_name))
        // With the portfolio currency chosen, Apple's amount shows in dollars with a plus sign.
        assertEquals("+$2.50", text(received, R.id.calendar_item_amount))
        val next = items(id).getChildAt(1)
        assertEquals("in 3 days", text(next, R.id.calendar_item_date))
        // The last row shown has no separator under it.
        assertEquals(View.GONE, next.findViewById<View>(R.id.calendar_item_separator).visibility)
    }

    @Test
    fun amountsStayInTheDividendCurrencyAndMissingLogosShowTheTicker() {
        Launcher.logIn()
        prefs.edit().putString("selectedPortfolio_1", "p-growth").commit()
        // The widget is made taller so that the third row, SAP, is shown as well.
        val id = Launcher.place(CalendarWidget::class.java, R.layout.calendar_widget, height = 300)
        Launcher.waitFor { items(id).childCount == 3 }
        val sap = items(id).getChildAt(2)
        // Without showPortfolioCurrency, the amount keeps the dividend's own currency, which is
        // euros for SAP.
        assertEquals("+€11.00", text(sap, R.id.calendar_item_amount))
        assertEquals("SAP", text(sap, R.id.calendar_item_logo_placeholder))
        assertEquals(View.VISIBLE, sap.findViewById<View>(R.id.calendar_item_logo_placeholder).visibility)
        // Apple's logo comes from the server.
        assertEquals(View.VISIBLE, items(id).getChildAt(1).findViewById<View>(R.id.calendar_item_logo).visibility)
    }

    @Test
    fun emptyCalendarShowsNoData() {
        Launcher.logIn()
        prefs.edit().putString("selectedPortfolio_1", "p-income").commit()
        // This portfolio has no dividends, so the message takes the rows' place while the header
        // still names the portfolio.
        val id = Launcher.place(CalendarWidget::class.java, R.layout.calendar_widget)
        val message = { shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.calendar_widget_message) }
        Launcher.waitFor { message().visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.no_data), message().text.toString())
        assertEquals("Income", shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.calendar_portfolio_name).text.toString())
    }

    @Test
    fun workerUpdatesBothWidgetsAndStopsWithTheLastOne() {
        Launcher.logIn()
        val portfolio = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        val calendar = Launcher.place(CalendarWidget::class.java, R.layout.calendar_widget)
        val workName = WidgetUtils.getWidgetUpdateWorkName(context)
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName).get().single() }
        // The test waits until the first update has stored the calendar widget's portfolio. It
        // then removes both widgets' choices, so the worker's run has to set them again.
        Launcher.waitFor { prefs.getString("selectedPortfolio_$calendar", null) != null }
        prefs.edit().remove("selectedPortfolio_$portfolio").remove("selectedPortfolio_$calendar").commit()

        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The test driver runs the periodic work only once its constraints and its period delay
        // are both marked as met.
        driver.setAllConstraintsMet(work().id)
        driver.setPeriodDelayMet(work().id)
        // The worker's updates take each widget's first portfolio again.
        Launcher.waitFor {
            prefs.getString("selectedPortfolio_$portfolio", null) == "p-growth" &&
                prefs.getString("selectedPortfolio_$calendar", null) == "p-growth"
        }

        // Pending refreshes are let finish before the removal, so none of them writes a key back
        // afterwards.
        Launcher.settle()
        // Removing the portfolio widget clears the portfolio saved for it, as the assertion shows.
        Launcher.removeAll(PortfolioWidget::class.java)
        assertEquals(null, prefs.getString("selectedPortfolio_$portfolio", null))
        // The launcher removes both widgets; the last one disables its provider.
        org.robolectric.util.ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(manager), "widgetInfos").clear()
        // The system sends this broadcast after a provider's last widget goes. Disabling only the
        // calendar provider is enough to cancel the unique update work.
        Launcher.broadcast(CalendarWidget::class.java, android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(work().state == WorkInfo.State.CANCELLED)
    }
}
