/*
 * Drives the add-or-edit form for one health log. It keeps an EntryFormState in a flow the screen
 * observes, and fills that state from a stored log when it is given an id. Field edits and
 * timestamp changes each replace the state with an updated copy. On save, the text fields are
 * checked, turned into numbers and passed to the repository as an insert or an update. The nested
 * Factory supplies the repository, user and optional log id when the view model is created.
 */
package com.dordatro.healthdiary.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.data.HealthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class EntryViewModel(
    private val repository: HealthRepository,
    private val userId: Long,
    private val existingLogId: Long? = null
) : ViewModel() {

    private val _formState = MutableStateFlow(EntryFormState())
    val formState: StateFlow<EntryFormState> = _formState.asStateFlow()

    /**
     * Loading runs in a coroutine, so the form first shows its defaults. The loaded log then
     * replaces the whole state, including any edits made before the load finished. If no log has
     * that id, the defaults stay. Null measurements become empty text.
     */
    init {
        if (existingLogId != null) {
            viewModelScope.launch {
                repository.getLogById(existingLogId)?.let { log ->
                    _formState.value = EntryFormState(
                        timestamp = log.timestamp,
                        bloodPressureSys = log.bloodPressureSys?.toString() ?: "",
                        bloodPressureDia = log.bloodPressureDia?.toString() ?: "",
                        pulseRate = log.pulseRate?.toString() ?: "",
                        oxygenSaturation = log.oxygenSaturation?.toString() ?: "",
                        weight = log.weight?.toString() ?: "",
                        bloodGlucose = log.bloodGlucose?.toString() ?: ""
                    )
                }
            }
        }
    }

    /**
     * True whenever a log id was passed in, even if that log was never found.
     */
    fun isEdit(): Boolean = existingLogId != null

    fun updateTimestamp(time: Long) {
        _formState.value = _formState.value.copy(timestamp = time)
    }
    /**
     * Field keys are fixed strings, and an unknown key leaves the state unchanged. For example,
     * updateField("pulse", "72") sets only pulseRate. The text is not checked until save.
     */
    fun updateField(field: String, value: String) {
        _formState.value = when (field) {
            "sys" -> _formState.value.copy(bloodPressureSys = value)
            "dia" -> _formState.value.copy(bloodPressureDia = value)
            "pulse" -> _formState.value.copy(pulseRate = value)
            "spo2" -> _formState.value.copy(oxygenSaturation = value)
            "weight" -> _formState.value.copy(weight = value)
            "glucose" -> _formState.value.copy(bloodGlucose = value)
            else -> _formState.value
        }
    }
    fun setToNow() {
        _formState.value = _formState.value.copy(timestamp = System.currentTimeMillis())
    }

    /**
     * The screen follows the result through isSaving, saveSuccess and errorMessage on formState.
     */
    fun save() {
        val state = _formState.value
        viewModelScope.launch {
            // The log is built from the snapshot taken before launch; the state writes copy the
            // current state, so edits made while saving stay.
            _formState.value = _formState.value.copy(isSaving = true)
            try {
                // A blank field is stored as null; text that is no number, such as "12a", fails
                // the save with a message and stores nothing.
                require(listOf(state.bloodPressureSys, state.bloodPressureDia, state.pulseRate, state.oxygenSaturation, state.bloodGlucose)
                    .all { it.isBlank() || it.toIntOrNull() != null } && (state.weight.isBlank() || state.weight.toFloatOrNull() != null)) {
                    "Enter whole numbers (weight may have decimals)"
                }
                // A new entry gets logId 0, while an edit keeps its existing id. For example,
                // weight "72.5" becomes 72.5f and a blank sys field becomes null.
                val log = HealthLog(
                    logId = existingLogId ?: 0L,
                    userId = userId,
                    timestamp = state.timestamp,
                    bloodPressureSys = state.bloodPressureSys.toIntOrNull(),
                    bloodPressureDia = state.bloodPressureDia.toIntOrNull(),
                    pulseRate = state.pulseRate.toIntOrNull(),
                    oxygenSaturation = state.oxygenSaturation.toIntOrNull(),
                    weight = state.weight.toFloatOrNull(),
                    bloodGlucose = state.bloodGlucose.toIntOrNull()
                )
                // Whether to update or insert depends only on whether an id was given when the
                // view model was created.
                if (existingLogId != null) {
                    repository.updateLog(log)
                } else {
                    repository.insertLog(log)
                }
                // saveSuccess is set only here and is never reset inside this class.
                _formState.value = _formState.value.copy(isSaving = false, saveSuccess = true, errorMessage = null)
            } catch (e: Exception) {
                // Only the failure path sets errorMessage; a later successful save clears it.
                _formState.value = _formState.value.copy(isSaving = false, errorMessage = e.message ?: "Failed to save entry")
            }
        }
    }

    /**
     * Holds the constructor arguments so the view model provider can build an EntryViewModel with
     * them.
     */
    class Factory(
        private val repository: HealthRepository,
        private val userId: Long,
        private val existingLogId: Long? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // This accepts EntryViewModel or any of its supertypes, which keeps the unchecked cast
            // valid. Any other class throws.
            if (modelClass.java.isAssignableFrom(EntryViewModel::class.java)) {
                return EntryViewModel(repository, userId, existingLogId) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
