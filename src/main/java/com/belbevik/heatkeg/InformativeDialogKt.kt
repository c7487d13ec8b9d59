/*
 * Lets callers pass a lambda as the OK handler by wrapping it in an OnCompleteListener.
 */
@file:JvmName("InformativeDialogKt")

package com.belbevik.heatkeg

fun InformativeDialog.onComplete(f: () -> Unit) {
    this.onCompleteListener = object : InformativeDialog.OnCompleteListener {
        override fun onComplete() {
            f()
        }
    }
}
