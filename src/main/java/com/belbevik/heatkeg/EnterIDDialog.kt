/*
 * Shows a dialog with a text field and a button, and on a button press passes the typed text to
 * the host and dismisses itself. The host is taken from the context in onAttach and must implement
 * EnterId, or the cast throws ClassCastException. newInstance sets the style and makes the dialog
 * cancelable. showWithAllowingStateLoss adds the dialog with a commit that tolerates already-saved
 * host state.
 */
package com.belbevik.heatkeg

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class EnterIDDialog : DialogFragment() {

    interface EnterId {
        fun onEnter(id: String)
    }

    companion object {
        val TAG: String = EnterIDDialog::class.java.simpleName

        fun newInstance(): EnterIDDialog {
            return EnterIDDialog().apply {
                isCancelable = true
                setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_InformativeDialog)
            }
        }
    }

    /**
     * Assigned in onAttach, so it is only usable once the dialog is attached.
     */
    lateinit var enterId: EnterId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_enter_id, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.button_next_EID).setOnClickListener {
            val text: EditText = view.findViewById(R.id.edit_text_EID)
            // The text is forwarded as typed, including an empty string.
            enterId.onEnter(text.text.toString())
            dismissAllowingStateLoss()
        }
    }

    fun showWithAllowingStateLoss(fragmentManager: FragmentManager, tag: String) {
        // The commit succeeds even after the host saved its state, but then the added dialog may
        // be lost on restore.
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        enterId = context as EnterId
    }
}
