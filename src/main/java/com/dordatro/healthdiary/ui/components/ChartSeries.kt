/*
 * Pairs an ordered list of optional values with the color used to draw it.
 */
package com.dordatro.healthdiary.ui.components

import androidx.compose.ui.graphics.Color

data class ChartSeries(val values: List<Float?>, val color: Color)
