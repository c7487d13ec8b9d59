/*
 * Implements InformativeDialog.OnCompleteListener; onComplete runs no code when called.
 */
package com.belbevik.heatkeg

class WrongNameDialogCompleteListener : InformativeDialog.OnCompleteListener {
    override fun onComplete() {

    }
}
