/*
 * Drives the entry form of the launched app by tapping buttons and typing into labelled fields,
 * then checks both the summary line shown in History and what the repository stores. The first
 * test creates a log on day 3 of the current month through the date and time pickers. The second
 * inserts a log straight into the repository and opens it for editing. It then checks that a
 * decimal glucose value is refused without any write, before a whole value is saved. Both tests
 * read the user list with single(), so each needs the launched app to hold exactly one user.
 */
package com.dordatro.healthdiary.ui.screens

import com.dordatro.healthdiary.data.HealthLog
import com.dordatro.healthdiary.launchApp
import com.dordatro.healthdiary.repository
import com.dordatro.healthdiary.settle
import com.dordatro.healthdiary.tap
import com.dordatro.healthdiary.texts
import com.dordatro.healthdiary.type
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The entry form as reached from History: a new log, then an edit of an existing one. */
@RunWith(RobolectricTestRunner::class)
class NewEntryScreenTest {
    private val app = launchApp()
    private val repo = app.repository

    @Test
    fun newEntryIsSavedOnThePickedDayAndListed() {
        app.tap("New entry")
        assertTrue("New Entry" in app.texts())
        app.tap("Pick date & time")
        // The day is tapped by its full US-English label (weekday, month, day and year), so day 3
        // of the current month must be on the picker's page when it opens.
        app.tap(LocalDate.now().withDayOfMonth(3).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)))
        app.tap("OK")
        app.tap("OK") // the time as it was
        listOf("Systolic" to "120", "Diastolic" to "80", "Pulse" to "70", "SpO2 (%)" to "98", "Weight (lb)" to "150.5", "Glucose (mg/dL)" to "99")
            .forEach { (label, value) -> app.type(label, value) }
        app.tap("Save")
        assertTrue("New entry" in app.texts())
        assertTrue("BP 120/80  •  Pulse 70  •  SpO₂ 98%  •  Wt 150.5  •  BG 99" in app.texts())
        // single() is applied to both the users and the logs, so the test also fails if Save
        // stored more or fewer than one row.
        val saved = runBlocking { repo.getLogsForUser(repo.getAllUsers().first().single().userId).first() }.single()
        // The stored milliseconds are read back in the system default zone, the same zone that
        // LocalDate.now() used to choose the day.
        assertEquals(3, Instant.ofEpochMilli(saved.timestamp).atZone(ZoneId.systemDefault()).dayOfMonth)
    }

    @Test
    fun editShowsTheLogAndUpdatesIt() = runBlocking {
        val userId = repo.getAllUsers().first().single().userId
        val id = repo.insertLog(HealthLog(userId = userId, timestamp = 1000, bloodPressureSys = 120, bloodPressureDia = 80, pulseRate = 70))
        // The row was written straight to the repository, so the app is settled first to let the
        // list show its Edit entry button.
        app.settle()
        app.tap("Edit entry")
        assertTrue(listOf("Edit Entry", "120", "80", "70").all { it in app.texts() })
        app.type("Pulse", "75")
        app.type("Glucose (mg/dL)", "12.5") // no whole number: the form stays and nothing is stored
        app.tap("Save")
        assertTrue("Enter whole numbers (weight may have decimals)" in app.texts())
        // HealthLog is compared by position: pulse is still 70 here, so the pulse typed before the
        // refused Save was not written either.
        assertEquals(listOf(HealthLog(id, userId, 1000, 120, 80, 70)), repo.getLogsForUser(userId).first())
        app.type("Glucose (mg/dL)", "125")
        app.tap("Save")
        assertTrue("BP 120/80  •  Pulse 75  •  BG 125" in app.texts())
        assertEquals(listOf(HealthLog(id, userId, 1000, 120, 80, 75, bloodGlucose = 125)), repo.getLogsForUser(userId).first())
    }
}
