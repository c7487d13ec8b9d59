/*
 * Shows a dialog with a title, a message and one OK button, using strings passed in through the
 * fragment arguments. newInstance packs both strings into a Bundle, and the lazy properties read
 * them back when the view is bound. Pressing OK dismisses the dialog and then calls the optional
 * completion listener.
 */
package com.belbevik.heatkeg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

class InformativeDialog : DialogFragment() {

    companion object {
        const val ARGUMENT_TITLE = "ARGUMENT_TITLE"
        const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"

        val TAG = InformativeDialog::class.java.simpleName

        fun newInstance(title: String, message: String): InformativeDialog {
            val args = Bundle()
            args.putString(ARGUMENT_TITLE, title)
            args.putString(ARGUMENT_MESSAGE, message)
            val fragment = InformativeDialog()
            fragment.arguments = args
            // Back presses and outside taps do not close it, so the OK button is the only way out.
            fragment.isCancelable = false
            fragment.setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_InformativeDialog)
            return fragment
        }
    }

    /**
     * Read once on first use; a missing Bundle or key gives an empty string.
     */
    private val title: String by lazy { arguments?.getString(ARGUMENT_TITLE) ?: "" }
    private val message: String by lazy { arguments?.getString(ARGUMENT_MESSAGE) ?: "" }

    /**
     * Set by the caller after newInstance; while null, OK only dismisses.
     */
    var onCompleteListener: OnCompleteListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_informative, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text_view_title_ID).text = title
        view.findViewById<TextView>(R.id.text_view_message_ID).text = message

        view.findViewById<AppCompatButton>(R.id.button_ok_ID).apply {
            setOnClickListener {
                // Dismissal is requested before the listener runs, and works even after the host's
                // state is saved.
                this@InformativeDialog.dismissAllowingStateLoss()
                onCompleteListener?.onComplete()
            }
        }
    }

    interface OnCompleteListener {
        fun onComplete()
    }

}
