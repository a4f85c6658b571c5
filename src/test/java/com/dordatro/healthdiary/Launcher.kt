package com.dordatro.healthdiary

import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The host's part of a start: creates MainActivity, lets it settle, saves what its window shows to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launchApp()
        activity.settle(2000)
        val png = activity.sceneWindow!!.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        File("target/screen.png").writeBytes(png)
        println("Window saved to target/screen.png; on screen: ${activity.texts()}")
    }
}
