/*
 * Base class for the Robolectric tests. Each test gets a fresh BoilerPanelServer, which is stopped
 * afterwards along with the app's reading. A test calls open before any helper that touches
 * activity, because controller is unset until then. After anything that waits on the server, it
 * calls settle: answers come back on another thread and reach the views only when the main looper
 * runs.
 */
package com.belbevik.heatkeg

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.BoilerPanelServer

/** Runs the app as README's start does: the stand-in server, then MainActivity from the manifest. */
abstract class AppRun {
    lateinit var server: BoilerPanelServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServer() {
        server = BoilerPanelServer().start()
        // The choreographer is paused here, before open builds any activity, so the setting holds
        // for every activity a test creates.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stopAll() {
        // The guard is needed because a test may never call open, as SettingTest's scale test
        // doesn't.
        if (this::controller.isInitialized) activity.stopHandler()
        server.stop()
    }

    /** Opens the app, with [id] stored as if entered before; an app opened before stops reading. */
    fun open(id: String = ""): MainActivity {
        if (this::controller.isInitialized) activity.stopHandler()
        // commit is used rather than apply, so the ID is written before setup starts the activity
        // that reads it. The empty default is also the value tests expect after an ID is refused
        // or forgotten.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, 0)
            .edit().putString(MainActivity.ID_KEY, id).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Lets the server's answers reach the screen until [done] holds (or 5 s pass); without it, runs what is due once. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        do {
            // The real sleep gives the request's own thread time to answer. idleFor then advances
            // the main looper by 300 ms and runs what that answer posted there.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        } while (!done() && System.currentTimeMillis() < end)
        // One more pass runs the work posted by the step that made done true, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    fun storedId() = activity.sharedPref.getString(MainActivity.ID_KEY, null)

    /** The informative dialog on the screen, if any. */
    fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<InformativeDialog>().lastOrNull()
    /**
     * This throws when no dialog is shown, so call it only after settle has waited for one.
     */
    fun dialogText(id: Int) = dialog()!!.requireView().findViewById<TextView>(id).text.toString()

    fun click(id: Int) = activity.findViewById<View>(id).performClick()
    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    fun switchOn() = activity.findViewById<Switch>(R.id.switch1).isChecked
}
