package com.dordatro.healthdiary

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.SceneWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.healthdiary.data.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers that use MainActivity's window as a person would: look at it, tap what it shows, type into it. */

/** Starts the app as Android does, on a new database: AppDatabase's singleton would keep the last test's. */
fun launchApp(): MainActivity {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.settle() }
}

val ComponentActivity.repository get() = (application as HealthDiaryApplication).repository

/** Draws frames for [ms] while the main looper runs, so data loads and animations end. */
fun ComponentActivity.settle(ms: Long = 1000) {
    repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        sceneWindow!!.render()
    }
}

private fun SemanticsNode.words(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text and icon description on screen. */
fun ComponentActivity.texts(): List<String> = sceneWindow!!.nodes().flatMap { it.words() }

fun ComponentActivity.node(text: String): SemanticsNode =
    sceneWindow!!.nodes().lastOrNull { text in it.words() } ?: error("\"$text\" is not on screen: ${texts()}")

fun ComponentActivity.tap(text: String) {
    sceneWindow!!.tap(node(text).boundsInWindow.center)
    settle()
}

/** Replaces the text of the field labelled [label], as typing into it would. */
fun ComponentActivity.type(label: String, value: String) {
    val field = node(label)
    SceneWindow.onEdt { field.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }
    settle(200)
}
