/*
 * Launches MainActivity with the fresh view model factory in place and checks that the three tab
 * labels exist. It can also enter sync settings taken from system properties, then waits up to 20
 * seconds for either outcome of the sync. Finally it prints the semantics tree to standard output
 * and draws the window's decor view into a bitmap, written out as a PNG.
 */
package com.weltano.workouttracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does and keeps what it shows: target/screen.png and the semantics tree.
 * With -Dsync.url and -Dsync.token it first saves them in Settings, which syncs.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheThreeTabs() {
        listOf("Workouts", "Machines", "Settings").forEach { app.onNodeWithText(it).assertExists() }
        // Without -Dsync.url the settings step is skipped entirely. A missing sync.token is
        // entered as an empty string.
        System.getProperty("sync.url")?.let { url ->
            app.onNodeWithText("Settings").performClick()
            app.onNodeWithText("Server URL").performTextReplacement(url)
            app.onNodeWithText("API token").performTextReplacement(System.getProperty("sync.token").orEmpty())
            app.onNodeWithText("Save").performClick()
            app.waitUntil(20_000) {
                // Either status ends the wait, so an unreachable server does not fail the test.
                app.onAllNodes(hasText("Synced at", substring = true) or hasText("Sync failed", substring = true))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        println(app.onRoot().printToString())
        val view = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out width and height. The quality of 100 passed
        // below has no effect for PNG, which is lossless.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
