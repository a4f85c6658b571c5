/*
 * Holds the state for the main health-diary screen and publishes it through uiState: the users,
 * the selected user, that user's logs within a date range, and estimated A1c and BMI. Three
 * coroutines started in init do the work. One adds a default user when the database has none. One
 * resolves the selected user from the user list. One reloads logs and metrics whenever the
 * selection, filter or user list changes. Public methods only write the selected-id and filter
 * flows or call the repository, and the collectors rebuild uiState from those changes.
 */
package com.dordatro.healthdiary.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.data.HealthRepository
import com.dordatro.healthdiary.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class MainViewModel(private val repository: HealthRepository) : ViewModel() {

    /**
     * Null means nothing is chosen yet; the resolving collector then falls back to the first user
     * in the list.
     */
    private val _selectedUserId = MutableStateFlow<Long?>(null)
    val selectedUserId: StateFlow<Long?> = _selectedUserId.asStateFlow()

    /**
     * Starts at ALL and changes only through setFilter.
     */
    private val _filter = MutableStateFlow(DateRangeFilter.ALL)

    /**
     * Stays shared for 5 seconds after the last subscriber leaves, so a brief resubscription does
     * not restart the query; it holds an empty list until the first emission.
     */
    val users: StateFlow<List<User>> = repository.getAllUsers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        // Create a default user when the database has none yet
        viewModelScope.launch {
            // Selecting the inserted id lets the resolver pick it up as soon as it appears in the
            // user list.
            if (repository.getUserCount() == 0) {
                val defaultId = repository.insertUser(User(name = "Me"))
                _selectedUserId.value = defaultId
            }
        }

        viewModelScope.launch {
            users.combine(_selectedUserId) { list, selectedId -> list to selectedId }
                .collect { (list, selectedId) ->
                    val resolved = when {
                        // An id missing from the list resolves to null, for example a
                        // just-inserted user before the list re-emits, so selectedUser stays null
                        // until then.
                        selectedId != null -> list.firstOrNull { it.userId == selectedId }
                        list.isNotEmpty() -> list.first()
                        else -> null
                    }
                    // Writing only on change keeps the combine from re-triggering itself; with a
                    // null selection and users [A, B], this sets the id to A.
                    if (resolved != null && _selectedUserId.value != resolved.userId) {
                        _selectedUserId.value = resolved.userId
                    }
                    _uiState.value = _uiState.value.copy(
                        users = list,
                        selectedUser = resolved
                    )
                }
        }

        viewModelScope.launch {
            // flatMapLatest cancels the previous log query whenever the id, filter or list
            // changes, so logs from a former selection never reach uiState.
            combine(_selectedUserId, _filter, users) { userId, range, list -> Triple(userId, range, list) }
                .flatMapLatest { (userId, range, userList) ->
                    if (userId != null) {
                        val user = userList.firstOrNull { it.userId == userId }
                        val logsFlow = if (range.days == null) {
                            repository.getLogsForUser(userId)
                        } else {
                            val end = System.currentTimeMillis()
                            // Converts days to milliseconds; for example, 7 days gives 7 ×
                            // 86,400,000 = 604,800,000 ms before now.
                            val start = end - range.days.toLong() * 24L * 60L * 60L * 1000L
                            repository.getLogsForUserInRange(userId, start, end)
                        }
                        logsFlow.map { logs -> Triple(logs, range, user) }
                    } else {
                        flowOf(
                            Triple(emptyList(), range, null)
                        )
                    }
                }
                .collect { (logs, range, user) ->
                    val end = System.currentTimeMillis()
                    // Rebuilds the window at collection time for the A1c query; ALL uses 0 as the
                    // start, which covers all history.
                    val start = if (range.days == null) 0L else end - range.days.toLong() * 24L * 60L * 60L * 1000L
                    val a1c = user?.let { repository.calculateEstimatedA1c(it.userId, start, end) }
                    // Uses the weight from the newest log that has one; a missing weight or height
                    // is passed to the repository as null.
                    val bmi = repository.calculateBmi(
                        weightLbs = logs.filter { it.weight != null }.maxByOrNull { it.timestamp }?.weight,
                        heightInches = user?.heightInches
                    )
                    // Keeps the previously shown user when the id is not found in the current
                    // list.
                    _uiState.value = _uiState.value.copy(
                        selectedUser = user ?: _uiState.value.selectedUser,
                        logs = logs,
                        estimatedA1c = a1c,
                        currentBmi = bmi,
                        filter = range,
                        isLoading = false
                    )
                }
        }
    }

    fun selectUser(userId: Long) {
        _selectedUserId.value = userId
    }

    fun setFilter(range: DateRangeFilter) {
        _filter.value = range
    }

    fun addUser(name: String, heightInches: Float? = null) {
        viewModelScope.launch {
            // Trims the name before inserting it, and the returned id becomes the new selection.
            val id = repository.insertUser(User(name = name.trim(), heightInches = heightInches))
            _selectedUserId.value = id
        }
    }

    fun updateUser(user: User) {
        viewModelScope.launch {
            repository.updateUser(user)
        }
    }

    fun deleteUser(user: User) {
        viewModelScope.launch {
            // Awaited first, so the selection is only moved after the delete call returns.
            repository.deleteUser(user)
            // A deleted selection moves to the first remaining user, if any.
            if (_selectedUserId.value == user.userId) _selectedUserId.value = repository.getAllUsers().first().firstOrNull()?.userId
        }
    }

    fun deleteLog(log: HealthLog) {
        viewModelScope.launch {
            repository.deleteLog(log)
        }
    }

    suspend fun exportJson(): String = repository.exportAllToJson()

    suspend fun importJson(json: String) {
        repository.importFromJson(json)
    }

    class Factory(private val repository: HealthRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Accepts a request for MainViewModel or any supertype of it; any other class throws.
            if (modelClass.java.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
