/*
 * Binds each row by position from activity.routesNear, so the collection passed in must be that
 * same list or the row count and the rows will not match. A tap writes the choice back into the
 * activity before the dialog is dismissed: the chosen index, the "route: stop" label and the
 * route's notice.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.widget.TextView
import com.obvaria.sbt_integration.R
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Lists activity.routesNear in the route dialog. Tapping a row picks that route and closes the dialog.
 */
class RouteListAdapter(
    private val activity: BookingServiceActivity,
    private val dialog: Dialog,
    collection: MutableCollection<*>?,
    layout: Int,
    holderClass: Class<*>?
) : RecyclerAdapter<BookingServiceActivity.ViewHolderImpl>(collection, layout, holderClass) {

    override fun onBindViewHolder(holder: BookingServiceActivity.ViewHolderImpl, position: Int) {
        val route = activity.routesNear[position]
        holder.lblRoute.text = route.route
        holder.lblStop.text = route.stop
        holder.lblTime.text = route.time
        holder.view.setOnClickListener {
            // This index points into routesNear as it is now; a new search clears and refills that
            // list.
            activity.indexRouteSelection = position
            activity.findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text =
                String.format("%s: %s", route.route, route.stop)
            activity.showMessageRoutes(route.idRoute)
            dialog.dismiss()
        }
    }
}
