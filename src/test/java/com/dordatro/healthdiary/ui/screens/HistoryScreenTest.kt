package com.dordatro.healthdiary.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dordatro.healthdiary.MainActivity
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The History tab's jobs, through MainActivity's window. */
@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    private val app: MainActivity = launchApp()

    private fun users() = runBlocking { app.repository.getAllUsers().first() }

    private fun addLog(log: (Long) -> HealthLog) {
        runBlocking { app.repository.insertLog(log(users().single { it.name == "Me" }.userId)) }
        app.settle()
    }

    /** Picks [menuItem] and answers its document request with [file] (null: cancelled). */
    private fun answerDocumentRequest(menuItem: String, file: File?): Intent {
        app.tap("Menu")
        app.tap(menuItem)
        val request = shadowOf(app).nextStartedActivityForResult
        val result = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(app).receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        app.settle()
        return request.intent
    }

    @Test
    fun usersAreAddedSwitchedEditedAndDeleted() {
        app.tap("Add user")
        app.tap("Add") // a blank name adds nothing
        assertEquals(listOf("Me"), users().map { it.name })
        app.type("Name", "Ann")
        app.type("Height (inches)", "64")
        app.tap("Add")
        assertTrue("Height: 64.0 in" in app.texts()) // Ann is added and selected
        app.tap("Me")
        assertTrue("Height not set" in app.texts())

        app.tap("Ann")
        app.tap("Edit height")
        app.type("Height (inches)", "66")
        app.tap("Save")
        assertEquals(66f, users().single { it.name == "Ann" }.heightInches)
        app.tap("Delete user")
        assertEquals(listOf("Me"), users().map { it.name })
        assertFalse("Ann" in app.texts())
    }

    @Test
    fun logsAreListedWithTheirValuesAndDeleted() {
        addLog { HealthLog(userId = it, timestamp = 2000, bloodPressureSys = 120, bloodPressureDia = 80, pulseRate = 70, weight = 150.5f) }
        addLog { HealthLog(userId = it, timestamp = 1000) }
        assertTrue(app.texts().containsAll(listOf("BP 120/80  •  Pulse 70  •  Wt 150.5", "No values")))
        app.tap("Delete entry") // the last card: the older, empty log
        assertFalse("No values" in app.texts())
        assertTrue("BP 120/80  •  Pulse 70  •  Wt 150.5" in app.texts())
    }

    @Test
    fun csvExportWritesTheListedLogsToTheChosenFile() {
        addLog { HealthLog(userId = it, timestamp = 2000, bloodPressureSys = 120, bloodPressureDia = 80, bloodGlucose = 99) }
        val request = answerDocumentRequest("Export CSV", null)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("text/csv", request.type)
        assertEquals(0, ShadowToast.shownToastCount()) // cancelled: the callback gets null and writes nothing

        val file = File(app.cacheDir, "out.csv")
        answerDocumentRequest("Export CSV", file)
        val lines = file.readLines()
        assertEquals("DateTime,Systolic,Diastolic,Pulse,SpO2,Weight,BloodGlucose", lines[0])
        assertTrue(lines[1].endsWith(",120,80,,,,99"))
        assertEquals(2, lines.size)
    }

    @Test
    fun jsonBackupRestoresAsNewRecordsAndAFileThatIsNoBackupAddsNothing() {
        addLog { HealthLog(userId = it, timestamp = 2000, pulseRate = 70) }
        val backup = File(app.cacheDir, "backup.json")
        assertEquals("application/json", answerDocumentRequest("Backup JSON", backup).type)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerDocumentRequest("Restore JSON", backup).action)
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast())
        val restored = users()
        assertEquals(listOf("Me", "Me"), restored.map { it.name })
        restored.forEach { user ->
            assertEquals(listOf(70), runBlocking { app.repository.getLogsForUser(user.userId).first() }.map { it.pulseRate })
        }

        val other = File(app.cacheDir, "other.json").apply { writeText("""{"hello": 1}""") }
        answerDocumentRequest("Restore JSON", other)
        assertEquals("Not a Health Diary backup", ShadowToast.getTextOfLatestToast())
        assertEquals(2, users().size)
    }

    @Test
    fun printSharesAPdfOfTheLogsThroughTheFileProvider() {
        app.tap("Menu")
        app.tap("Print / Share PDF")
        assertEquals("No entries to print", ShadowToast.getTextOfLatestToast())

        addLog { HealthLog(userId = it, timestamp = 2000, bloodPressureSys = 120, bloodPressureDia = 80, oxygenSaturation = 97) }
        addLog { HealthLog(userId = it, timestamp = 1000, bloodPressureSys = 130) }
        app.tap("Menu")
        app.tap("Print / Share PDF")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dordatro.healthdiary.fileprovider", uri.authority)
        assertEquals(1, File(app.cacheDir, "exports").listFiles()!!.size)
        val pdf = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(charset("windows-1252")) }
        assertTrue(pdf.startsWith("%PDF"))
        assertTrue("BP 120/80  SpO2 97%" in pdf)
        assertFalse("null" in pdf) // the systolic-only log prints no blood pressure
    }
}
