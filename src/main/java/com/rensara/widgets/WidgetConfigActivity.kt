/*
 * Lets the user configure a newly placed widget. It first works out whether the widget belongs to
 * the calendar provider or the portfolio provider. It then loads the user's portfolios if a token
 * is stored, and lets the user pick one through PortfolioSelectionActivity. On save it writes the
 * choice under keys ending in the widget id, refreshes that widget and returns RESULT_OK. The
 * choice lives in selectedPortfolio, which the selection result sets and save reads; the loaded
 * list is handed to the selection screen.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.rensara.R
import kotlinx.coroutines.launch

/**
 * Opened by the launcher when a widget is placed: the user picks the widget's portfolio (and, for
 * the calendar, whether amounts show in the portfolio currency), which is saved per widget id.
 */
class WidgetConfigActivity : AppCompatActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * This stays PORTFOLIO unless the bound provider is CalendarWidget. It decides the title,
     * whether the currency switch shows and which widgets save refreshes.
     */
    private var widgetType = WidgetType.PORTFOLIO
    private var portfolios: List<Portfolio> = listOf()
    private var selectedPortfolio: Portfolio? = null

    private val portfolioSelection = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only an OK result changes the choice. Backing out of the selection keeps the earlier
            // portfolio and the field's text.
            selectedPortfolio = result.data?.getParcelableExtra(PortfolioSelectionActivity.EXTRA_SELECTED_PORTFOLIO)
            findViewById<TextInputEditText>(R.id.portfolio_input).setText(selectedPortfolio?.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_config)
        // Leaving any way but through save cancels the widget.
        setResult(RESULT_CANCELED)

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // A widget with no info gives a null provider, and it is then set up as a portfolio
        // widget.
        val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider
        if (provider?.className == CalendarWidget::class.java.name) widgetType = WidgetType.CALENDAR
        val isCalendar = widgetType == WidgetType.CALENDAR

        findViewById<TextView>(R.id.widget_config_title).setText(
            if (isCalendar) R.string.config_calendar_title else R.string.config_portfolio_title
        )
        // Only the calendar widget reads showPortfolioCurrency_<id>.
        findViewById<View>(R.id.currency_switch).visibility = if (isCalendar) View.VISIBLE else View.GONE

        findViewById<TextInputEditText>(R.id.portfolio_input).setOnClickListener {
            portfolioSelection.launch(
                PortfolioSelectionActivity.createIntent(this, portfolios, selectedPortfolio)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            )
        }
        findViewById<Button>(R.id.save_button).setOnClickListener { save() }
        findViewById<Button>(R.id.open_app_button).setOnClickListener {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }

        // This is the token the app stores under mw_access_token in the file named shared. Without
        // it no request is made, and the login error takes the form's place.
        val token = getSharedPreferences("shared", Context.MODE_PRIVATE).getString("mw_access_token", null)
        if (token == null) {
            showError(WidgetUtils.getErrorString(this, ErrorMessage.LOGIN))
        } else {
            loadPortfolios()
        }
    }

    private fun loadPortfolios() {
        findViewById<View>(R.id.config_preloader).visibility = View.VISIBLE
        // The preloader stays up until a callback hides it, either by showing the form or through
        // showError.
        WidgetUtils.scope.launch {
            WidgetsRepository.fetchPortfoliosForConfig(
                this@WidgetConfigActivity,
                onSuccess = { json ->
                    portfolios = (0 until json.length()).map { i ->
                        json.getJSONObject(i).let { Portfolio(it.getString("id"), it.getString("name")) }
                    }
                    findViewById<View>(R.id.config_preloader).visibility = View.GONE
                    if (portfolios.isEmpty()) {
                        // An empty list shows the no-data message instead of the form, so nothing
                        // can be picked or saved.
                        showError(getString(R.string.portfolios_no_data))
                    } else {
                        findViewById<View>(R.id.content_layout).visibility = View.VISIBLE
                    }
                },
                onError = { error -> showError(WidgetUtils.getErrorString(this@WidgetConfigActivity, error)) }
            )
        }
    }

    /**
     * Both the preloader and the form are hidden, so the error layout is all that shows, whatever
     * point loading had reached.
     */
    private fun showError(message: String) {
        findViewById<View>(R.id.config_preloader).visibility = View.GONE
        findViewById<View>(R.id.content_layout).visibility = View.GONE
        findViewById<TextView>(R.id.config_error_message).text = message
        findViewById<View>(R.id.error_layout).visibility = View.VISIBLE
    }

    private fun save() {
        val portfolio = selectedPortfolio
        // Saving without a choice keeps the screen open with a toast, and the result stays
        // RESULT_CANCELED.
        if (portfolio == null) {
            Toast.makeText(this, R.string.choose_portfolio_toast, Toast.LENGTH_SHORT).show()
            return
        }
        val editor = getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
            .putString("selectedPortfolio_$appWidgetId", portfolio.id)
        // Only calendar widgets store the currency flag, taken from the switch's checked state.
        if (widgetType == WidgetType.CALENDAR) {
            editor.putBoolean(
                "showPortfolioCurrency_$appWidgetId",
                findViewById<MaterialSwitch>(R.id.currency_switch).isChecked
            )
        }
        // The preferences are applied before the widget update so that the refresh reads the new
        // portfolio. apply changes the in-memory values at once and writes to disk later.
        editor.apply()
        WidgetUtils.updateWidgets(this, widgetType, intArrayOf(appWidgetId))
        // The launcher keeps the widget only on RESULT_OK carrying the same widget id; finish
        // hands that result back.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
