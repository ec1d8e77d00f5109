/*
 * Runs PortfolioWidget under Robolectric against the portfolio API server and checks what the
 * widget draws. Each test logs in or leaves the token out, places the widget through Launcher, and
 * then polls with Launcher.waitFor until the expected views show before asserting on them.
 * Per-widget state lives in the "shared" preferences under selectedPortfolio_<id>, which tests
 * seed before placing and check afterwards. Tests that stop or replace the rule's API server
 * assign a fresh one to widgets.api at their end.
 */
package com.rensara.widgets

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rensara.Launcher
import com.rensara.Launcher.context
import com.rensara.Launcher.manager
import com.rensara.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PortfolioWidgetTest {
    /**
     * widgets.api holds the running server that the widget's requests reach; a test that stops it
     * has to assign a new one.
     */
    @get:Rule
    val widgets = Launcher.WidgetTestRule()
    /**
     * A getter, so each use fetches the preferences again; mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = context.getSharedPreferences("shared", 0)

    /**
     * Both helpers read the view Robolectric builds from the widget's latest RemoteViews, so they
     * see only what the last full update drew.
     */
    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()
    private fun shown(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    @Test
    fun placedWidgetSchedulesUpdatesAndDrawsTheFirstPortfolio() {
        Launcher.logIn()
        val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        // The flag stored under the update work's name is already true when place returns, before
        // anything has been drawn.
        assertTrue(prefs.getBoolean(WidgetUtils.getWidgetUpdateWorkName(context), false))
        Launcher.waitFor { shown(id, R.id.portfolio_content) }
        // No selection: the first portfolio is taken and saved as this widget's.
        assertEquals("p-growth", prefs.getString("selectedPortfolio_$id", null))
        assertEquals("Growth", text(id, R.id.portfolio_name))
        // 10 x 178 USD + 5 x 121.5 EUR at 0.9 EUR a dollar.
        assertEquals("$2,455.00", text(id, R.id.portfolio_current_cost))
        assertEquals("+$24.44", text(id, R.id.portfolio_today_gains_amount_positive))
        // The widget draws a gain in one of two views, chosen by its sign: a rise fills the
        // positive view and hides the negative one.
        assertTrue(shown(id, R.id.portfolio_today_gains_amount_positive))
        assertTrue(!shown(id, R.id.portfolio_today_gains_amount_negative))
        assertEquals("+$288.33", text(id, R.id.total_gains_value_positive))
        // This checks only that a chart image was set on the ImageView, not what it shows.
        assertNotNull((shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.portfolio_widget_chart)).drawable)
    }

    @Test
    fun selectedPortfolioIsDrawnInItsCurrencyWithLossesInTheNegativeViews() {
        Launcher.logIn()
        // The key is written for id 1 before the widget exists, so the test relies on place
        // handing out id 1.
        prefs.edit().putString("selectedPortfolio_1", "p-income").commit()
        val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        Launcher.waitFor { shown(id, R.id.portfolio_content) }
        assertEquals("Income", text(id, R.id.portfolio_name))
        // 40 x 38.5 USD in euros, down 0.5 USD a share today.
        assertEquals("€1,386.00", text(id, R.id.portfolio_current_cost))
        // 40 × -0.5 = -20 USD, and -20 × 0.9 = -18 EUR; the sign appears in the text and also
        // picks the negative view.
        assertEquals("-€18.00", text(id, R.id.portfolio_today_gains_amount_negative))
        assertTrue(shown(id, R.id.portfolio_today_gains_amount_negative))
        assertTrue(!shown(id, R.id.portfolio_today_gains_amount_positive))
        assertEquals("-€234.00", text(id, R.id.total_gains_value_negative))
        assertTrue(!shown(id, R.id.total_gains_value_positive))
    }

    @Test
    fun messagesForNoTokenExpiredTokenAndNoServer() {
        // There is no logIn call here, so there is no token, and the widget asks the user to log
        // in.
        val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        // A lambda, so each call reads the message view as it was last drawn.
        val message = { text(id, R.id.portfolio_widget_message) }
        Launcher.waitFor { shown(id, R.id.portfolio_widget_message) }
        assertEquals(context.getString(R.string.login_application), message())
        // The server does not accept this token, so the next update draws the restart message.
        Launcher.logIn("unknown-token")
        Launcher.update(PortfolioWidget::class.java, id)
        Launcher.waitFor { message() == context.getString(R.string.restart_application) }
        Launcher.logIn()
        // The token is valid but the server is down, so the request fails and the network error is
        // drawn; a new server is then started so that widgets.api again holds a running one.
        widgets.api!!.stop()
        Launcher.update(PortfolioWidget::class.java, id)
        Launcher.waitFor { message() == context.getString(R.string.network_error) }
        widgets.api = Launcher.startApi()
    }

    @Test
    fun notFoundListOrFirstPortfolioShowsNoDataWithoutFallingBackAgain() {
        Launcher.logIn()
        // The regular server is swapped for one on the same port. It answers 404 to everything
        // until list is set, and after that answers 200 only on paths ending in /portfolios.
        widgets.api!!.stop()
        // The list is synchronized because the server's handler thread appends to it while the
        // test thread reads it.
        val requests = Collections.synchronizedList(mutableListOf<String>())
        var list: String? = null
        val api = HttpServer.create(InetSocketAddress("127.0.0.1", URI(context.getString(R.string.API_BASE_URL)).port), 0)
        api.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path.substringAfterLast('/'))
            val body = list?.takeIf { exchange.requestURI.path.endsWith("/portfolios") }?.toByteArray()
            // -1 tells HttpServer that the response has no body, which matches the 404 case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        api.start()
        try {
            val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
            val noData = { shown(id, R.id.portfolio_widget_message) && text(id, R.id.portfolio_widget_message) == context.getString(R.string.no_data) }
            // The list call itself gets a 404, so the widget shows no_data.
            Launcher.waitFor(noData)
            list = """[{"id":"p-gone"}]"""
            // Now the list names p-gone, but the request for p-gone itself gets a 404.
            Launcher.update(PortfolioWidget::class.java, id)
            Launcher.waitFor { requests.size >= 3 }
            // The pause before the exact comparison lets a fourth request, if the widget sent one,
            // land in requests and fail the check.
            Launcher.settle(500)
            // Expected are one list call from placing, then one list call and one p-gone call from
            // the update. The 404 for p-gone leads to no_data, with no second fallback to the
            // list.
            assertEquals(listOf("portfolios", "portfolios", "p-gone"), requests.toList())
            assertTrue(noData())
        } finally {
            // Done in finally so the port is freed and the regular server is back even when an
            // assertion fails.
            api.stop(0)
            widgets.api = Launcher.startApi()
        }
    }

    @Test
    fun unknownSelectionFallsBackResizeRedrawsTapOpensDashboardDeleteClears() {
        Launcher.logIn()
        // The server answers 404 for p-gone, so the widget falls back to the first portfolio and
        // saves p-growth over the stored id.
        prefs.edit().putString("selectedPortfolio_1", "p-gone").commit()
        val id = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        Launcher.waitFor { shown(id, R.id.portfolio_content) && prefs.getString("selectedPortfolio_$id", null) == "p-growth" }
        assertTrue(shown(id, R.id.total_gains_layout))

        // A size of 150 by 150; the asserts below expect it to drop the total gains row and show
        // the small today-gains layout.
        val square = android.os.Bundle().apply {
            putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)
            putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150)
        }
        context.sendBroadcast(android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setClass(context, PortfolioWidget::class.java)
            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, square))
        // Robolectric drops partial updates; the launcher keeps the new size, and the next update draws it.
        manager.updateAppWidgetOptions(id, square)
        Launcher.update(PortfolioWidget::class.java, id)
        Launcher.waitFor { !shown(id, R.id.total_gains_layout) }
        assertTrue(shown(id, R.id.portfolio_today_gains_layout_small))

        // Tapping the widget's root fires its click intent; the started activity is then read from
        // the application's shadow.
        shadowOf(manager).getViewFor(id).performClick()
        val tap = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        // The deep link carries the selected portfolio's id, and the package manager has to
        // resolve it to MainActivity.
        assertEquals("portfolioapp://dashboard/p-growth", tap.dataString)
        assertEquals("com.rensara.MainActivity", context.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)

        // Removing the widget has to delete its saved selection.
        Launcher.removeAll(PortfolioWidget::class.java)
        assertEquals(null, prefs.getString("selectedPortfolio_$id", null))
    }
}
