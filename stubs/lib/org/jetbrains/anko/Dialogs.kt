// Stand-in for Anko's alert DSL (Anko is not served here): builds an AppCompat AlertDialog.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class AlertBuilder(val ctx: Context, message: CharSequence, title: CharSequence?) {
    /**
     * Anko's Context.alert builds a platform android.app.AlertDialog, but this stub builds an
     * androidx AppCompat one instead.
     */
    private val builder = AlertDialog.Builder(ctx).setMessage(message)

    init {
        if (title != null) builder.setTitle(title)
    }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder.() -> Unit)? = null
): AlertBuilder {
    val alertBuilder = AlertBuilder(this, message, title)
    if (init != null) alertBuilder.init()
    return alertBuilder
}

fun AlertBuilder.okButton(handler: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getString(android.R.string.ok), handler)
