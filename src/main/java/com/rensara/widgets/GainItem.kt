/*
 * Pairs an optional value with a view id, a percent flag and an optional second view id.
 */
package com.rensara.widgets

data class GainItem(
    val value: Double?,
    val viewId: Int,
    val isPercent: Boolean,
    val oppositeViewId: Int?
)
