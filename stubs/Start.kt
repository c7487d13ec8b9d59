// Starts the app as its host does, under Robolectric, against the stand-in server:
//   mvn -q test -Dtest=Start [-Dheatkeg.id=ID]
// Robolectric creates App and launches MainActivity from the manifest. With an ID, it types the ID
// into the placeholder and presses Check as a user would. It then prints the texts that the screen
// shows and writes a picture of it to target/screen.png. It plays the host's part only: no test.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belbevik.heatkeg.MainActivity
import com.belbevik.heatkeg.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = BoilerPanelServer().start()
        // the endless turn of the update icon would keep the host's frames going forever
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = System.getProperty("heatkeg.id").orEmpty()
        if (id.isNotEmpty()) {
            activity.findViewById<EditText>(R.id.edittext_name).setText(id)
            activity.findViewById<View>(R.id.button_check).performClick()
        }
        repeat(40) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        println("== screen")
        // the placeholder screen covers the main one while no ID is checked
        val placeholder = activity.findViewById<View>(R.id.placeholder_container)
        printTexts(if (placeholder.isShown) placeholder else root)
        println("== drawer: ID " + activity.findViewById<TextView>(R.id.text_view_id).text)
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            println("== dialog")
            it.dialog?.window?.decorView?.let(::printTexts)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view !is EditText && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
