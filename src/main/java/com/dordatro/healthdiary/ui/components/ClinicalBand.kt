package com.dordatro.healthdiary.ui.components

/** A clinical reference band covering [low, high) at the given level. */
data class ClinicalBand(
    val low: Float,
    val high: Float,
    val level: BandLevel,
    val label: String,
)
