package com.dordatro.healthdiary

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the bottom bar, the References links and About, as the nav graph joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHistoryWithTheDefaultUserMe() {
        val app = launchApp()
        assertTrue(app.texts().containsAll(listOf("Biometric Health Diary", "Me", "New entry")))
    }

    @Test
    fun bottomBarMovesBetweenTheTabs() {
        val app = launchApp()
        app.tap("גרפים")
        assertTrue("Last 7 Days" in app.texts())
        app.tap("ערכי ייחוס")
        assertTrue(app.texts().containsAll(listOf("Blood Pressure", "About High Blood Pressure")))
        app.tap("תעודת בריאות")
        assertTrue("Biometric Health Diary" in app.texts())
    }

    @Test
    fun aReferenceOpensItsUrl() {
        val app = launchApp()
        app.tap("ערכי ייחוס")
        app.tap("About High Blood Pressure")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.cdc.gov/high-blood-pressure/about/index.html", view.dataString)
    }

    @Test
    fun aboutOpensFromTheMenuAndBackReturns() {
        val app = launchApp()
        app.tap("Menu")
        app.tap("About")
        assertTrue(app.texts().any { "not medical advice" in it })
        app.tap("Back")
        assertTrue("Biometric Health Diary" in app.texts())
    }
}
