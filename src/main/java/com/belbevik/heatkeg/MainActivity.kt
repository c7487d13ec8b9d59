/*
 * Runs a single-screen remote panel for a heating unit. It polls a server every 30 seconds for a
 * list of values, which the companion-object indexes pick apart, shows them on four cards, and
 * lets the user edit one setting at a time. Tapping a card's background unlocks that card's slider
 * or switch. Edits from the seek-bar listener or the up/down buttons go through the
 * update*SettingValue methods, which keep the pending edit in saveParam as a form key and value.
 * updateSeekBars redraws the controls from list but skips any field with a pending edit, and
 * saveAllData posts the stored control parameters plus that edit. The polling timer follows
 * onResume/onPause, and the sound players follow onStart/onStop.
 */
package com.belbevik.heatkeg

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.zxing.integration.android.IntentIntegrator
import java.io.IOException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity(), EnterIDDialog.EnterId {

    /**
     * Called back by the ID entry dialog. It raises checkName before loading, the same way the
     * check button and the scanner result do.
     */
    override fun onEnter(id: String) {
        checkName = true
        loadData(id)
    }

    var vibrator: Vibrator? = null

    /**
     * Pulsing animators for the compressor and evaporator images. initAnimation builds them and
     * does not start them.
     */
    var scaleIsparitel: ObjectAnimator? = null
    var scaleCompressor: ObjectAnimator? = null

    /**
     * updateAndSave raises this just before it reloads data for the current id.
     */
    internal var isSaveData = false

    /**
     * One listener serves all three sliders and picks the branch by view id. A tick plays on every
     * change, even one that is then ignored. A change is taken only when no card is selected or
     * when the slider's own card is selected. Taking it restores the normal thumb, hides both side
     * arrows and stores the new value as the pending edit.
     */
    val seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            playTick()
            when (seekBar?.id) {
                R.id.seek_bar_house -> {
                    if (selectedCard != null && selectedCard != Card.HOUSE) {
                        return
                    }

                    findViewById<SeekBar>(R.id.seek_bar_house).showIndicator()
                    findViewById<ImageView>(R.id.indicator_house_right).visibility = View.GONE
                    findViewById<ImageView>(R.id.indicator_house_left).visibility = View.GONE

                    updateHouseSettingValue(progress)
                }
                R.id.seek_bar_gvs -> {
                    if (selectedCard != null && selectedCard != Card.GVS) {
                        return
                    }

                    findViewById<SeekBar>(R.id.seek_bar_gvs).showIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_right).visibility = View.GONE
                    findViewById<ImageView>(R.id.indicator_HVS_left).visibility = View.GONE

                    updateHVSSettingValue(progress)
                }
                R.id.seek_bar_warm -> {
                    if (selectedCard != null && selectedCard != Card.WARM) {
                        return
                    }

                    findViewById<SeekBar>(R.id.seek_bar_warm).showIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_right).visibility = View.GONE
                    findViewById<ImageView>(R.id.indicator_warm_left).visibility = View.GONE

                    updateWarmSettingValue(progress)
                }
                else -> {
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }
    }

    /**
     * Mode used to open the preference store that holds the saved id.
     */
    private var PRIVATE_MODE = Context.MODE_PRIVATE


    /**
     * The card whose controls are unlocked, or null when none is. changeSelectedCard redraws the
     * cards from this value.
     */
    var selectedCard: Card? = null

    lateinit var sharedPref: SharedPreferences

    lateinit var timer: Timer
    lateinit var timerTask: TimerTask

    /**
     * Delay between polls, in milliseconds; with 30000 the server is read every 30 seconds.
     */
    private var DATA_UPDATE_PERIOD: Long = 30000
    private var VIBRATION_PERIOD: Long = 2000

    /**
     * Both players are created in onStart and set back to null in onStop, so every use goes
     * through ?. and does nothing while they are released.
     */
    var mediaPlayerSetting: MediaPlayer? = null
    var mediaPlayerTick: MediaPlayer? = null

    /**
     * Raised by the first back press and lowered again after timeExit milliseconds. A second press
     * inside that window finishes the activity.
     */
    private var isExit: Boolean = false
    private val timeExit: Long = 2500

    lateinit var client: OkHttpClient
    /**
     * The single pending edit as a pair of form key ("tD", "tG", "tT" or "s") and value. A pair of
     * two empty strings means no edit is pending. updateSeekBars skips the field named here, and
     * saveAllData appends the pair to the request.
     */
    var saveParam = Pair("", "")
    /**
     * Slider positions in the code's own scale, which is not the bar's progress. For GVS and warm
     * the value runs 0..120 and the bar shows only 40..80. For the house the value runs 0..250 and
     * the bar shows 0..200.
     */
    private var currentHVSSettingValue = 0
    private var currentHouseSettingValue = 0
    private var currentWarmSettingValue = 0
    /**
     * Server values read by index through the companion-object keys. updateSeekBars does nothing
     * while the list is empty.
     */
    var list: MutableList<String> = ArrayList()
    var id: String = ""
    /**
     * Current server values keyed by the form field names that saveAllData posts.
     */
    val controlParams = HashMap<String, String>()

    lateinit var connectivityManager: ConnectivityManager

    /**
     * The house value may reach 250, which is 35.0°, but the bar only spans 0..200, which is 10.0°
     * to 30.0°. Values from 201 to 250 are shown by a hidden thumb and the right arrow.
     */
    private var HOUSE_VALID_RANGE_MAX = 250
    private var HOUSE_PROGRESS_VALUE_MAX = 200

    /**
     * GVS value range is 0..120, which is 10° to 70°. The bar's 0..40 progress covers values
     * 40..80, which is 30° to 50°.
     */
    private var HVS_VALID_RANGE_MAX = 120
    private var HVS_PROGRESS_VALUE_MAX = 40

    private var WARM_VALID_RANGE_MAX = 120
    private var WARM_PROGRESS_VALUE_MAX = 40

    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())


    /**
     * Identifies the card being edited; POWER is the on/off switch card.
     */
    enum class Card {
        HOUSE, WARM, GVS, POWER
    }

    /**
     * Resets every card to unselected: controls hidden, sliders disabled and the switch made
     * unclickable. It then turns on only the selected card's background, send and cancel buttons,
     * arrows, slider or switch, and value label. With selectedCard null, everything stays locked.
     */
    fun changeSelectedCard() {
        findViewById<LinearLayout>(R.id.card_house_bg).setBackgroundResource(R.drawable.background_unselected_card)
        findViewById<LinearLayout>(R.id.card_gvs_bg).setBackgroundResource(R.drawable.background_unselected_card)
        findViewById<LinearLayout>(R.id.card_warm_bg).setBackgroundResource(R.drawable.background_unselected_card)
        findViewById<LinearLayout>(R.id.card_power_bg).setBackgroundResource(R.drawable.background_unselected_card)

        findViewById<TextView>(R.id.text_view_house_control).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_gvs_control).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_warm_control).visibility = View.GONE

        findViewById<TextView>(R.id.button_cancel_gvs).visibility = View.GONE
        findViewById<TextView>(R.id.button_cancel_warm).visibility = View.GONE
        findViewById<TextView>(R.id.button_cancel_house).visibility = View.GONE
        findViewById<TextView>(R.id.button_cancel_power).visibility = View.GONE

        findViewById<TextView>(R.id.button_send_gvs).visibility = View.GONE
        findViewById<TextView>(R.id.button_send_house).visibility = View.GONE
        findViewById<TextView>(R.id.button_send_warm).visibility = View.GONE
        findViewById<TextView>(R.id.button_send_power).visibility = View.GONE

        findViewById<ImageView>(R.id.button_up_house).visibility = View.GONE
        findViewById<ImageView>(R.id.button_up_gvs).visibility = View.GONE
        findViewById<ImageView>(R.id.button_up_warm).visibility = View.GONE

        findViewById<ImageView>(R.id.button_down_gvs).visibility = View.GONE
        findViewById<ImageView>(R.id.button_down_house).visibility = View.GONE
        findViewById<ImageView>(R.id.button_down_warm).visibility = View.GONE

        findViewById<SeekBar>(R.id.seek_bar_gvs).isEnabled = false
        findViewById<SeekBar>(R.id.seek_bar_house).isEnabled = false
        findViewById<SeekBar>(R.id.seek_bar_warm).isEnabled = false


        findViewById<Switch>(R.id.switch1).isClickable = false

        when (selectedCard) {
            Card.HOUSE -> {
                findViewById<LinearLayout>(R.id.card_house_bg).setBackgroundResource(R.drawable.background_selected_card)
                findViewById<TextView>(R.id.button_send_house).visibility = View.VISIBLE
                findViewById<TextView>(R.id.button_cancel_house).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_down_house).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_up_house).visibility = View.VISIBLE
                findViewById<SeekBar>(R.id.seek_bar_house).isEnabled = true
                findViewById<TextView>(R.id.text_view_house_control).visibility = View.VISIBLE
            }
            Card.GVS -> {
                findViewById<LinearLayout>(R.id.card_gvs_bg).setBackgroundResource(R.drawable.background_selected_card)
                findViewById<TextView>(R.id.button_send_gvs).visibility = View.VISIBLE
                findViewById<TextView>(R.id.button_cancel_gvs).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_down_gvs).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_up_gvs).visibility = View.VISIBLE
                findViewById<SeekBar>(R.id.seek_bar_gvs).isEnabled = true
                findViewById<TextView>(R.id.text_view_gvs_control).visibility = View.VISIBLE

            }
            Card.WARM -> {
                findViewById<LinearLayout>(R.id.card_warm_bg).setBackgroundResource(R.drawable.background_selected_card)
                findViewById<TextView>(R.id.button_send_warm).visibility = View.VISIBLE
                findViewById<TextView>(R.id.button_cancel_warm).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_down_warm).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.button_up_warm).visibility = View.VISIBLE
                findViewById<SeekBar>(R.id.seek_bar_warm).isEnabled = true
                findViewById<TextView>(R.id.text_view_warm_control).visibility = View.VISIBLE
            }
            Card.POWER -> {
                findViewById<LinearLayout>(R.id.card_power_bg).setBackgroundResource(R.drawable.background_selected_card)
                findViewById<TextView>(R.id.button_send_power).visibility = View.VISIBLE
                findViewById<TextView>(R.id.button_cancel_power).visibility = View.VISIBLE
                findViewById<Switch>(R.id.switch1).isEnabled = true
                findViewById<Switch>(R.id.switch1).isClickable = true

            }
            else -> {
            }
        }
    }

    /**
     * The players are built before super.onStart so they exist whenever the screen is visible.
     * onStop releases them.
     */
    override fun onStart() {
        mediaPlayerSetting = MediaPlayer.create(this, R.raw.setting)
        mediaPlayerTick = MediaPlayer.create(this, R.raw.click)
        super.onStart()
    }

    /**
     * The saved id decides the start state. With an id, the placeholder is hidden and the id and
     * more-info button are set up. With an empty id, the drawer stays locked closed and the
     * placeholder remains for entering or scanning an id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPref = getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        id = sharedPref.getString(ID_KEY, "").orEmpty()
        client = OkHttpClient()
        setupViews()
        if (id != "") {
            findViewById<ScrollView>(R.id.placeholder_container).visibility = View.GONE
            findViewById<TextView>(R.id.text_view_id).text = id
            setUpMoreInfoButton()
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // selectedCard is still null here, so all cards start locked.
        changeSelectedCard()

        // The background is given as a resource request so the Drawee view can load it through its
        // own image pipeline.
        val imageRequest = ImageRequestBuilder
            .newBuilderWithResourceId(R.drawable.nerj)
            .build()

        findViewById<SimpleDraweeView>(R.id.image_view_bg).setImageURI(imageRequest.sourceUri)

        // vibrator and the animators are prepared here for later use and are not started in
        // onCreate.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        initAnimation()
    }

    /**
     * Each animator scales its image up to 1.2 over 500 ms and then back down, repeating forever,
     * so one pulse lasts one second.
     */
    private fun initAnimation() {

        scaleCompressor = ObjectAnimator.ofPropertyValuesHolder(
            findViewById<ImageView>(R.id.image_view_compressor),
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        )
        scaleCompressor?.setDuration(500)
        scaleCompressor?.repeatCount = ObjectAnimator.INFINITE
        scaleCompressor?.repeatMode = ObjectAnimator.REVERSE

        scaleIsparitel = ObjectAnimator.ofPropertyValuesHolder(
            findViewById<ImageView>(R.id.image_view_isp),
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        )
        scaleIsparitel?.setDuration(500)
        scaleIsparitel?.repeatCount = ObjectAnimator.INFINITE
        scaleIsparitel?.repeatMode = ObjectAnimator.REVERSE

    }

    /**
     * Any earlier timer is cancelled first so that only one poll loop runs. A cancelled Timer
     * cannot be scheduled again, so a new one is created each time. schedule with delay 0 and
     * period DATA_UPDATE_PERIOD loads once at once and then every 30 seconds, on the timer's own
     * thread. No timer is started while id is empty.
     */
    fun startHandler() {
        if (this::timer.isInitialized) {
            timer.cancel()
        }
        if (this::timerTask.isInitialized) {
            timerTask.cancel()
        }

        if (id != "") {

            timer = Timer()
            val nextTask: TimerTask = object : TimerTask() {
                override fun run() {
                    loadData(id)
                }
            }
            timer.schedule(nextTask, 0, DATA_UPDATE_PERIOD)

        }
    }

    /**
     * Called from onPause so that polling stops while the activity is not in the foreground.
     */
    fun stopHandler() {
        if (this::timer.isInitialized) {
            timer.cancel()
        }
        if (this::timerTask.isInitialized) {
            timerTask.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        stopHandler()
    }

    override fun onResume() {
        super.onResume()
        startHandler()
    }

    /**
     * Wires all buttons, cards and arrows once in onCreate. The up/down arrows and the seek-bar
     * listener meet at the update*SettingValue methods, which keep the current value and the
     * pending edit in step.
     */
    private fun setupViews() {
        // keeps rotating the update icon by restarting itself when each turn ends
        val animation = object : Runnable {
            override fun run() {
                findViewById<ImageView>(R.id.image_view_update).animate().rotationBy(-360f).withEndAction(this)
                    .setDuration(1000).setInterpolator(LinearInterpolator()).start()
            }
        }
        // Starts the first turn. The runnable's end action chains every later turn.
        findViewById<ImageView>(R.id.image_view_update).animate().rotationBy(-360f).withEndAction(animation)
            .setDuration(1000).setInterpolator(LinearInterpolator()).start()


        // The switch is also set by updateSeekBars during a refresh, which is why the card check
        // comes first.
        findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { _, isChecked ->
            // only a change on the power card is a choice to send, not a refresh setting the switch
            if (selectedCard == Card.POWER) saveParam = Pair("s", if (isChecked) "1" else "2")

        }

        findViewById<FrameLayout>(R.id.button_scan).setOnClickListener {
            openScanner()
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        }

        findViewById<ImageView>(R.id.button_ph_scan).setOnClickListener {
            openScanner()
        }
        // Clearing the saved id and relaunching with the same intent brings the activity back
        // through onCreate in its no-id state.
        findViewById<FrameLayout>(R.id.button_exit).setOnClickListener {
            sharedPref.edit().putString(ID_KEY, "").apply()
            finish()
            startActivity(intent)
        }
        findViewById<ImageButton>(R.id.button_drawer).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
        }
        // Reads the typed id and loads data for it, with checkName raised.
        findViewById<AppCompatButton>(R.id.button_check).setOnClickListener {
            checkName = true
            loadData(findViewById<EditText>(R.id.edittext_name).text.toString())
        }

        findViewById<FrameLayout>(R.id.button_enter_name).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            EnterIDDialog.newInstance().show(supportFragmentManager, InformativeDialog.TAG)
        }

        setListenerToRootView()

        // A card can be picked only while no card is selected, so at most one edit is open at a
        // time. Cancel or send must clear the current card first.
        findViewById<LinearLayout>(R.id.card_house_bg).setOnClickListener {
            if (selectedCard == null && selectedCard != Card.HOUSE) {
                mediaPlayerSetting?.start()
                selectedCard = Card.HOUSE
                changeSelectedCard()
            }
        }
        findViewById<LinearLayout>(R.id.card_gvs_bg).setOnClickListener {
            if (selectedCard == null && selectedCard != Card.GVS) {
                mediaPlayerSetting?.start()
                selectedCard = Card.GVS
                changeSelectedCard()
            }
        }
        findViewById<LinearLayout>(R.id.card_warm_bg).setOnClickListener {
            if (selectedCard == null && selectedCard != Card.WARM) {
                mediaPlayerSetting?.start()
                selectedCard = Card.WARM
                changeSelectedCard()
            }
        }
        findViewById<LinearLayout>(R.id.card_power_bg).setOnClickListener {
            if (selectedCard == null && selectedCard != Card.POWER) {
                mediaPlayerSetting?.start()
                selectedCard = Card.POWER
                changeSelectedCard()
            }
        }
        // Cancel drops the pending edit before updateSeekBars, so that no field is skipped and
        // every control returns to the last server values in list.
        findViewById<TextView>(R.id.button_cancel_gvs).setOnClickListener {
            selectedCard = null
            clearSaveParam()
            changeSelectedCard()
            updateSeekBars()
        }
        findViewById<TextView>(R.id.button_cancel_house).setOnClickListener {
            selectedCard = null
            clearSaveParam()
            changeSelectedCard()
            updateSeekBars()
        }
        findViewById<TextView>(R.id.button_cancel_warm).setOnClickListener {
            selectedCard = null
            clearSaveParam()
            changeSelectedCard()
            updateSeekBars()
        }
        findViewById<TextView>(R.id.button_cancel_power).setOnClickListener {
            selectedCard = null
            clearSaveParam()
            changeSelectedCard()
            updateSeekBars()
        }

        // Send deselects the card but keeps saveParam, so the next refresh still skips the edited
        // field until the save succeeds.
        findViewById<TextView>(R.id.button_send_house).setOnClickListener {
            selectedCard = null
            changeSelectedCard()
            updateAndSave()
        }
        findViewById<TextView>(R.id.button_send_warm).setOnClickListener {
            selectedCard = null
            changeSelectedCard()
            updateAndSave()
        }
        findViewById<TextView>(R.id.button_send_gvs).setOnClickListener {
            selectedCard = null
            changeSelectedCard()
            updateAndSave()

        }
        findViewById<TextView>(R.id.button_send_power).setOnClickListener {
            selectedCard = null
            changeSelectedCard()
            updateAndSave()

        }

        // Below 200, the arrow only moves the bar, and the seek-bar listener stores the value.
        // From 200 to 249, the bar is already full, so the thumb is hidden, the right arrow is
        // shown and the value goes up directly. For example, 210 becomes 211, which is 31.1°.
        findViewById<ImageView>(R.id.button_up_house).setOnClickListener {
            if (currentHouseSettingValue >= HOUSE_VALID_RANGE_MAX) {
                return@setOnClickListener
            }
            when {
                currentHouseSettingValue < HOUSE_PROGRESS_VALUE_MAX -> findViewById<SeekBar>(R.id.seek_bar_house).progress = currentHouseSettingValue + 1
                else -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_house).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_house_right).visibility = View.VISIBLE
                    updateHouseSettingValue(currentHouseSettingValue + 1)

                }
            }
        }


        findViewById<ImageView>(R.id.button_up_gvs).setOnClickListener {
            if (currentHVSSettingValue >= HVS_VALID_RANGE_MAX) {
                return@setOnClickListener
            }
            // The value is raised before the range check, and value is its offset from the bar's
            // start. For example, 80 becomes 81, value 41, which falls in the off-bar branch and
            // gives (41+60)/2 = 50.5°.
            currentHVSSettingValue++
            val value = currentHVSSettingValue - 40

            when (currentHVSSettingValue) {
                in 0..39 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_left).visibility = View.VISIBLE
                    updateHVSSettingValue(value)
                }
                in 40..80 -> {
                    // Setting value+1 and then value makes the progress really change, so the
                    // listener fires even if the bar already showed value. For example, moving
                    // from 39 to 40 gives value 0, with the bar at 0 and its thumb hidden. Setting
                    // 1 and then 0 brings the thumb back through the listener.
                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = value + 1
                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = value
                }
                in 81..120 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_right).visibility = View.VISIBLE
                    updateHVSSettingValue(value)

                }
            }
        }

        findViewById<ImageView>(R.id.button_up_warm).setOnClickListener {
            if (currentWarmSettingValue >= WARM_VALID_RANGE_MAX) {
                return@setOnClickListener
            }
            currentWarmSettingValue++
            val value = currentWarmSettingValue - 40
            when (currentWarmSettingValue) {
                in 0..39 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_left).visibility = View.VISIBLE
                    updateWarmSettingValue(value)
                }
                in 40..80 -> {
                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = value + 1
                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = value
                }
                in 81..120 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_right).visibility = View.VISIBLE
                    updateWarmSettingValue(value)

                }
            }
        }

        // At or below 201 the new value fits on the bar. Setting value-1 and then value makes the
        // listener fire even when the bar already shows value. For example, from 201, value 200 is
        // set as 199 and then 200, which restores the thumb and hides the right arrow. Above 201
        // the value only drops off the bar.
        findViewById<ImageView>(R.id.button_down_house).setOnClickListener {
            if (currentHouseSettingValue == 0) {
                return@setOnClickListener
            }
            if (currentHouseSettingValue <= HOUSE_PROGRESS_VALUE_MAX + 1) {
                findViewById<SeekBar>(R.id.seek_bar_house).showIndicator()
                findViewById<ImageView>(R.id.indicator_house_right).visibility = View.GONE
                val value = currentHouseSettingValue - 1
                findViewById<SeekBar>(R.id.seek_bar_house).progress = value - 1
                findViewById<SeekBar>(R.id.seek_bar_house).progress = value
            } else {
                playTick()

                updateHouseSettingValue(currentHouseSettingValue - 1)


            }

        }
        findViewById<ImageView>(R.id.button_down_gvs).setOnClickListener {
            if (currentHVSSettingValue == 0) {
                return@setOnClickListener
            }
            // Same mapping as the up arrow, one step down. For example, 40 becomes 39, value -1,
            // which falls in the left off-bar branch and gives (-1+60)/2 = 29.5°.
            currentHVSSettingValue--
            val value = currentHVSSettingValue - 40

            when (currentHVSSettingValue) {
                in 0..39 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_left).visibility = View.VISIBLE
                    updateHVSSettingValue(value)
                }
                in 40..80 -> {

                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = value - 1
                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = value
                }
                in 81..120 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_right).visibility = View.VISIBLE
                    updateHVSSettingValue(value)

                }
            }
        }
        findViewById<ImageView>(R.id.button_down_warm).setOnClickListener {
            if (currentWarmSettingValue == 0) {
                return@setOnClickListener
            }
            currentWarmSettingValue--
            val value = currentWarmSettingValue - 40

            when (currentWarmSettingValue) {
                in 0..39 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_left).visibility = View.VISIBLE

                    updateWarmSettingValue(value)
                }
                in 40..80 -> {

                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = value - 1
                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = value
                }
                in 81..120 -> {
                    playTick()
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_right).visibility = View.VISIBLE
                    updateWarmSettingValue(value)

                }
            }
        }

    }

    fun playTick() = mediaPlayerTick?.start()

    /**
     * A visible thumb means the value lies on the bar. hideIndicator clears the thumb so that a
     * side arrow can show a value past either end.
     */
    fun SeekBar.showIndicator() {
        this.thumb = AppCompatResources.getDrawable(this.context, R.drawable.ic_circle)
    }

    fun SeekBar.hideIndicator() {
        this.thumb = null
    }

    fun clearSaveParam() {
        saveParam = Pair("", "")
    }

    /**
     * Opens a browser view of the base address with the id appended. Nothing happens while id is
     * empty.
     */
    fun setUpMoreInfoButton() {
        findViewById<FrameLayout>(R.id.button_more_info).setOnClickListener {
            if (id.isNotEmpty()) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("$BASE_URL$id"))
                startActivity(i)

            }

        }

    }

    /**
     * Compares the root view's height with the content height to detect the soft keyboard. For
     * example, with a root of 2000 px, content of 1100 px and a content top of 80, the difference
     * of 900 is over 80, so KeyboardWillShow is sent with a height of 820. The broadcast goes out
     * on every layout pass, not only on a change.
     */
    fun setListenerToRootView() {
        val activityRootView = window.decorView.findViewById<View>(android.R.id.content)
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(object
            : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val heightDiff = activityRootView.rootView.height - activityRootView.height
                val contentViewTop = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top

                val broadcastManager = LocalBroadcastManager.getInstance(this@MainActivity)

                if (heightDiff <= contentViewTop) {
                    val intent = Intent("KeyboardWillHide")
                    broadcastManager.sendBroadcast(intent)
                } else {
                    val keyboardHeight = heightDiff - contentViewTop

                    val intent = Intent("KeyboardWillShow")
                    intent.putExtra("KeyboardHeight", keyboardHeight)
                    broadcastManager.sendBroadcast(intent)
                }
            }
        })
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(RootLayoutListener(this, activityRootView))
    }

    /**
     * Turns the code value into tenths of a degree above 10: for example, 125 becomes (125+100)/10
     * = 22.5°. It also makes that temperature the pending "tD" edit.
     */
    fun updateHouseSettingValue(value: Int) {
        currentHouseSettingValue = value
        val houseTemperature = (value + 100).toFloat() / 10
        saveParam = Pair("tD", houseTemperature.toString())
        findViewById<TextView>(R.id.text_view_house_control).text = houseTemperature.toString() + "°"
    }

    /**
     * Takes the bar-relative value and stores it back as the full 0..120 value (value + 40). The
     * temperature is (value+60)/2, so value 0 gives 30.0° and value 40 gives 50.0°. It also makes
     * that temperature the pending "tG" edit.
     */
    fun updateHVSSettingValue(value: Int) {
        currentHVSSettingValue = value + 40
        val gvsTemperature = (value + 60).toFloat() / 2
        saveParam = Pair("tG", gvsTemperature.toString())
        findViewById<TextView>(R.id.text_view_gvs_control).text = gvsTemperature.toString() + "°"

    }

    /**
     * Same mapping as GVS: value -40 gives 10.0°, 0 gives 30.0° and 80 gives 70.0°. The result
     * becomes the pending "tT" edit.
     */
    fun updateWarmSettingValue(value: Int) {
        currentWarmSettingValue = value + 40
        val warmTemperature = (value + 60).toFloat() / 2
        saveParam = Pair("tT", warmTemperature.toString())
        findViewById<TextView>(R.id.text_view_warm_control).text = warmTemperature.toString() + "°"
    }

    /**
     * Stops and releases both players and sets them to null, so later ticks and card sounds do
     * nothing until onStart creates new ones.
     */
    override fun onStop() {
        mediaPlayerSetting?.stop()
        mediaPlayerTick?.stop()

        mediaPlayerSetting?.release()
        mediaPlayerTick?.release()
        mediaPlayerSetting = null
        mediaPlayerTick = null

        super.onStop()
    }

    /**
     * Marks the coming load as part of a save and reloads for the current id.
     */
    private fun updateAndSave() {
        isSaveData = true
        loadData(id)
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network the result is false.
     */
    fun isConnected(): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    /**
     * Posts the id as the "key" field, and the response goes to LoadDataCallback. The view changes
     * are wrapped in runOnUiThread because the poll timer calls this from its own thread. OkHttp's
     * enqueue returns at once and runs the callback on its own worker thread.
     */
    fun loadData(id: String) {
        val formBody =
            FormBody.Builder()
                .add("key", id)
                .build()
        val request = Request.Builder()
            .url(READ_DATA_URL)
            .post(formBody)
            .build()

        runOnUiThread {
            findViewById<ImageView>(R.id.image_view_update).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_last_update).text = ""
        }

        try {
            client.newCall(request).enqueue(LoadDataCallback(this, id))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Redraws all controls from list. Each field is skipped when saveParam holds an edit for it,
     * so a periodic refresh does not undo a change the user has not yet sent. The slider listeners
     * are detached while the bars are moved, so that programmatic progress changes give no ticks
     * and create no pending edits. They are attached again at the end.
     */
    internal fun updateSeekBars() {
        if (list.isEmpty()) return
        if (saveParam.first != "s") when (list[SYSTEM_STATE_KEY]) {
            "1" -> findViewById<Switch>(R.id.switch1).isChecked = true
            "2" -> findViewById<Switch>(R.id.switch1).isChecked = false
        }

        findViewById<SeekBar>(R.id.seek_bar_house).setOnSeekBarChangeListener(null)
        findViewById<SeekBar>(R.id.seek_bar_warm).setOnSeekBarChangeListener(null)
        findViewById<SeekBar>(R.id.seek_bar_gvs).setOnSeekBarChangeListener(null)

        if (saveParam.first != "tD") {
            findViewById<TextView>(R.id.text_view_house_control).text = list[HOUSE_TEMPERATURE_CONTROL_VALUE_KEY] + "°"
            // Reverses the house mapping: for example, 22.5° gives 22.5*10-100 = 125, which fits
            // on the bar.
            currentHouseSettingValue = ((list[HOUSE_TEMPERATURE_CONTROL_VALUE_KEY].toFloat() * 10) - 100).toInt()
            if (currentHouseSettingValue <= HOUSE_PROGRESS_VALUE_MAX) {
                findViewById<SeekBar>(R.id.seek_bar_house).progress = currentHouseSettingValue
                findViewById<SeekBar>(R.id.seek_bar_house).showIndicator()
                findViewById<ImageView>(R.id.indicator_house_right).visibility = View.GONE
            } else {
                findViewById<SeekBar>(R.id.seek_bar_house).progress = HOUSE_PROGRESS_VALUE_MAX
                findViewById<SeekBar>(R.id.seek_bar_house).hideIndicator()
                findViewById<ImageView>(R.id.indicator_house_right).visibility = View.VISIBLE
                updateHouseSettingValue(currentHouseSettingValue)
            }
            findViewById<TextView>(R.id.text_view_house_control).setTextColor(resources.getColor(R.color.colorTextColor))


            // When the system state is "10", the house label shows the timer control value in
            // green, and the house control follows that value instead.
            if (list[SYSTEM_STATE_KEY] == "10") {
                findViewById<TextView>(R.id.text_view_house_control).text = list[TIMER_CONTROL_VALUE_KEY] + "°"
                findViewById<TextView>(R.id.text_view_house_control).setTextColor(resources.getColor(R.color.colorGreenColor))

                currentHouseSettingValue = ((list[TIMER_CONTROL_VALUE_KEY].toFloat() * 10) - 100).toInt()
                if (currentHouseSettingValue <= HOUSE_PROGRESS_VALUE_MAX) {
                    findViewById<SeekBar>(R.id.seek_bar_house).progress = currentHouseSettingValue
                    findViewById<SeekBar>(R.id.seek_bar_house).showIndicator()
                    findViewById<ImageView>(R.id.indicator_house_right).visibility = View.GONE
                } else {
                    findViewById<SeekBar>(R.id.seek_bar_house).progress = HOUSE_PROGRESS_VALUE_MAX
                    findViewById<SeekBar>(R.id.seek_bar_house).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_house_right).visibility = View.VISIBLE
                    updateHouseSettingValue(currentHouseSettingValue)
                }
            }
        }

        if (saveParam.first != "tT") {
            findViewById<TextView>(R.id.text_view_warm_control).text = list[WARM_TEMPERATURE_CONTROL_VALUE_KEY] + "°"
            // Reverses the warm mapping: for example, 45° gives 45*2-20 = 70, which lands on the
            // bar at progress 30. Values below 40 pin the bar at 0 with the left arrow, and values
            // above 80 pin it at 40 with the right arrow.
            currentWarmSettingValue = ((list[WARM_TEMPERATURE_CONTROL_VALUE_KEY].toFloat() * 2) - 20).toInt()
            val warmSettingValue = currentWarmSettingValue - 40
            when (currentWarmSettingValue) {
                in 0..39 -> {
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_left).visibility = View.VISIBLE
                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = 0
                }
                in 40..80 -> findViewById<SeekBar>(R.id.seek_bar_warm).progress = warmSettingValue

                in 81..120 -> {
                    findViewById<SeekBar>(R.id.seek_bar_warm).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_warm_right).visibility = View.VISIBLE
                    findViewById<SeekBar>(R.id.seek_bar_warm).progress = WARM_PROGRESS_VALUE_MAX
                }
            }


        }

        if (saveParam.first != "tG") {
            findViewById<TextView>(R.id.text_view_gvs_control).text = list[GVS_TEMPERATURE_CONTROL_VALUE_KEY] + "°"
            // Same reversal for GVS. For example, 25° gives 30, which is below the bar, so the bar
            // is set to 0 with the thumb hidden and the left arrow shown.
            currentHVSSettingValue = ((list[GVS_TEMPERATURE_CONTROL_VALUE_KEY].toFloat() * 2) - 20).toInt()
            val hvsSettingValue = currentHVSSettingValue - 40
            when (currentHVSSettingValue) {
                in 0..39 -> {
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_left).visibility = View.VISIBLE
                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = 0

                }
                in 40..80 -> findViewById<SeekBar>(R.id.seek_bar_gvs).progress = hvsSettingValue

                in 81..120 -> {
                    findViewById<SeekBar>(R.id.seek_bar_gvs).hideIndicator()
                    findViewById<ImageView>(R.id.indicator_HVS_right).visibility = View.VISIBLE
                    findViewById<SeekBar>(R.id.seek_bar_gvs).progress = HVS_PROGRESS_VALUE_MAX
                }
            }

        }
        findViewById<SeekBar>(R.id.seek_bar_house).setOnSeekBarChangeListener(seekListener)
        findViewById<SeekBar>(R.id.seek_bar_warm).setOnSeekBarChangeListener(seekListener)
        findViewById<SeekBar>(R.id.seek_bar_gvs).setOnSeekBarChangeListener(seekListener)
    }


    /**
     * The wrong-id dialog has an empty title, and its completion goes to
     * WrongNameDialogCompleteListener.
     */
    internal fun showWrongNameDialog() {
        val description = getString(R.string.wrong_id)

        val dialog = InformativeDialog.newInstance("", description)
        dialog.onCompleteListener = WrongNameDialogCompleteListener()
        dialog.show(supportFragmentManager, InformativeDialog.TAG)

    }

    /**
     * Closing this dialog finishes the activity.
     */
    internal fun showUnknownExceptionDialog() {
        val title = getString(R.string.unknown_exception)
        val description = getString(R.string.smt_went_wrong)

        val dialog = InformativeDialog.newInstance(title, description)
        dialog.onComplete { finish() }
        dialog.show(supportFragmentManager, InformativeDialog.TAG)
    }

    internal fun showNoInternetConnectionDialog() {
        val title = getString(R.string.attantion)
        val description = getString(R.string.no_inet)

        val dialog = InformativeDialog.newInstance(title, description)
        dialog.onComplete { finish() }

        dialog.show(supportFragmentManager, InformativeDialog.TAG)
    }

    /**
     * Copies the server's current settings into the form fields used for saving. "fT" is derived
     * rather than read: it is "1" only when the system state is "10".
     */
    fun saveControlParams(list: List<String>) {
        controlParams.put("tD", list[HOUSE_TEMPERATURE_CONTROL_VALUE_KEY])
        controlParams.put("tT", list[WARM_TEMPERATURE_CONTROL_VALUE_KEY])
        controlParams.put("s", list[SYSTEM_STATE_KEY])
        controlParams.put("tG", list[GVS_TEMPERATURE_CONTROL_VALUE_KEY])
        controlParams.put("fT", if (list[SYSTEM_STATE_KEY] == "10") "1" else "0")

    }

    /**
     * Sends every stored control parameter, then appends the pending edit when both parts are
     * non-empty, and last the id as "key". A house edit is also sent under "Ti" with the same
     * value. On success the pending edit is cleared and data is reloaded, so the refresh redraws
     * every field. OkHttp runs these callbacks on its worker thread.
     */
    fun saveAllData() {
        showProgress()
        val formBuilder = FormBody.Builder()
        for ((key, value) in controlParams) {
            formBuilder.add(key, value)
        }
        if (saveParam.first != "" && saveParam.second != "") {
            formBuilder.add(saveParam.first, saveParam.second)
            if (saveParam.first == "tD") {
                formBuilder.add("Ti", saveParam.second)
            }
        }
        formBuilder.add("key", id)


        val formBody = formBuilder.build()
        val request = Request.Builder()
            .url(SAVE_DATA_URL)
            .post(formBody)
            .build()

        try {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    hideProgress()
                    // The no-connection dialog is shown only when the host could not be resolved
                    // and the device also reports no connection. Every other failure gets the
                    // generic dialog.
                    if (e is UnknownHostException && !isConnected()) {
                        showNoInternetConnectionDialog()
                    } else {
                        showUnknownExceptionDialog()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read in full before the status check, even though its contents
                    // are not used.
                    response.body?.string()

                    hideProgress()
                    if (!response.isSuccessful) {
                        showUnknownExceptionDialog()
                        return
                    }

                    saveParam = Pair("", "")
                    loadData(id)
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun showProgress() {
        ProgressDialog.newInstance().showWithAllowingStateLoss(supportFragmentManager, ProgressDialog.TAG)
    }

    /**
     * Looks up the progress dialog by tag, so a missing dialog is simply ignored. Dismissing while
     * allowing state loss lets this run after the activity state has been saved.
     */
    fun hideProgress() {
        val diagFragment = supportFragmentManager.findFragmentByTag(ProgressDialog.TAG)
        if (diagFragment != null) {
            (diagFragment as DialogFragment).dismissAllowingStateLoss()
        }
    }

    private fun openScanner() {
        IntentIntegrator(this).initiateScan() // `this` is the current Activity
    }

    /**
     * ZXing's parser returns null for results that are not its own, and those go to the
     * superclass. The id is the text after the last '?'. For example, "...?abc123" gives "abc123",
     * and text with no '?' is used whole, because lastIndexOf returns -1, which becomes 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (null == result.contents) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Scanned: " + result.contents, Toast.LENGTH_LONG).show()
                val phID = result.contents.substring(result.contents.lastIndexOf("?") + 1, result.contents.length)
                checkName = true
                loadData(phID)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Raised before every load started from the check button, the ID dialog or the scanner.
     */
    var checkName = false
    override fun onBackPressed() {
        toExit()
    }

    private fun toExit() {
        if (isExit) {
            this.finish()
        } else {
            isExit = true
            Toast.makeText(this, getString(R.string.q_exit), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ isExit = false }, timeExit)
        }
    }

    /**
     * Indexes into list for each server value, plus the request addresses and the name and key of
     * the preference store that holds the saved id.
     */
    companion object {
        const val COMPRESSOR_KEY = 16
        const val ISPARITEL_KEY = 17

        const val VOLTAGE_KEY = 6

        const val HOUSE_TEMPERATURE_VALUE_KEY = 0

        const val EVAPORATOR_TEMPERATURE_VALUE_KEY = 2

        const val COMPRESSOR_TEMPERATURE_VALUE_KEY = 3

        const val GVS_TEMPERATURE_CONTROL_VALUE_KEY = 20

        const val WARM_TEMPERATURE_VALUE_KEY = 1

        const val GVS_TEMPERATURE_VALUE_KEY = 21

        const val HOUSE_TEMPERATURE_CONTROL_VALUE_KEY = 4

        const val WARM_TEMPERATURE_CONTROL_VALUE_KEY = 5

        const val SIGNAL_KEY = 36

        const val PAUSE_MINUTE_VALUE_KEY = 8
        const val PAUSE_SECOND_VALUE_KEY = 9

        const val SYSTEM_STATE_KEY = 7

        const val GVS_STATE_KEY = 25

        const val TIMER_CONTROL_VALUE_KEY = 33

        const val GVS_FUNCTION_KEY = 22

        const val BASE_URL = "http://www.boiler-panel.example/data/client.php?"

        const val READ_DATA_URL = "http://www.boiler-panel.example/data/read_data.php"
        const val SAVE_DATA_URL = "http://www.boiler-panel.example/data/save_data.php"

        const val PREF_NAME = "heatkeg"

        const val ID_KEY = "id_key"
    }
}
