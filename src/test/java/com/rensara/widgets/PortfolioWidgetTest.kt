package com.rensara.widgets

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rensara.Launcher
import com.rensara.Launcher.context
import com.rensara.Launcher.manager
import com.rensara.R
import com.rensara.stubs.PortfolioApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortfolioWidgetTest {
    private lateinit var api: PortfolioApiServer
    private val prefs get() = context.getSharedPreferences("shared", 0)

    @Before
    fun setUp() {
        api = Launcher.startApi()
    }

    @After
    fun tearDown() {
        Launcher.settle()
        api.stop()
    }

    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()
    private fun shown(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    @Test
    fun placedWidgetSchedulesUpdatesAndDrawsTheFirstPortfolio() {
        Launcher.logIn()
        val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        assertTrue(prefs.getBoolean(WidgetUtils.getWidgetUpdateWorkName(context), false))
        Launcher.update(PortfolioWidget::class.java, id)
        Launcher.waitFor { shown(id, R.id.portfolio_content) }
        // No selection: the first portfolio is taken and saved as this widget's.
        assertEquals("p-growth", prefs.getString("selectedPortfolio_$id", null))
        assertEquals("Growth", text(id, R.id.portfolio_name))
        // 10 x 178 USD + 5 x 121.5 EUR at 0.9 EUR a dollar.
        assertEquals("$2,455.00", text(id, R.id.portfolio_current_cost))
        assertEquals("+$24.44", text(id, R.id.portfolio_today_gains_amount_positive))
        assertTrue(shown(id, R.id.portfolio_today_gains_amount_positive))
        assertTrue(!shown(id, R.id.portfolio_today_gains_amount_negative))
        assertEquals("+$288.33", text(id, R.id.total_gains_value_positive))
        assertNotNull((shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.portfolio_widget_chart)).drawable)
    }
}
