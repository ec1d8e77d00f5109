/*
 * Holds a portfolio's cost, total and optional last-day gains, currency and chart data.
 */
package com.rensara.widgets

data class PortfolioData(
    val name: String,
    val currentCost: Double,
    val totalGainsAmount: Double,
    val totalGainsPercent: Double,
    val lastDayGainsAmount: Double?,
    val lastDayGainsPercent: Double?,
    val currency: String,
    val chartData: List<Any>
)
