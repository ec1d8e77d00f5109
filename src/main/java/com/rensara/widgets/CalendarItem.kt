/*
 * Describes one calendar entry for a security: its name and ticker, total and received amounts,
 * each with a converted amount and its own currency field, the payment date, a received flag,
 * optional logo URLs and an integer type code.
 */
package com.rensara.widgets

data class CalendarItem(
    val name: String,
    val ticker: String,
    val totalAmount: Double,
    val totalAmountInCurrency: Double,
    val receivedAmount: Double,
    val receivedAmountInCurrency: Double,
    val paymentDate: String,
    val currency: String,
    val divCurrency: String,
    val receivedCurrency: String,
    val received: Boolean,
    val primaryLogoURL: String?,
    val logoURL: String?,
    val type: Int
)
