/*
 * Holds the entry form with each measurement kept as editable text, plus save status; timestamp
 * defaults to when the state is built.
 */
package com.dordatro.healthdiary.ui.viewmodel

data class EntryFormState(
    val timestamp: Long = System.currentTimeMillis(),
    val bloodPressureSys: String = "",
    val bloodPressureDia: String = "",
    val pulseRate: String = "",
    val oxygenSaturation: String = "",
    val weight: String = "",
    val bloodGlucose: String = "",
    val isSaving: Boolean = false,
    val saveSuccess: Boolean = false,
    val errorMessage: String? = null
)
