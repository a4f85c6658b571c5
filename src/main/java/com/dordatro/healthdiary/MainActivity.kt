/*
 * Builds the whole screen flow: the activity hands its content to one composable that owns the
 * navigation controller and a graph of five routes. History is the start destination, and the
 * graphs and references tabs are pushed above it or popped back to it. One MainViewModel is
 * created before the graph and shared by the history and graphs screens. The entry route builds
 * its own EntryViewModel from a user id and, when editing, a log id.
 */
package com.dordatro.healthdiary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dordatro.healthdiary.ui.components.DiaryTab
import com.dordatro.healthdiary.ui.screens.AboutScreen
import com.dordatro.healthdiary.ui.screens.GraphsScreen
import com.dordatro.healthdiary.ui.screens.HistoryScreen
import com.dordatro.healthdiary.ui.screens.NewEntryScreen
import com.dordatro.healthdiary.ui.screens.ReferencesScreen
import com.dordatro.healthdiary.ui.viewmodel.EntryViewModel
import com.dordatro.healthdiary.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // תצוגה מקצה לקצה (סרגלי מערכת שקופים)
        enableEdgeToEdge() 
        setContent {
            // הפעלת ה-NavGraph של הניווט
            HealthDiaryApp()
        }
    }
}

/**
 * The MainViewModel made here is owned by the activity's view model store, so it survives
 * switching between routes.
 */
@Composable
fun HealthDiaryApp() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The cast needs the manifest to name HealthDiaryApplication as the application class; any
    // other class makes it throw.
    val app = context.applicationContext as HealthDiaryApplication
    val repository = app.repository

    // MainViewModel is shared between the History and Graphs routes.
    val mainViewModel: MainViewModel = viewModel(factory = MainViewModel.Factory(repository))

    // History must stay the start destination, because every tab switch pops back to or up to the
    // "history" entry and relies on it being at the bottom of the stack.
    NavHost(navController, startDestination = "history") {

        // ── History (default tab) ────────────────────────────────────────────
        composable("history") {
            HistoryScreen(
                viewModel = mainViewModel,
                onNavigateToNewEntry = { userId ->
                    navController.navigate("entry/$userId")
                },
                onNavigateToEditEntry = { userId, logId ->
                    navController.navigate("entry/$userId?logId=$logId")
                },
                onNavigateToAbout = { navController.navigate("about") },
                onSelectTab = { tab ->
                    when (tab) {
                        DiaryTab.History -> { /* already here */ }
                        // Popping to history (kept) before pushing leaves at most one tab above
                        // it; e.g. with a stack of history then references, choosing Graphs gives
                        // history then graphs, and Back returns to history.
                        DiaryTab.Graphs -> navController.navigate("graphs") {
                            popUpTo("history") { inclusive = false }
                            launchSingleTop = true
                        }
                        DiaryTab.References -> navController.navigate("references") {
                            popUpTo("history") { inclusive = false }
                            launchSingleTop = true
                        }
                    }
                }
            )
        }

        // ── Graphs ───────────────────────────────────────────────────────────
        composable("graphs") {
            GraphsScreen(
                vm = mainViewModel,
                onTabSelected = { tab ->
                    when (tab) {
                        // Returns to the existing history entry instead of pushing a new one, so
                        // its screen state is kept.
                        DiaryTab.History -> navController.popBackStack("history", inclusive = false)
                        DiaryTab.Graphs -> { /* already here */ }
                        DiaryTab.References -> navController.navigate("references") {
                            popUpTo("history") { inclusive = false }
                            launchSingleTop = true
                        }
                    }
                }
            )
        }

        // ── References ───────────────────────────────────────────────────────
        composable("references") {
            ReferencesScreen(
                onTabSelected = { tab ->
                    when (tab) {
                        DiaryTab.History -> navController.popBackStack("history", inclusive = false)
                        DiaryTab.Graphs -> navController.navigate("graphs") {
                            popUpTo("history") { inclusive = false }
                            launchSingleTop = true
                        }
                        DiaryTab.References -> { /* already here */ }
                    }
                }
            )
        }

        // ── New / Edit Entry ─────────────────────────────────────────────────
        composable(
            route = "entry/{userId}?logId={logId}",
            arguments = listOf(
                navArgument("userId") { type = NavType.LongType },
                navArgument("logId") { type = NavType.LongType; defaultValue = -1L }
            )
        ) { backStack ->
            val userId = backStack.arguments?.getLong("userId") ?: return@composable
            // A route without the logId query, such as entry/5, leaves the default of -1.
            val logIdArg = backStack.arguments?.getLong("logId") ?: -1L
            // Only positive ids count as an existing log: entry/5?logId=12 edits log 12, while -1
            // or 0 becomes null for a new entry.
            val existingLogId = if (logIdArg > 0L) logIdArg else null

            // Scoped to this back stack entry, so each navigation to the entry route gets a fresh
            // view model, and the factory's ids are read only when it is first created.
            val entryVm: EntryViewModel = viewModel(
                factory = EntryViewModel.Factory(repository, userId, existingLogId)
            )
            // Back pops only this entry, returning to the route that opened it.
            NewEntryScreen(vm = entryVm, onBack = { navController.popBackStack() })
        }

        // ── About ───────────────────────────────────────────────────────────
        composable("about") {
            AboutScreen(onBack = { navController.popBackStack() })
        }
    }
}
