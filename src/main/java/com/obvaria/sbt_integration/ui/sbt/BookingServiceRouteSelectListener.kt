/*
 * Reacts to a route being picked in a spinner. It stores the route's index, resets the chosen stop
 * to -1, refills the shared stop-name list from that route's stops, and tells the stop spinner's
 * adapter to redraw. All state is shared through the IntRef holders and the list that spnStopAdap
 * displays, so callers see each change at once.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Route
import kotlin.jvm.internal.Ref

class BookingServiceRouteSelectListener(
    private val indexRouteSelected : Ref.IntRef,
    private val namesStop : ArrayList<String>,
    private val indexStopSelected :Ref.IntRef,
    private val allRoutes : ArrayList<Route>,
    private val spnStopAdap : ArrayAdapter<String>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        indexRouteSelected.element = pos

        // Reload the stop names of the chosen route
        namesStop.clear()
        // -1 marks "no stop chosen" until the stop listener records a new position.
        indexStopSelected.element = -1
        for (stop in allRoutes[indexRouteSelected.element].stops) {
            namesStop.add(stop.name)
        }
        spnStopAdap.notifyDataSetChanged()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Nothing to do when the selection is cleared
    }

}
