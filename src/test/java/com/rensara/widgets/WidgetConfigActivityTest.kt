/*
 * Drives the widget setup screens under Robolectric. WidgetConfigActivity is built from an
 * ACTION_APPWIDGET_CONFIGURE intent for a widget bound through Launcher, and
 * PortfolioSelectionActivity is the picker it starts for a result. In the main path the test hands
 * the picker's launch intent and result intent between the two activities itself, then saves and
 * checks both the per-widget preferences and the redrawn widget. Other tests cover saving with
 * nothing chosen, the no-token and server-down error screens, and the picker's back button, which
 * reopens the configuration for the same widget id instead of returning a choice.
 */
package com.rensara.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.search.SearchView
import com.rensara.Launcher
import com.rensara.Launcher.context
import com.rensara.Launcher.manager
import com.rensara.MainActivity
import com.rensara.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest {
    @get:Rule
    val widgets = Launcher.WidgetTestRule()
    private val prefs get() = context.getSharedPreferences("shared", 0)

    /**
     * setup() takes the activity through create, start and resume; the widget id arrives as
     * EXTRA_APPWIDGET_ID, the way a launcher sends it.
     */
    private fun configure(id: Int) = Robolectric.buildActivity(
        WidgetConfigActivity::class.java,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    ).setup().get()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * RecyclerView only creates view holders for rows it has laid out, so the list is first
     * measured and laid out at 1000 by 2000. Without this step findViewHolderForAdapterPosition
     * gives null and the !! throws.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun newCalendarWidgetIsConfiguredThroughTheSelectionScreen() {
        Launcher.logIn()
        val id = Launcher.bind(CalendarWidget::class.java, R.layout.calendar_widget, height = 300)
        val config = configure(id)
        Launcher.waitFor { config.shown(R.id.content_layout) }
        assertEquals(context.getString(R.string.config_calendar_title), config.findViewById<TextView>(R.id.widget_config_title).text)
        // For the calendar widget the currency switch is shown.
        assertTrue(config.shown(R.id.currency_switch))

        config.findViewById<View>(R.id.portfolio_input).performClick()
        // Robolectric does not start the picker. The test captures its intent, checks that the
        // intent carries the widget id, and builds the picker from it.
        val request = shadowOf(config).nextStartedActivityForResult
        assertEquals(id, request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val selection = Robolectric.buildActivity(PortfolioSelectionActivity::class.java, request.intent).setup().get()
        val list = selection.findViewById<RecyclerView>(R.id.portfolio_list)
        assertEquals(2, list.adapter!!.itemCount)
        // Typing into the search field filters the adapter at once, from two rows down to one.
        selection.findViewById<SearchView>(R.id.search_view).editText.setText("gro")
        assertEquals(1, list.adapter!!.itemCount)
        // Tapping the row sets RESULT_OK on the picker; its result intent is then handed to the
        // configuration screen as the activity result.
        list.row(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        shadowOf(config).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(selection).resultIntent)
        assertEquals("Growth", config.findViewById<TextView>(R.id.portfolio_input).text.toString())

        config.findViewById<MaterialSwitch>(R.id.currency_switch).isChecked = true
        // Saving writes both keys, returns RESULT_OK with the widget id, which a launcher needs in
        // order to keep a newly added widget, and finishes the screen.
        config.findViewById<View>(R.id.save_button).performClick()
        assertEquals("p-growth", prefs.getString("selectedPortfolio_$id", null))
        assertTrue(prefs.getBoolean("showPortfolioCurrency_$id", false))
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(config.isFinishing)
        // The saved choice is drawn: the SAP dividend, 11 EUR, in the portfolio's dollars.
        val items = { shadowOf(manager).getViewFor(id).findViewById<android.view.ViewGroup>(R.id.calendar_items_container) }
        Launcher.waitFor { items().childCount == 3 }
        // 11 EUR / 0.9 = 12.222… USD, drawn as +$12.22; the SAP item is the third child of the
        // container.
        assertEquals("+$12.22", items().getChildAt(2).findViewById<TextView>(R.id.calendar_item_amount).text.toString())
    }

    @Test
    fun savingWithoutAChoiceAsksForOne() {
        Launcher.logIn()
        val config = configure(Launcher.bind(PortfolioWidget::class.java, R.layout.portfolio_widget))
        Launcher.waitFor { config.shown(R.id.content_layout) }
        // For the portfolio widget the currency switch stays hidden.
        assertFalse(config.shown(R.id.currency_switch))
        config.findViewById<View>(R.id.save_button).performClick()
        // With no portfolio chosen, saving only shows a toast: it writes no selection key and
        // leaves the screen open.
        assertEquals(context.getString(R.string.choose_portfolio_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.all.keys.none { it.startsWith("selectedPortfolio_") })
        assertFalse(config.isFinishing)
    }

    @Test
    fun errorsOfferToOpenTheApp() {
        // There is no logIn call, so the error text is already set when setup returns, with no
        // wait needed.
        val withoutToken = configure(Launcher.bind(PortfolioWidget::class.java, R.layout.portfolio_widget))
        assertEquals(context.getString(R.string.login_application), withoutToken.findViewById<TextView>(R.id.config_error_message).text)
        withoutToken.findViewById<View>(R.id.open_app_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(withoutToken).nextStartedActivity.component!!.className)

        // The server is stopped and the field cleared, not restarted, so the rule's api stays null
        // for the rest of this test.
        widgets.api!!.stop()
        widgets.api = null
        Launcher.logIn()
        val serverDown = configure(Launcher.bind(PortfolioWidget::class.java, R.layout.portfolio_widget))
        Launcher.waitFor { serverDown.shown(R.id.error_layout) }
        assertEquals(context.getString(R.string.network_error), serverDown.findViewById<TextView>(R.id.config_error_message).text)
        // On failure the result is RESULT_CANCELED, which tells the launcher not to add the
        // widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(serverDown).resultCode)
    }

    @Test
    fun selectionBackButtonReturnsToTheSameWidgetsConfiguration() {
        // The picker only passes widget id 7 along; no widget with that id is bound.
        val intent = PortfolioSelectionActivity.createIntent(context, listOf(Portfolio("p-growth", "Growth")), null)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val selection = Robolectric.buildActivity(PortfolioSelectionActivity::class.java, intent).setup().get()
        val toolbar = selection.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        val back = shadowOf(selection).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, back.component!!.className)
        assertEquals(7, back.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // Exactly these flags, so an existing configuration screen is brought back instead of a
        // new one being stacked on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        // The picker finishes with no result intent, so going back does not also deliver a choice.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selection).resultCode)
        assertNull(shadowOf(selection).resultIntent)
        assertTrue(selection.isFinishing)
    }
}
