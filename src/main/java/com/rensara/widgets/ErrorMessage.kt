/*
 * Lists five error kinds as plain constants that carry no data.
 */
package com.rensara.widgets

enum class ErrorMessage {
    NETWORK_ERROR,
    SERVER_ERROR,
    LOGIN,
    RESTART,
    NO_DATA
}
