package com.rensara.widgets

/**
 * Last-day gains are nullable, so consumers must handle their absence.
 */
data class PortfolioData(
    val portfolioName: String,
    val currentCost: Double,
    val incomeTotal: Double,
    val incomePercent: Double,
    val lastDayGainsAmount: Double?,
    val lastDayGainsPercent: Double?,
    val currency: String,
    val chartData: List<Any>
)
