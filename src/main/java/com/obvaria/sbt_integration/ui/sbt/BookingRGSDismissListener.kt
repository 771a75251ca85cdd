/*
 * Closes the given dialog when the view this listener is attached to is clicked.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View

internal class BookingRGSDismissListener(private val dialogConfirm: Dialog) : View.OnClickListener{

    override fun onClick(v: View?) {
        dialogConfirm.dismiss()
    }
}
