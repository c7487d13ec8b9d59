/*
 * Tests the setting cards for house, warm floor, hot water and power: choosing one, moving its
 * value by seek bar and arrows, cancelling and sending. Only one card can be chosen at a time. Its
 * Send, Cancel and arrow controls show while the other cards stay locked. A change is held in
 * activity.saveParam as a name and value until Send. Send posts the last read state with the
 * change added, then reads again. openWorking waits for HK-1001's first reading so the cards start
 * from its values.
 */
package com.belbevik.heatkeg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingTest : AppRun() {

    private fun bar(id: Int) = activity.findViewById<SeekBar>(id)

    private fun openWorking() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
    }

    @Test
    fun choosingACardShowsItsControlsAndLocksTheOthers() {
        // Robolectric's media player needs media info for a source before it will play. This gives
        // every source 100 ms, so the setting and tick sounds can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        openWorking()
        click(R.id.card_house_bg)
        assertEquals(MainActivity.Card.HOUSE, activity.selectedCard)
        assertTrue(listOf(R.id.button_send_house, R.id.button_cancel_house, R.id.button_up_house, R.id.button_down_house, R.id.text_view_house_control).all(::visible))
        assertTrue(bar(R.id.seek_bar_house).isEnabled)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayerSetting).state)
        // Touching other cards while house is chosen changes nothing until Cancel frees it.
        click(R.id.card_warm_bg)
        click(R.id.card_power_bg)
        assertEquals(MainActivity.Card.HOUSE, activity.selectedCard)
        assertFalse(visible(R.id.button_send_warm) || visible(R.id.button_send_power) || bar(R.id.seek_bar_warm).isEnabled)
        click(R.id.button_up_house)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayerTick).state)
        click(R.id.button_cancel_house)
        assertFalse(visible(R.id.button_send_house))
        click(R.id.card_warm_bg)
        assertEquals(MainActivity.Card.WARM, activity.selectedCard)
    }

    @Test
    fun theHouseSetpointRunsTenToThirtyOnTheBarAndUpToThirtyFivePastIt() {
        openWorking()
        click(R.id.card_house_bg)
        // The house bar moves 0.1° a step from 10.0°. Progress 125 gives 10 + 12.5 = 22.5, and 200
        // gives 30.0, the bar's end.
        bar(R.id.seek_bar_house).progress = 0
        assertEquals("10.0°", text(R.id.text_view_house_control))
        bar(R.id.seek_bar_house).progress = 1
        click(R.id.button_down_house)
        assertEquals("10.0°", text(R.id.text_view_house_control))
        bar(R.id.seek_bar_house).progress = 125
        assertEquals("tD" to "22.5", activity.saveParam)
        bar(R.id.seek_bar_house).progress = 200
        assertEquals("30.0°", text(R.id.text_view_house_control))
        assertFalse(visible(R.id.indicator_house_right))
        // Past the bar only the arrows move the value. 60 presses up stop at 35.0° and show the
        // right indicator. 50 presses down come back to 30.0°, and one more reaches 29.9°, back on
        // the bar, which hides the indicator.
        repeat(60) { click(R.id.button_up_house) }
        assertEquals("35.0°", text(R.id.text_view_house_control))
        assertTrue(visible(R.id.indicator_house_right))
        repeat(50) { click(R.id.button_down_house) }
        assertEquals("30.0°", text(R.id.text_view_house_control))
        click(R.id.button_down_house)
        assertEquals("29.9°", text(R.id.text_view_house_control))
        assertFalse(visible(R.id.indicator_house_right))
    }

    @Test
    fun warmFloorAndHotWaterRunThirtyToFiftyOnTheBarAndTenToSeventyPastIt() {
        openWorking()
        for ((card, name) in listOf(R.id.card_warm_bg to "warm", R.id.card_gvs_bg to "gvs")) {
            // Views are found by name so one loop serves both cards. The hot water indicators are
            // named HVS rather than gvs.
            fun id(view: String) = activity.resources.getIdentifier(view, "id", activity.packageName)
            val arrow = if (name == "warm") "warm" else "HVS"
            click(card)
            bar(id("seek_bar_$name")).progress = 0
            assertEquals(name, "30.0°", text(id("text_view_${name}_control")))
            // This bar moves 0.5° a step from 30.0°, so progress 40 gives 30 + 20 = 50.0.
            bar(id("seek_bar_$name")).progress = 40
            assertEquals(name, "50.0°", text(id("text_view_${name}_control")))
            // The arrows take the value past the bar up to 70.0° and down to 10.0°, each end
            // lighting its indicator. The held change is then tT or tG at 10.0.
            repeat(50) { click(id("button_up_$name")) }
            assertEquals(name, "70.0°", text(id("text_view_${name}_control")))
            assertTrue(name, visible(id("indicator_${arrow}_right")))
            repeat(130) { click(id("button_down_$name")) }
            assertEquals(name, "10.0°", text(id("text_view_${name}_control")))
            assertTrue(name, visible(id("indicator_${arrow}_left")))
            assertEquals(name, (if (name == "warm") "tT" else "tG") to "10.0", activity.saveParam)
            // Cancel frees the card so the next round can choose the other one.
            click(id("button_cancel_$name"))
        }
    }

    @Test
    fun theScalesUnderTheBarsAreLabelled() {
        val context = RuntimeEnvironment.getApplication()
        for ((scale, labels) in listOf(HouseScale(context) to listOf("10", "20", "30"), HvsScale(context) to listOf("30", "40", "50"))) {
            val drawn = mutableListOf<String>()
            // The canvas only records the label texts, in the order the scale draws them.
            scale.draw(object : Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    drawn += text
                }
            })
            assertEquals(labels, drawn)
        }
    }

    @Test
    fun sendPostsTheLastStateWithTheChangeUnderAProgressDialogThenShowsTheNewState() {
        openWorking()
        val shown = mutableListOf<Fragment>()
        // The callbacks catch the ProgressDialog even if it is gone again before the reading ends.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                shown += f
            }
        }, false)
        click(R.id.card_house_bg)
        bar(R.id.seek_bar_house).progress = 125
        // The house reading changes on the server before Send, so the reading after the save can
        // be told apart from the one before.
        server.controllers["HK-1001"]!![0] = "21.7"
        click(R.id.button_send_house)
        // the new state shows once read again after the save
        settle { text(R.id.text_view_house) == "21.7°" }
        val form = server.saved.single()
        // The form starts with the five values of the last state, then the change. tD comes twice
        // and the server keeps the later 22.5, which is also sent as Ti and lands in field 33.
        assertEquals(mapOf("tD" to "22.0", "tT" to "35.0", "s" to "1", "tG" to "45.0", "fT" to "0"), form.take(5).toMap())
        assertEquals(listOf("tD" to "22.5", "Ti" to "22.5", "key" to "HK-1001"), form.drop(5))
        assertEquals("22.5", server.controllers["HK-1001"]!![33])
        assertTrue(shown.any { it is ProgressDialog })
        assertEquals("22.5°", text(R.id.text_view_house_control))
        assertEquals("21.7°", text(R.id.text_view_house))
    }

    @Test
    fun thePowerSwitchTurnsTheHeatPumpOff() {
        openWorking()
        click(R.id.card_power_bg)
        // Switching off is held as the change. The refresh below shows that a new reading doesn't
        // reset the switch.
        click(R.id.switch1)
        // a refresh before Send keeps the choice
        activity.loadData("HK-1001")
        settle { text(R.id.text_view_last_update).isNotEmpty() }
        assertFalse(switchOn())
        click(R.id.button_send_power)
        settle { text(R.id.text_view_state) == "Stopped" }
        assertEquals("2", server.controllers["HK-1001"]!![7])
        // s=2 is the first pair after the five state values, and field 7 at 2 reads back as
        // Stopped.
        assertEquals("s" to "2", server.saved.single().drop(5).first())
    }

    @Test
    fun cancelBringsBackTheLastValues() {
        // before any state has come there is nothing to bring back
        open("HK-0000")
        // HK-0000 is unknown, so no state arrives, and after Cancel no card is chosen.
        click(R.id.card_power_bg)
        click(R.id.button_cancel_power)
        assertEquals(null, activity.selectedCard)
        openWorking()
        click(R.id.card_house_bg)
        bar(R.id.seek_bar_house).progress = 0
        click(R.id.button_cancel_house)
        // Cancel restores HK-1001's 22.0°, which sits at progress 120 (10 + 120 × 0.1), and clears
        // the held change.
        assertEquals("22.0°", text(R.id.text_view_house_control))
        assertEquals(120, bar(R.id.seek_bar_house).progress)
        assertEquals("" to "", activity.saveParam)
        assertEquals(null, activity.selectedCard)
    }
}
