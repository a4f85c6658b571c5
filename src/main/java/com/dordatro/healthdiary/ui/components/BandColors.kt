package com.dordatro.healthdiary.ui.components

import androidx.compose.ui.graphics.Color

/** Shared palette for clinical band levels. */
object BandColors {
    /**
     * Colours are ARGB with full alpha (FF), light tints so chart content drawn on top stays
     * readable.
     */
    val good = Color(0xFFBBF7D0)       // light green
    val caution = Color(0xFFFEF08A)    // light yellow
    val moderate = Color(0xFFFDBA74)   // light orange
    val high = Color(0xFFFECACA)       // light red
    val severe = Color(0xFFE9D5FF)     // light purple

    /**
     * Exhaustive when over BandLevel, so adding a level fails to compile until it gets a colour
     * here.
     */
    fun of(level: BandLevel): Color = when (level) {
        BandLevel.Good -> good
        BandLevel.Caution -> caution
        BandLevel.Moderate -> moderate
        BandLevel.High -> high
        BandLevel.Severe -> severe
    }
}
