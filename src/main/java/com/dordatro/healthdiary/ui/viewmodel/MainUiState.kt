/*
 * Holds one immutable snapshot of main-screen state: users, selected user, logs, derived health
 * figures, date filter and loading flag.
 */
package com.dordatro.healthdiary.ui.viewmodel

import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.data.User

/**
 * Defaults give an empty, still-loading state: no users or logs, no selection, null figures and
 * the ALL filter.
 */
data class MainUiState(
    val users: List<User> = emptyList(),
    val selectedUser: User? = null,
    val logs: List<HealthLog> = emptyList(),
    val estimatedA1c: Double? = null,
    val currentBmi: Double? = null,
    val filter: DateRangeFilter = DateRangeFilter.ALL,
    val isLoading: Boolean = true,
)
