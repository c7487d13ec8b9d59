/*
 * Shows a dialog fragment with no title that the user cannot cancel, inflated from
 * dialog_progress. newInstance configures it, and showWithAllowingStateLoss adds it in a
 * transaction that may commit after state is saved.
 */
package com.belbevik.heatkeg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ProgressDialog : DialogFragment() {

    companion object {

        val TAG: String = ProgressDialog::class.java.simpleName

        fun newInstance(): ProgressDialog {
            val fragment = ProgressDialog()
            fragment.isCancelable = false
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_ProgressDialog)
            return fragment
        }
    }

    fun showWithAllowingStateLoss(fragmentManager: FragmentManager, tag: String) {
        // Unlike commit, this does not throw after onSaveInstanceState, but the added dialog may
        // be lost when the activity is restored.
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }
}
