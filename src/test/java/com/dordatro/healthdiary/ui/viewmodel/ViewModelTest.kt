package com.dordatro.healthdiary.ui.viewmodel

import com.dordatro.healthdiary.data.AppDatabase
import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.data.HealthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The view models on the app's own repository, their coroutines on the UI thread as in the app. */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private lateinit var repo: HealthRepository

    @Before
    fun setUp() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        repo = HealthRepository(db.userDao(), db.healthLogDao())
    }

    private fun MainViewModel.await(check: (MainUiState) -> Boolean) =
        runBlocking { withTimeout(5_000) { uiState.first(check) } }

    @Test
    fun mainViewModelCreatesMeAndComputesBmiAndA1cForTheFilter() {
        val vm = MainViewModel(repo)
        val me = vm.await { it.selectedUser != null }.selectedUser!!
        assertEquals("Me", me.name)
        vm.updateUser(me.copy(heightInches = 70f))

        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        runBlocking {
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - 20 * day, weight = 200f, bloodGlucose = 300))
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - 2 * day, weight = 190f, bloodGlucose = 140))
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - day, weight = 180f, bloodGlucose = 168))
        }
        var state = vm.await { it.logs.size == 3 && it.currentBmi != null }
        assertEquals((608 / 3.0 + 46.7) / 28.7, state.estimatedA1c!!, 1e-9)
        assertEquals(703.0 * 180 / (70 * 70), state.currentBmi!!, 1e-9)

        // The range query lists the oldest first; the BMI still takes the latest weight.
        vm.setFilter(DateRangeFilter.LAST_7)
        state = vm.await { it.filter == DateRangeFilter.LAST_7 && it.logs.size == 2 }
        assertEquals((154 + 46.7) / 28.7, state.estimatedA1c!!, 1e-9)
        assertEquals(703.0 * 180 / (70 * 70), state.currentBmi!!, 1e-9)
    }

    @Test
    fun editingALogUpdatesItWithoutANewRow() {
        val userId = runBlocking { repo.insertUser(com.dordatro.healthdiary.data.User(name = "Ann")) }
        val logId = runBlocking { repo.insertLog(HealthLog(userId = userId, timestamp = 1000, pulseRate = 60)) }
        val vm = EntryViewModel(repo, userId, logId)
        runBlocking { withTimeout(5_000) { vm.formState.first { it.pulseRate == "60" } } }
        vm.updateField("pulse", "75")
        vm.updateField("weight", "12a")
        vm.save()
        runBlocking { withTimeout(5_000) { vm.formState.first { it.saveSuccess } } }
        val logs = runBlocking { repo.getLogsForUser(userId).first() }
        assertEquals(listOf(HealthLog(logId, userId, 1000, pulseRate = 75)), logs)
    }
}
