/*
 * Date range choices, each pairing a display label with a day count; ALL has none.
 */
package com.dordatro.healthdiary.ui.viewmodel

enum class DateRangeFilter(val label: String, val days: Int?) {
    ALL("All Time", null),
    LAST_7("Last 7 Days", 7),
    LAST_30("Last 30 Days", 30),
    LAST_90("Last 90 Days", 90)
}
