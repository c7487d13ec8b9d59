/*
 * Turns one OkHttp response for a device id into screen state on MainActivity. The response body
 * is split by newline into activity.list, which other MainActivity code reads and which this class
 * also rewrites, using the companion keys as indexes. Failures, and bodies that are short or come
 * with an unsuccessful status, lead to one of three dialogs; the wrong-name dialog is chosen when
 * activity.checkName marks the request as a name check. A successful name check first stores the
 * id and unlocks the main screen. After that, each valid response either redraws the dashboard on
 * the UI thread or, when isSaveData is set, clears that flag and calls saveAllData instead.
 */
package com.belbevik.heatkeg

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.belbevik.heatkeg.MainActivity.Companion.COMPRESSOR_KEY
import com.belbevik.heatkeg.MainActivity.Companion.COMPRESSOR_TEMPERATURE_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.EVAPORATOR_TEMPERATURE_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.GVS_FUNCTION_KEY
import com.belbevik.heatkeg.MainActivity.Companion.GVS_STATE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.GVS_TEMPERATURE_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.HOUSE_TEMPERATURE_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.ID_KEY
import com.belbevik.heatkeg.MainActivity.Companion.ISPARITEL_KEY
import com.belbevik.heatkeg.MainActivity.Companion.PAUSE_MINUTE_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.PAUSE_SECOND_VALUE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.SIGNAL_KEY
import com.belbevik.heatkeg.MainActivity.Companion.SYSTEM_STATE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.VOLTAGE_KEY
import com.belbevik.heatkeg.MainActivity.Companion.WARM_TEMPERATURE_VALUE_KEY
import java.io.IOException
import java.net.UnknownHostException
import java.util.Calendar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The id is the one the request was made for; it is written to preferences and to activity.id only
 * after a name check gets a valid reply.
 */
internal class LoadDataCallback (private val activity : MainActivity,private val id : String) : Callback {
    /**
     * OkHttp calls this on its own thread when no response arrives. For example, an
     * UnknownHostException during a name check while isConnected() is true ends in the wrong-name
     * dialog, not the no-internet one. checkName is cleared in every case, so the next request is
     * treated as a normal refresh.
     */
    override fun onFailure(call: Call, e: IOException) {

        activity.hideProgress()
        // remember whether a name check was in progress before resetting the flag
        val wasCheckingName = activity.checkName
        activity.checkName = false

        if ((e is UnknownHostException) && (!activity.isConnected())) {
            activity.showNoInternetConnectionDialog()
        } else if (wasCheckingName) activity.showWrongNameDialog() else activity.showUnknownExceptionDialog()
    }

    /**
     * Runs on an OkHttp thread, so all view work is posted with runOnUiThread. activity.list,
     * saveControlParams and the save flags are used directly from this thread.
     */
    override fun onResponse(call: Call, response: Response) {

        // The body is read first and only once, since string() consumes it; a missing body, an
        // unsuccessful status or fewer than the 37 lines read below leave s null, which the two
        // checks below treat as empty.
        val s: String? = response.body?.string()?.takeIf { response.isSuccessful && it.split("\n").size >= 37 }
        // hideProgress runs after the body is read and before any branch, so every path below,
        // including the early returns, leaves the progress hidden.
        activity.hideProgress()

        // During a name check, a null or empty reply is shown as a wrong name. This return leaves
        // checkName set, unlike onFailure.
        if(activity.checkName)
            if (s.isNullOrEmpty()) {
                activity.showWrongNameDialog()
                return
            }

        // Outside a name check, a null or empty body shows the generic error dialog and leaves the
        // dashboard and activity.list unchanged.
        if (s.isNullOrEmpty()) {
            activity.showUnknownExceptionDialog()
            return
        }

        // To accept a new id, the polling handler is stopped and the id is saved with apply(),
        // which writes to disk asynchronously. The view changes and startHandler are then posted
        // to the UI thread, so polling resumes only after the id text, placeholder and drawer have
        // been updated.
        if(activity.checkName) {
            activity.checkName = false
            activity.stopHandler()
            activity.sharedPref.edit().putString(ID_KEY,id).apply()
            activity.id = id
            activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.text_view_id).text = id
                activity.findViewById<ScrollView>(R.id.placeholder_container).visibility = View.GONE
                activity.findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                activity.setUpMoreInfoButton()
                activity.startHandler()
            }
        }

        // A mutable list is needed because the switch block below writes into it. Because takeIf
        // guarantees at least 37 entries, the literal indexes 28, 34 and 35 used below are in
        // range.
        activity.list = s.split("\n").toMutableList()

        // saveControlParams runs on the callback thread for every valid response, whether or not
        // the dashboard is redrawn below.
        activity.saveControlParams(activity.list)

        // The dashboard is redrawn only when isSaveData is false; otherwise the else branch hands
        // over to saveAllData.
        if(!activity.isSaveData) {
            activity.runOnUiThread {

                //текущий этап работы
                activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)
                // A SIGNAL_KEY of "0" overrides the state code entirely and shows
                // communication_break on a red card.
                if (activity.list[SIGNAL_KEY] == "0") {
                    activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.communication_break)
                    activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)
                } else {
                    when (activity.list[SYSTEM_STATE_KEY]) {
                        "1" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.work)
                            // In state "1", a non-zero pause minute or second replaces the work
                            // text with a countdown. Each part is kept as is if it is two
                            // characters long and otherwise gets a leading "0", so minute "3" and
                            // second "7" give "03:07", and "123" would become "0123".
                            if(activity.list[PAUSE_MINUTE_VALUE_KEY] != "0" || activity.list[PAUSE_SECOND_VALUE_KEY] != "0") {
                                activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.pause) + (if (activity.list[PAUSE_MINUTE_VALUE_KEY].length == 2) activity.list[PAUSE_MINUTE_VALUE_KEY] else "0" + activity.list[PAUSE_MINUTE_VALUE_KEY]) + ":" + (if (activity.list[PAUSE_SECOND_VALUE_KEY].length == 2) activity.list[PAUSE_SECOND_VALUE_KEY] else "0" + activity.list[PAUSE_SECOND_VALUE_KEY])
                            }
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(activity.resources.getColor(R.color.colorGreenColor))
                        }
                        "2" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.stop)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(activity.resources.getColor(R.color.colorGreenColor))
                        }
                        "0" -> {
                            // State "0" always shows the pause countdown, padded as above, with a
                            // space between the pause string and the time.
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.pause) + " " + (if (activity.list[PAUSE_MINUTE_VALUE_KEY].length == 2) activity.list[PAUSE_MINUTE_VALUE_KEY] else "0" + activity.list[PAUSE_MINUTE_VALUE_KEY]) + ":" + (if (activity.list[PAUSE_SECOND_VALUE_KEY].length == 2) activity.list[PAUSE_SECOND_VALUE_KEY] else "0" + activity.list[PAUSE_SECOND_VALUE_KEY])
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(activity.resources.getColor(R.color.colorGreenColor))
                        }
                        "3" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.temperature_sensor)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)
                        }
                        "4" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.critical_t_compressor)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)
                        }
                        "5" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.critical_t_evaporator)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)

                        }
                        "6" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.high_pressure)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)
                        }
                        "7" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.low_pressure)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)

                        }
                        "8" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.low_voltage)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)

                        }
                        "9" -> {
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.high_voltage)
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(Color.RED)

                        }
                        "10"-> {
                            // State "10" pads list entries 34 and 35 the same way and places them
                            // after the timer_until text and a space.
                            activity.findViewById<TextView>(R.id.text_view_state).text = activity.getString(R.string.timer_until) + " " + (if(activity.list[34].length==2) activity.list[34] else "0"+activity.list[34]) + ":" +(if(activity.list[35].length==2) activity.list[35] else "0"+activity.list[35])
                            activity.findViewById<CardView>(R.id.card_view_state).setCardBackgroundColor(activity.resources.getColor(R.color.colorGreenColor))
                        }
                        else -> activity.findViewById<TextView>(R.id.text_view_state).text = ""
                    }
                }

                // Temperature readings are shown exactly as received with a degree sign appended;
                // no parsing or range check is done.
                activity.findViewById<TextView>(R.id.text_view_warm).text = activity.list[WARM_TEMPERATURE_VALUE_KEY] + "°"
                activity.findViewById<TextView>(R.id.text_view_house).text = activity.list[HOUSE_TEMPERATURE_VALUE_KEY] + "°"
                activity.findViewById<TextView>(R.id.text_view_gvs).text = activity.list[GVS_TEMPERATURE_VALUE_KEY] + "°"



                activity.updateSeekBars()

                // The voltage entry is likewise shown as received, followed by " V".
                activity.findViewById<TextView>(R.id.text_view_source).text = activity.list[VOLTAGE_KEY] + " V"

                // a power choice still waiting for Send keeps the switch as the user set it
                val keepSwitch = activity.saveParam.first == "s"
                // With no pending power choice, state "2" unchecks switch1 and state "1" checks
                // it.
                when (activity.list[SYSTEM_STATE_KEY]) {
                    "2" -> if (!keepSwitch) activity.findViewById<Switch>(R.id.switch1).isChecked = false
                    "1" -> if (!keepSwitch) activity.findViewById<Switch>(R.id.switch1).isChecked = true
                    else -> {
                        if (!keepSwitch) activity.findViewById<Switch>(R.id.switch1).isChecked = true
                        // Any state other than "1" or "2" shows on the switch as "1" does and rewrites
                        // index 7 to "1" in the shared list, so later readers of activity.list see "1".
                        activity.list[SYSTEM_STATE_KEY] = "1"
                    }
                }

                //отображение текущей тем-ры в идикаторе ИСП
                activity.findViewById<TextView>(R.id.text_view_isp).text = activity.list[EVAPORATOR_TEMPERATURE_VALUE_KEY] + "°"
                //отображение текущей тем-ры в идикаторе компрессора
                activity.findViewById<TextView>(R.id.text_view_compressor).text = activity.list[COMPRESSOR_TEMPERATURE_VALUE_KEY] + "°"

                //отображение соединения с сервером
                activity.findViewById<TextView>(R.id.text_view_signal).text = (activity.list[28] + "%")
                // With no signal, the percentage text is blanked and the icon tinted red;
                // otherwise the icon is tinted holo_green_dark.
                if (activity.list[SIGNAL_KEY] == "0")  activity.findViewById<TextView>(R.id.text_view_signal).text = ""
                activity.findViewById<ImageView>(R.id.image_view_signal).setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        if(activity.list[SIGNAL_KEY] == "0") R.color.colorRedColor else android.R.color.holo_green_dark
                    ),
                    PorterDuff.Mode.SRC_IN
                )

                activity.findViewById<ImageView>(R.id.image_view_isp).setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        if (activity.list[ISPARITEL_KEY] == "1") R.color.colorOrangeColor else android.R.color.black
                    ),
                    PorterDuff.Mode.SRC_IN
                )
                // When the evaporator flag is not "1", the animation is cancelled and the scale is
                // set back to 1 here, so the icon returns to normal size rather than relying on
                // cancel to do it.
                if(activity.list[ISPARITEL_KEY] == "1") activity.scaleIsparitel?.start() else {
                    activity.scaleIsparitel?.cancel()
                    activity.findViewById<ImageView>(R.id.image_view_isp).scaleX = 1f
                    activity.findViewById<ImageView>(R.id.image_view_isp).scaleY = 1f
                }


                activity.findViewById<ImageView>(R.id.image_view_compressor).setColorFilter(
                        activity.resources.getColor(
                        if (activity.list[COMPRESSOR_KEY] == "1") R.color.colorOrangeColor else android.R.color.black),
                        PorterDuff.Mode.SRC_IN
                    )

                // The compressor flag also drives image_view_home: orange while it is "1", black
                // otherwise.
                if(activity.list[COMPRESSOR_KEY] == "1") {
                    activity.scaleCompressor?.start()

                    activity.findViewById<ImageView>(R.id.image_view_home).setColorFilter(
                        ContextCompat.getColor(
                            activity,
                            R.color.colorOrangeColor
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                }
                else {
                    activity.scaleCompressor?.cancel()
                    activity.findViewById<ImageView>(R.id.image_view_compressor).scaleX = 1f
                    activity.findViewById<ImageView>(R.id.image_view_compressor).scaleY = 1f
                    activity.findViewById<ImageView>(R.id.image_view_home).setColorFilter(
                            ContextCompat.getColor(
                                activity,
                                android.R.color.black
                            ),
                            PorterDuff.Mode.SRC_IN
                        )
                }
                //если подключен контур ГВС
                if(activity.list[GVS_FUNCTION_KEY] == "1") {
                    // The GVS card is visible only while GVS_FUNCTION_KEY is "1"; any other value
                    // hides it and tints its icon black.
                    activity.findViewById<CardView>(R.id.card_view_gvs).visibility = View.VISIBLE

                    //отображение работы НЦ ГВС
                    if(activity.list[GVS_STATE_KEY] == "1") {
                        activity.findViewById<ImageView>(R.id.image_view_gvs).setColorFilter(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorOrangeColor
                            ),
                            PorterDuff.Mode.SRC_IN
                        )
                        // This runs after the compressor block, so an active GVS state turns
                        // image_view_home black even when the compressor has just set it orange.
                        activity.findViewById<ImageView>(R.id.image_view_home).setColorFilter(
                            ContextCompat.getColor(
                                activity,
                                android.R.color.black
                            ),
                            PorterDuff.Mode.SRC_IN
                        )

                    }
                    else {
                        activity.findViewById<ImageView>(R.id.image_view_gvs).setColorFilter(
                                ContextCompat.getColor(
                                    activity,
                                    android.R.color.black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                    }

                } else {
                    //иначе прячем окно индикатора ГВС
                    activity.findViewById<CardView>(R.id.card_view_gvs).visibility = View.GONE
                    activity.findViewById<ImageView>(R.id.image_view_gvs).setColorFilter(
                        ContextCompat.getColor(
                            activity,
                            android.R.color.black
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                }

                // The Handler is created inside the UI-thread block, so it uses the main looper.
                // After 250 ms it sets the last-update text to the current time formatted with
                // activity.dateFormat and hides the update icon.
                Handler().postDelayed({
                    activity.findViewById<TextView>(R.id.text_view_last_update).text = activity.dateFormat.format(Calendar.getInstance().time)
                    activity.findViewById<ImageView>(R.id.image_view_update).visibility = View.GONE
                }, 250)

            }
        } else {
            // The flag is cleared before saveAllData runs, so the next response redraws the
            // dashboard unless saveAllData sets the flag again.
            activity.isSaveData = false
            activity.saveAllData()
        }
    }
}
