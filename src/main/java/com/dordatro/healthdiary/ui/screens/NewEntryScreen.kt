package com.dordatro.healthdiary.ui.screens

import androidx.compose.runtime.Composable
import com.dordatro.healthdiary.ui.viewmodel.EntryViewModel

@Composable
fun NewEntryScreen(vm: EntryViewModel, onBack: () -> Unit) {
}
