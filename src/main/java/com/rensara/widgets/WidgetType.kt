/*
 * Identifies which kind of widget an update, message or schedule concerns.
 */
package com.rensara.widgets

enum class WidgetType {
    PORTFOLIO,
    CALENDAR,
}
