/*
 * Five severity steps, from Good to Severe, each given a color by BandColors.of.
 */
package com.dordatro.healthdiary.ui.components

enum class BandLevel { Good, Caution, Moderate, High, Severe }
