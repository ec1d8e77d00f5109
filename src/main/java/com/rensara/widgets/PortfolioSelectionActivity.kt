/*
 * Lets the user pick one portfolio from a list passed in the launching intent, with a search
 * field, and returns the pick as an activity result. createIntent packs the list and the current
 * selection. onCreate unpacks them, sends the search text to the adapter's filter, and ends with
 * RESULT_OK when an item is tapped. Up navigation instead cancels and goes back to
 * WidgetConfigActivity.
 */
package com.rensara.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.search.SearchBar
import com.google.android.material.search.SearchView
import com.rensara.R

/**
 * Activity in charge of letting the user select the preferred
 * portfolio a widget must be tied to.
 */
class PortfolioSelectionActivity : AppCompatActivity() {
    private lateinit var adapter: PortfolioAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_config_portfolio_selection)

        // A missing list becomes empty. The preselected portfolio may be null and is passed to the
        // adapter as it is.
        val portfolios = intent.getParcelableArrayListExtra<Portfolio>(EXTRA_PORTFOLIOS) ?: listOf()
        val selected = intent.getParcelableExtra<Portfolio>(EXTRA_SELECTED)

        val searchBar = findViewById<SearchBar>(R.id.search_input)
        val searchView = findViewById<SearchView>(R.id.search_view)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.choose_portfolio)
        searchBar.hint = getString(R.string.search_hint)

        toolbar.setNavigationOnClickListener {
            val previousActivityIntent = Intent(this,WidgetConfigActivity::class.java)
            // Passes the widget id back, or 0 when the launching intent has none.
            previousActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0))
            // With both flags, an existing configuration activity on the stack is brought forward
            // and gets this intent, rather than a new copy being created.
            previousActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The caller sees a cancelled result with no selection.
            setResult(RESULT_CANCELED)
            startActivity(previousActivityIntent)
            finish()
        }

        searchBar.setOnClickListener {
            searchView.show()
        }

        // The watcher reads the lateinit adapter only when the text changes, which can only happen
        // after the adapter is assigned below.
        searchView.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchBar.textView.text = s.toString()
                adapter.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Tapping a portfolio ends the activity with the choice under EXTRA_SELECTED_PORTFOLIO.
        adapter = PortfolioAdapter(portfolios, selected) { portfolio ->
            val i = Intent().putExtra(EXTRA_SELECTED_PORTFOLIO, portfolio)
            setResult(RESULT_OK, i)
            finish()
        }

        findViewById<RecyclerView>(R.id.portfolio_list).apply {
            layoutManager = LinearLayoutManager(this@PortfolioSelectionActivity)
            adapter = this@PortfolioSelectionActivity.adapter
        }
        // Uses the same adapter instance as the main list, so both lists show whatever the adapter
        // holds after filtering.
        findViewById<RecyclerView>(R.id.portfolio_list_in_search_view).apply {
            layoutManager = LinearLayoutManager(this@PortfolioSelectionActivity)
            adapter = this@PortfolioSelectionActivity.adapter
        }
    }

    companion object {
        private const val EXTRA_PORTFOLIOS = "portfolios"
        private const val EXTRA_SELECTED = "selected"
        /**
         * Public because callers read the result under this key. The other two keys are used only
         * inside this class.
         */
        const val EXTRA_SELECTED_PORTFOLIO = "selected_portfolio"

        fun createIntent(
            context: Context,
            portfolios: List<Portfolio>,
            selected: Portfolio?
        ): Intent {
            return Intent(context, PortfolioSelectionActivity::class.java).also {
                // The extra takes an ArrayList, so the given list is copied into one.
                it.putParcelableArrayListExtra(EXTRA_PORTFOLIOS, ArrayList(portfolios))
                it.putExtra(EXTRA_SELECTED, selected)
            }
        }
    }
}
