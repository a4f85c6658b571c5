/*
 * Holds the descriptive fields of one medical reference link.
 */
package com.dordatro.healthdiary.data

data class MedicalLink(
    val title: String,
    val publisher: String,
    val url: String,
    val topic: String,
    val summary: String
)
