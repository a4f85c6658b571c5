package com.dordatro.healthdiary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordatro.healthdiary.data.MedicalLinks
import com.dordatro.healthdiary.ui.components.DiaryBottomBar
import com.dordatro.healthdiary.ui.components.DiaryTab

/** The MedicalLinks catalogue under its topics; a tapped link opens its URL. */
@Composable
fun ReferencesScreen(onTabSelected: (DiaryTab) -> Unit) {
    val uriHandler = LocalUriHandler.current
    Scaffold(bottomBar = { DiaryBottomBar(DiaryTab.References, onTabSelected) }) { padding ->
        LazyColumn(
            modifier            = Modifier.fillMaxSize().padding(padding),
            contentPadding      = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (topic in MedicalLinks.topics) {
                item { Text(topic, style = MaterialTheme.typography.titleLarge) }
                items(MedicalLinks.all.filter { it.topic == topic }) { link ->
                    Card(Modifier.fillMaxWidth().clickable { uriHandler.openUri(link.url) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(link.title, fontWeight = FontWeight.SemiBold)
                            Text(link.publisher, style = MaterialTheme.typography.labelMedium)
                            Text(link.summary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
