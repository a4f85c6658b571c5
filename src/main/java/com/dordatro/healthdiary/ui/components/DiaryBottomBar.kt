/*
 * Renders a Material 3 navigation bar with one item per DiaryTab value, marks the item equal to
 * current as selected, and reports taps through onSelect. The bar holds no selection state of its
 * own, so the caller must feed the chosen tab back in as current.
 */
package com.dordatro.healthdiary.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Bottom navigation between History / Graphs / References. */
@Composable
fun DiaryBottomBar(current: DiaryTab, onSelect: (DiaryTab) -> Unit) {
    // Items are listed by hand, so a new DiaryTab entry also needs its own item added here.
    NavigationBar {
        NavigationBarItem(
            selected = current == DiaryTab.History,
            onClick = { onSelect(DiaryTab.History) },
            icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
            label = { Text("תעודת בריאות") },
        )
        NavigationBarItem(
            selected = current == DiaryTab.Graphs,
            onClick = { onSelect(DiaryTab.Graphs) },
            icon = { Icon(Icons.AutoMirrored.Filled.ShowChart, contentDescription = null) },
            label = { Text("גרפים") },
        )
        NavigationBarItem(
            selected = current == DiaryTab.References,
            onClick = { onSelect(DiaryTab.References) },
            icon = { Icon(Icons.Filled.Book, contentDescription = null) },
            label = { Text("ערכי ייחוס") },
        )
    }
}
