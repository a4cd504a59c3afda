/*
 * Drives MainActivity's Compose screen the way a user would: it finds nodes by their visible text,
 * replaces field text and clicks, then checks either the screen or the repository behind it.
 * FreshViewModelFactory runs before the compose rule (order 0, then 1), so each test's activity
 * gets view models bound to that test's application. Saves finish asynchronously, so the tests
 * poll with waitFor or rule.waitUntil for up to ten seconds before checking. The qualifier gives
 * every test a 400 by 1600 dp window.
 */
package com.weltano.workouttracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job as a user does it, through MainActivity as the app starts. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ScreensTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var app: WorkoutApplication

    @Before fun setUp() { app = testApp() }

    /**
     * index picks one of several nodes with the same text, such as the second Save caption button
     * when two photos are shown.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * With substring set, a node matches when its text merely contains the given text, such as a
     * status line that continues past its prefix.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Waits until the text is shown (present true) or gone (present false). After 10 seconds,
     * waitUntil fails the test.
     */
    private fun waitFor(text: String, present: Boolean = true, substring: Boolean = false) =
        rule.waitUntil(10_000) { (count(text, substring) > 0) == present }
    /**
     * Reads the snapshot's first workout straight from the repository, blocking the calling
     * thread. Every test that calls it has started exactly one workout.
     */
    private fun detail() = runBlocking { app.repository.getDetail(app.repository.snapshot.value.workouts.first().id)!! }

    private fun startWorkout(title: String) {
        type("Workout title", title)
        click("Start workout")
        // Returns once the detail screen's Delete workout button has appeared.
        waitFor("Delete workout")
    }

    @Test
    fun startedWorkoutOpensAndIsListed() {
        startWorkout("Legs")
        click("Back")
        waitFor("In progress since", substring = true)
        click("Legs")
        waitFor("Delete workout")
    }

    @Test
    fun titleAndNotesAreSaved() {
        startWorkout("Legs")
        type("Title", "Heavy legs")
        type("Notes", "Felt strong")
        click("Save")
        // Waits on the stored notes rather than on the screen, because the save reaches the
        // repository asynchronously. The title is then read from the same stored workout.
        rule.waitUntil(10_000) { detail().workout.notes == "Felt strong" }
        assertEquals("Heavy legs", detail().workout.title)
    }

    @Test
    fun finishResumeAndDelete() {
        startWorkout("Legs")
        click("Finish")
        waitFor("Resume")
        click("Resume")
        waitFor("Finish")
        click("Delete workout")
        waitFor("Start workout")
        // After deletion the start screen is back, and no node anywhere still shows the title.
        assertEquals(0, count("Legs"))
    }

    @Test
    fun setOnANewMachineIsAddedEditedAndDeleted() {
        startWorkout("Legs")
        // Typing a new machine name here creates the machine together with the set. The list entry
        // reads name: reps x weight, with 50 shown without decimals.
        type("New machine name", "Leg press")
        type("Machine description", "Seat 4")
        type("Reps", "10")
        type("Weight", "50")
        click("Save set")
        waitFor("Leg press: 10 x 50")
        click("Leg press: 10 x 50")
        waitFor("Edit set")
        type("Reps", "12")
        click("Save set")
        waitFor("Leg press: 12 x 50")
        // The description typed alongside the set ends up on the one stored machine.
        assertEquals("Seat 4", app.repository.snapshot.value.machines.single().description)
        click("Delete set")
        waitFor("Leg press: 12 x 50", present = false)
    }

    @Test
    fun machinesAreKeptWithTheirStats() {
        click("Machines")
        type("Machine name", "Row")
        click("Save machine")
        // A new machine starts at 0 sets in 0 workouts. After the 8 x 40 set it shows 1 in 1, with
        // records of 40 weight and 8 reps.
        waitFor("0 sets in 0 workouts")
        click("Row")
        type("Machine name", "Rower")
        type("Description", "Damper 5")
        click("Save machine")
        waitFor("Damper 5")
        click("Workouts")
        startWorkout("Back day")
        // The renamed machine is offered in the workout under its new name.
        click("Rower")
        type("Reps", "8")
        type("Weight", "40")
        click("Save set")
        waitFor("Rower: 8 x 40")
        click("Back")
        click("Machines")
        waitFor("1 sets in 1 workouts")
        waitFor("Records: 40 weight, 8 reps")
        click("Delete machine")
        waitFor("Rower", present = false)
    }

    @Test
    fun photosAreTakenImportedCaptionedAndDeleted() {
        startWorkout("Legs")
        // PNG bytes read from the app's resources, relative to the project directory, are used as
        // both the camera's and the gallery's image.
        val image = File("src/main/res/drawable/ic_launcher.png").readBytes()
        val activity = shadowOf(rule.activity)
        click("Take photo")
        // Robolectric records each activity started for a result. This pulls them until the image
        // capture intent, whose EXTRA_OUTPUT is the Uri the app expects the picture at.
        val camera = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes the image to that Uri as a camera would, then reports RESULT_OK with an empty
        // Intent.
        app.contentResolver.openOutputStream(output)!!.use { it.write(image) }
        activity.receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitFor("Save caption")

        val picked = Uri.parse("content://gallery.test/photos/7")
        // Registers the picked content Uri with the shadow resolver, so opening it yields the
        // image bytes.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(image))
        click("Import photo")
        val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Each photo shows its own Save caption button, so two buttons means both photos were
        // added.
        rule.waitUntil(10_000) { count("Save caption") == 2 }
        // Both stored files hold exactly the image bytes, whether the photo came from the camera
        // or from the picker.
        detail().photos.forEach { assertArrayEquals(image, File(it.localPath).readBytes()) }

        rule.onAllNodesWithText("Caption")[1].performTextReplacement("Gallery")
        click("Save caption", 1)
        rule.waitUntil(10_000) { detail().photos[1].caption == "Gallery" }
        // Keeps the first photo's file before deleting it, so the test can check afterwards that
        // deleting the photo also removed the file.
        val taken = File(detail().photos[0].localPath)
        click("Delete photo")
        rule.waitUntil(10_000) { count("Save caption") == 1 }
        assertFalse(taken.exists())
    }

    @Test
    fun settingsAreSavedAndSynced() {
        // Saving the settings leads to a sync against the local server. After the server is
        // closed, Sync now fails and the failure shows as a status line.
        SyncServer("secret").use { server ->
            click("Settings")
            type("Server URL", server.url)
            type("API token", "secret")
            click("Save")
            waitFor("Sync settings saved")
            waitFor("Synced at", substring = true)
            assertEquals(0, count("Last sync: never"))
        }
        click("Sync now")
        waitFor("Sync failed", substring = true)
    }

    @Test
    fun failureShowsAMessageUntilDismissed() {
        click("Machines")
        click("Save machine")
        // Saving with no name fails, and the message stays on screen until Dismiss is clicked.
        waitFor("Machine name is required")
        click("Dismiss")
        waitFor("Machine name is required", present = false)
    }
}
