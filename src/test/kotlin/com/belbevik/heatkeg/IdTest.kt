/*
 * Tests how an ID is chosen and checked: typed in the placeholder, entered in the drawer's dialog,
 * or read from a scanned QR code. It also tests what the app does when a check or a reading fails.
 * A check that succeeds stores the ID and shows the main screen; a refused one leaves the stored
 * ID empty. The failure tests break the connection after the first reading and call loadData
 * directly. They then look at the dialog's title and message, and at whether OK finishes the
 * activity.
 */
package com.belbevik.heatkeg

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.net.Proxy
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IdTest : AppRun() {

    /**
     * This assumes a dialog is shown. OK is how the failure tests see whether the dialog closes
     * the app.
     */
    private fun pressOk() = dialog()!!.requireView().findViewById<View>(R.id.button_ok_ID).performClick()

    private fun check(id: String) {
        type(R.id.edittext_name, id)
        click(R.id.button_check)
    }

    @Test
    fun aKnownIdFromThePlaceholderIsStoredAndShowsTheState() {
        open()
        check("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        assertEquals("HK-1001", storedId())
        assertFalse(visible(R.id.placeholder_container))
        assertEquals("HK-1001", text(R.id.text_view_id))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun anUnknownOrEmptyIdShowsTheWrongIdDialog() {
        open()
        // The empty ID gets the same dialog as an unknown one. Each round closes the dialog before
        // the next check.
        for (id in listOf("HK-0000", "")) {
            check(id)
            settle { dialog() != null }
            assertEquals(activity.getString(R.string.wrong_id), dialogText(R.id.text_view_message_ID))
            pressOk()
            settle { dialog() == null }
            assertNull(dialog())
            assertFalse(activity.isFinishing)
            assertTrue(visible(R.id.placeholder_container))
            assertEquals("", storedId())
        }
    }

    @Test
    fun theDrawersEnterIdDialogChecksTheId() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        click(R.id.button_enter_name)
        settle()
        // single fails the test if the drawer button opened no EnterIDDialog, or more than one.
        val enter = activity.supportFragmentManager.fragments.filterIsInstance<EnterIDDialog>().single()
        enter.requireView().findViewById<EditText>(R.id.edit_text_EID).setText("HK-2002")
        enter.requireView().findViewById<View>(R.id.button_next_EID).performClick()
        settle { text(R.id.text_view_state) == "Stopped" }
        assertEquals("HK-2002", storedId())
        assertEquals("HK-2002", text(R.id.text_view_id))
    }

    @Test
    fun aScannedQrCodeIsCheckedAsTheIdAndACancelledScanSaysSo() {
        open()
        click(R.id.button_ph_scan)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        // The scanned text is a client-page URL. The test expects the ID after its question mark
        // to be checked, so HK-2002 ends up stored and its Stopped state is shown.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "http://www.boiler-panel.example/data/client.php?HK-2002"))
        settle { text(R.id.text_view_state) == "Stopped" }
        assertEquals("HK-2002", storedId())

        click(R.id.button_scan)
        // A cancelled scan only shows a toast; the ID stored by the earlier scan stays.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals("HK-2002", storedId())
    }

    @Test
    fun moreInfoOpensTheClientPageInTheBrowser() {
        open("HK-1001")
        click(R.id.button_more_info)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The page address matches the one the QR code carries, ending in the stored ID.
        assertEquals("http://www.boiler-panel.example/data/client.php?HK-1001", browser.dataString)
    }

    private fun pressOkAndCheckDialog(title: Int, message: Int, closesApp: Boolean) {
        settle { dialog() != null }
        // A title of 0 means the dialog is expected to have an empty title, as the wrong-ID dialog
        // has.
        assertEquals(if (title == 0) "" else activity.getString(title), dialogText(R.id.text_view_title_ID))
        assertEquals(activity.getString(message), dialogText(R.id.text_view_message_ID))
        pressOk()
        assertEquals(closesApp, activity.isFinishing)
    }

    @Test
    fun withoutNetworkADialogClosesTheApp() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        // Both the connectivity report and the host lookup fail, so the request fails as it would
        // with no network at all.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // NO_PROXY makes the client resolve the host itself instead of going through the server's
        // proxy port, so the request reaches the failing Dns.
        activity.client = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).dns(object : Dns { override fun lookup(hostname: String) = throw UnknownHostException(hostname) }).build()
        activity.loadData("HK-1001")
        pressOkAndCheckDialog(R.string.attantion, R.string.no_inet, closesApp = true)
    }

    @Test
    fun anyOtherFailureShowsTheUnknownErrorDialogWhichClosesTheApp() {
        open("HK-1001")
        settle { text(R.id.text_view_state) == "Working" }
        // With the server gone the connection is refused while the network still reports itself
        // up. The app shows this as an unknown error.
        server.stop()
        activity.loadData("HK-1001")
        pressOkAndCheckDialog(R.string.unknown_exception, R.string.smt_went_wrong, closesApp = true)
    }

    @Test
    fun anAnswerTooShortForAStateIsAFailure() {
        // This controller has a single field. With a stored ID that answer closes the app; the
        // same answer to a check only refuses the ID.
        server.controllers["HK-3003"] = mutableListOf("Error")
        open("HK-3003")
        pressOkAndCheckDialog(R.string.unknown_exception, R.string.smt_went_wrong, closesApp = true)
        // open stops the first activity's reading before the second one starts.
        open()
        check("HK-3003")
        pressOkAndCheckDialog(0, R.string.wrong_id, closesApp = false)
        assertEquals("", storedId())
    }

    @Test
    fun aFailureWhileAnIdIsCheckedShowsTheWrongIdDialog() {
        open()
        server.stop()
        check("HK-1001")
        pressOkAndCheckDialog(0, R.string.wrong_id, closesApp = false)
        assertEquals("", storedId())
    }
}
