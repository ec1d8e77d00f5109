/*
 * Holds one portfolio's name, its currency and its calendar items.
 */
package com.rensara.widgets

data class CalendarData(
    val portfolioName: String,
    val items: List<CalendarItem>,
    val portfolioCurrency: String
)
