/*
 * Records the picked stop's position in a shared IntRef, the same holder the route listener resets
 * to -1 whenever the route changes.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class BookingServiceStopSelectListener(private val indexStopSelected: Ref.IntRef) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        indexStopSelected.element = pos
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Nothing to do when the selection is cleared
    }

}
