/*
 * Tests starting and leaving the app. It covers the placeholder and locked drawer without an ID,
 * the main screen with one, Exit, the double back press and the keyboard's effect on the
 * placeholder. open stores the ID before MainActivity starts, so each test begins in the state its
 * name gives.
 */
package com.belbevik.heatkeg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.ScrollView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest : AppRun() {

    private fun drawerLock() = activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START)

    @Test
    fun withoutStoredIdThePlaceholderShowsAndTheDrawerIsLocked() {
        open()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(visible(R.id.placeholder_container) && visible(R.id.edittext_name) && visible(R.id.button_check) && visible(R.id.button_ph_scan))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock())
    }

    @Test
    fun withStoredIdTheMainScreenLoadsAtOnce() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        assertFalse(visible(R.id.placeholder_container))
        assertEquals("HK-1001", text(R.id.text_view_id))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock())
        // The background is loaded through Fresco from the nerj drawable, whose resource URI
        // appears in the controller's text.
        assertTrue(activity.findViewById<SimpleDraweeView>(R.id.image_view_bg).controller.toString().contains("res:/${R.drawable.nerj}"))
        // coming back to the front reads the state again at once
        controller.pause()
        // The value changes while the activity is paused, so only a reading made on resume can
        // show 23.0°.
        server.controllers["HK-1001"]!![0] = "23.0"
        controller.resume()
        settle { text(R.id.text_view_house) == "23.0°" }
        assertEquals("23.0°", text(R.id.text_view_house))
    }

    @Test
    fun exitForgetsTheIdAndStartsAgainOnThePlaceholder() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        click(R.id.button_exit)
        assertEquals("", storedId())
        assertTrue(activity.isFinishing)
        // The started intent builds a fresh MainActivity. The old activity's reading is stopped by
        // hand because stopAll only reaches the current controller.
        val restart = shadowOf(activity).nextStartedActivity
        activity.stopHandler()
        controller = Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        assertTrue(visible(R.id.placeholder_container))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock())
    }

    @Test
    fun backTwiceWithinTwoAndAHalfSecondsCloses() {
        open()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.q_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // After 2.6 s the first press no longer counts, so the next press counts as a first one
        // again. A third press right after it closes the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theOpeningKeyboardScrollsThePlaceholderToItsEndAndIsBroadcast() {
        open()
        settle()
        val heights = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heights += intent.getIntExtra("KeyboardHeight", -1)
            }
        }, IntentFilter("KeyboardWillShow"))
        // the keyboard takes the lower part of the window: the content shrinks to 150 px
        val content = activity.findViewById<View>(android.R.id.content)
        // Measuring and laying out the content at 150 px, then firing a global layout, makes the
        // window look shrunk by a keyboard.
        content.measure(View.MeasureSpec.makeMeasureSpec(content.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
        content.layout(0, 0, content.width, 150)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val placeholder = activity.findViewById<ScrollView>(R.id.placeholder_container)
        assertTrue(placeholder.scrollY > 0)
        // The broadcast comes once and carries the root view's height minus the 150 px left to the
        // content.
        assertEquals(listOf(content.rootView.height - 150), heights)
    }
}
