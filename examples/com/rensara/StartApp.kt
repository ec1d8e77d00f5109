/*
 * Drives the app under Robolectric the way a launcher would: it starts the local portfolio API
 * server, builds MainActivity, stores a login token, places a portfolio widget and a calendar
 * widget, then runs the main looper until both show their data and prints the texts each widget
 * shows. shownTexts reads the view Robolectric's widget manager renders for a widget id.
 */
package com.rensara

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rensara.widgets.CalendarWidget
import com.rensara.widgets.PortfolioWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as a launcher would, with the portfolio API stand-in, and prints
 * what each widget shows. Run it with the README's start command; it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val api = Launcher.startApi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.superclass.simpleName}")
        Launcher.logIn()
        val portfolio = Launcher.place(PortfolioWidget::class.java, R.layout.portfolio_widget)
        val calendar = Launcher.place(CalendarWidget::class.java, R.layout.calendar_widget, height = 300)
        // Both widgets fill in through coroutines that post back to the main looper, so the texts
        // are printed only once each widget shows more than three; otherwise waitFor fails after
        // ten seconds.
        Launcher.waitFor { shownTexts(portfolio).size > 3 && shownTexts(calendar).size > 3 }
        println("Portfolio widget: " + shownTexts(portfolio).joinToString(" | "))
        println("Calendar widget: " + shownTexts(calendar).joinToString(" | "))
        api.stop()
    }

    private fun shownTexts(id: Int): List<String> {
        fun walk(view: View): List<String> = when {
            // A hidden view adds no text, and neither do its children, so parts the widget has
            // hidden stay out of the list.
            view.visibility != View.VISIBLE -> listOf()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> listOf()
        }
        return walk(shadowOf(Launcher.manager).getViewFor(id))
    }
}
