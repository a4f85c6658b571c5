package com.dordatro.healthdiary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordatro.healthdiary.ui.viewmodel.EntryViewModel
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Form for a new log, or for an existing one when the view model was given its id; closes itself once saved. */
@Composable
fun NewEntryScreen(vm: EntryViewModel, onBack: () -> Unit) {
    val state by vm.formState.collectAsState()
    var pickDate by remember { mutableStateOf(false) }
    // The date chosen in the date picker (UTC midnight, as DatePicker gives it) while the time picker is open.
    var pickedDate by remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(state.saveSuccess) { if (state.saveSuccess) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (vm.isEdit()) "Edit Entry" else "New Entry") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(SimpleDateFormat("MMM d, yyyy  h:mm a", Locale.getDefault()).format(Date(state.timestamp)), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { vm.setToNow() }) { Text("Now") }
                OutlinedButton(onClick = { pickDate = true }) { Text("Pick date & time") }
            }
            listOf(
                Triple("sys", "Systolic", state.bloodPressureSys),
                Triple("dia", "Diastolic", state.bloodPressureDia),
                Triple("pulse", "Pulse", state.pulseRate),
                Triple("spo2", "SpO2 (%)", state.oxygenSaturation),
                Triple("weight", "Weight (lb)", state.weight),
                Triple("glucose", "Glucose (mg/dL)", state.bloodGlucose),
            ).forEach { (key, label, value) ->
                OutlinedTextField(
                    value = value,
                    onValueChange = { vm.updateField(key, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    singleLine = true,
                )
            }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { vm.save() }, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) { Text("Save") }
        }
    }

    if (pickDate) {
        // DatePicker works in UTC, so it gets the entry's local date as a UTC time.
        val dateState = rememberDatePickerState(state.timestamp + TimeZone.getDefault().getOffset(state.timestamp))
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = { TextButton(onClick = { pickDate = false; pickedDate = dateState.selectedDateMillis }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("Cancel") } },
        ) { DatePicker(dateState) }
    }

    pickedDate?.let { date ->
        val time = Instant.ofEpochMilli(state.timestamp).atZone(ZoneId.systemDefault())
        val timeState = rememberTimePickerState(time.hour, time.minute)
        AlertDialog(
            onDismissRequest = { pickedDate = null },
            confirmButton = {
                TextButton(onClick = {
                    val day = Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC).toLocalDate()
                    vm.updateTimestamp(day.atTime(timeState.hour, timeState.minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    pickedDate = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickedDate = null }) { Text("Cancel") } },
            text = { TimePicker(timeState) },
        )
    }
}
