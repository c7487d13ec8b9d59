/*
 * Tests how a reading from the server is shown: state text and card colour, temperatures, voltage
 * and signal, icon tints, the running scales and the hot water card. HK-1001 is seeded as a
 * working controller with hot water, HK-2002 as a stopped one without.
 * eachStateHasItsTextAndColour edits HK-1001's fields on the server and reloads, to go through
 * every state code.
 */
package com.belbevik.heatkeg

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateTest : AppRun() {

    private fun color(res: Int) = activity.getColor(res)
    private fun tint(id: Int) = activity.findViewById<ImageView>(id).colorFilter
    /**
     * Tints are compared as whole filters, so the expected value needs the same SRC_IN mode as
     * well as the colour.
     */
    private fun filter(res: Int) = PorterDuffColorFilter(color(res), PorterDuff.Mode.SRC_IN)
    private fun stateColor() = activity.findViewById<CardView>(R.id.card_view_state).cardBackgroundColor.defaultColor

    @Test
    fun theStateScreenShowsAWorkingControllerWithHotWater() {
        open("HK-1001")
        // The test waits on the update time, which is filled once a reading is shown.
        settle { text(R.id.text_view_last_update).isNotEmpty() }
        assertEquals("Working", text(R.id.text_view_state))
        assertEquals(color(R.color.colorGreenColor), stateColor())
        assertEquals(listOf("21.5°", "28.0°", "43.5°", "-3.2°", "55.1°", "228 V", "87%"),
            listOf(R.id.text_view_house, R.id.text_view_warm, R.id.text_view_gvs, R.id.text_view_isp,
                R.id.text_view_compressor, R.id.text_view_source, R.id.text_view_signal).map(::text))
        for (icon in listOf(R.id.image_view_compressor, R.id.image_view_isp, R.id.image_view_gvs)) {
            assertEquals(filter(R.color.colorOrangeColor), tint(icon))
        }
        // the hot water pump's run paints the house icon back black
        assertEquals(filter(android.R.color.black), tint(R.id.image_view_home))
        assertEquals(filter(android.R.color.holo_green_dark), tint(R.id.image_view_signal))
        assertTrue(activity.scaleCompressor!!.isStarted && activity.scaleIsparitel!!.isStarted)
        assertTrue(visible(R.id.card_view_gvs))
        assertTrue(switchOn())
        // The update time reads as day.month.year hours:minutes:seconds, with two digits each
        // except four for the year.
        assertTrue(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d").matches(text(R.id.text_view_last_update)))
        assertFalse(visible(R.id.image_view_update))
    }

    @Test
    fun aStoppedControllerWithoutHotWaterHidesItsCardAndRestsItsIcons() {
        open("HK-2002")
        settle { text(R.id.text_view_state) == "Stopped" }
        assertFalse(visible(R.id.card_view_gvs))
        for (icon in listOf(R.id.image_view_compressor, R.id.image_view_isp, R.id.image_view_home, R.id.image_view_gvs)) {
            assertEquals(filter(android.R.color.black), tint(icon))
        }
        // A stopped controller leaves both scales not started.
        assertFalse(activity.scaleCompressor!!.isStarted || activity.scaleIsparitel!!.isStarted)
        assertFalse(switchOn())
    }

    @Test
    fun eachStateHasItsTextAndColour() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        val fields = server.controllers["HK-1001"]!!
        // The tests expect these fields in two of the texts: fields 8 and 9 give the 05:07 of
        // Pause, and fields 34 and 35 give the 06:30 of Timer.
        fields[8] = "5"; fields[9] = "7"; fields[34] = "6"; fields[35] = "30"
        val green = color(R.color.colorGreenColor)
        val cases = listOf(
            "0" to ("Pause 05:07" to green), "2" to ("Stopped" to green),
            "3" to (activity.getString(R.string.temperature_sensor) to Color.RED),
            "4" to (activity.getString(R.string.critical_t_compressor) to Color.RED),
            "5" to (activity.getString(R.string.critical_t_evaporator) to Color.RED),
            "6" to (activity.getString(R.string.high_pressure) to Color.RED),
            "7" to (activity.getString(R.string.low_pressure) to Color.RED),
            "8" to (activity.getString(R.string.low_voltage) to Color.RED),
            "9" to (activity.getString(R.string.high_voltage) to Color.RED),
            "10" to ("Timer until 06:30" to green), "11" to ("" to Color.RED))
        // Each code is written to field 7, the field that SAVED_FIELDS also sets from s, and read
        // back at once with loadData.
        for ((code, expected) in cases) {
            fields[7] = code
            activity.loadData("HK-1001")
            settle { text(R.id.text_view_state) == expected.first }
            assertEquals(code, expected, text(R.id.text_view_state) to stateColor())
            // a state other than stop keeps the power switch on
            assertEquals(code, code != "2", switchOn())
        }
        // Field 36 at 0 replaces the state with communication break in red, empties the signal
        // text and turns the signal icon red.
        fields[36] = "0"
        activity.loadData("HK-1001")
        settle { text(R.id.text_view_signal).isEmpty() }
        assertEquals(activity.getString(R.string.communication_break) to Color.RED, text(R.id.text_view_state) to stateColor())
        assertEquals(filter(R.color.colorRedColor), tint(R.id.image_view_signal))
    }
}
