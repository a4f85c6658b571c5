package com.dordatro.healthdiary.ui.screens

import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.launchApp
import com.dordatro.healthdiary.repository
import com.dordatro.healthdiary.settle
import com.dordatro.healthdiary.tap
import com.dordatro.healthdiary.texts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Graphs tab of MainActivity's window, over logs entered through the app's repository. */
@RunWith(RobolectricTestRunner::class)
class GraphsScreenTest {
    @Test
    fun showsA1cAndBmiOfTheLogsAndDropsOldLogsForLast7Days() {
        val activity = launchApp()
        activity.tap("גרפים")
        assertTrue("No entries to chart yet" in activity.texts())
        assertTrue("Estimated A1c: —" in activity.texts())

        val repo = activity.repository
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        runBlocking {
            val me = repo.getAllUsers().first().single { it.name == "Me" }
            repo.updateUser(me.copy(heightInches = 70f))
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - 20 * day, bloodGlucose = 400, weight = 170f))
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - 2 * day, bloodGlucose = 168, weight = 190f, bloodPressureSys = 128, bloodPressureDia = 82))
            repo.insertLog(HealthLog(userId = me.userId, timestamp = now - day, bloodGlucose = 140, weight = 180f))
        }
        activity.settle()
        // All Time: (400 + 168 + 140) / 3 = 236 mg/dL → (236 + 46.7) / 28.7 ≈ 9.85; 703 × 180 / 70² ≈ 25.8
        assertTrue(activity.texts().containsAll(listOf("Estimated A1c: 9.9%", "BMI: 25.8", "Glucose (mg/dL)", "Normal fasting 70–99")))
        assertFalse("No entries to chart yet" in activity.texts())

        activity.tap("Last 7 Days")
        // (168 + 140) / 2 = 154 → (154 + 46.7) / 28.7 ≈ 6.99; the range lists the oldest first, yet BMI takes the latest weight
        assertTrue(activity.texts().containsAll(listOf("Estimated A1c: 7.0%", "BMI: 25.8")))
    }
}
