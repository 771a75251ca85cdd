/*
 * On each click it reads the trimmed postcode and the activity's chosen direction, and sends one
 * routes/near request. When the request succeeds, it refills activity.routesNear in place, records
 * the postcode and asks the activity to redraw the dialog's list. The progress bar is shown when
 * the request starts and hidden whether the request succeeds or fails.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The route dialog's Search: asks the server for the routes of the chosen direction near the postcode typed and
 * lists them.
 */
internal class SearchRoutesListener(
    private val activity: BookingServiceActivity,
    private val txtPostCode: EditText,
    private val progressBar: ProgressBar,
    private val recyRoutes: RecyclerView,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        progressBar.visibility = View.VISIBLE
        val postcode = txtPostCode.text.toString().trim()
        buildApiClient(activity)?.getRoutesNear(postcode, activity.routeSelected)?.enqueue(object : Callback<ArrayList<RouteBooking>> {
            override fun onResponse(call: Call<ArrayList<RouteBooking>>, response: Response<ArrayList<RouteBooking>>) {
                if (response.isSuccessful) {
                    // The list is cleared and refilled rather than replaced, so any adapter
                    // holding this same list sees the new rows.
                    activity.routesNear.clear()
                    activity.routesNear.addAll(response.body()!!)
                    // The postcode is stored only after a successful answer, so a failed search
                    // keeps the previous postcode.
                    activity.currentPostcode = postcode
                    activity.drawRoutes(recyRoutes, dialog)
                }
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<RouteBooking>>, t: Throwable) {
                // A connection failure leaves routesNear and currentPostcode as they were.
                showFailToast(activity, activity.getString(R.string.connect_error))
                progressBar.visibility = View.GONE
            }
        })
    }
}
