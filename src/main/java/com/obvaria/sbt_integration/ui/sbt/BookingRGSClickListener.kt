/*
 * Validates the booking form, sends the built bookings to the server for a seat-capacity check,
 * and adds them to the cart only if the server reports no full routes. A route and an option must
 * be chosen first, then a non-zero price times day count. The activity's createFieldMap runs
 * before orderBookings is read, and an empty orderBookings list stops the request. The progress
 * bar is shown before the request and hidden again in both the response and failure callbacks.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ProgressBar
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class BookingRGSClickListener(private val activity: BookingRGSActivity) : View.OnClickListener{

    override fun onClick(v: View?) {
        if (activity.routeSelected == 0 || activity.optionSelected == 0){
            // no route or option selected
            showFailToast(activity,"You should select a route and an option")

        }else{
            // The check uses the product, so a 0.0 option price is rejected the same as zero days.
            // For example, 5.0 × 0 days gives 0.0.
            if (activity.priceOptionSelected * activity.countDaysSelected == 0.0 ){
                // no days selected
                showFailToast(activity,"You must select at least one day")

            }else{

                activity.createFieldMap()

                if (!activity.orderBookings.isEmpty()){
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                    // Post data
                    val postData = HashMap<String, String>()

                    // Each booking becomes indexed form fields. The first booking's student goes
                    // under "bookings[0][idStudent]", and so on for each field and index.
                    for ((index,item) in activity.orderBookings.withIndex()) {
                        postData["bookings[$index][idStudent]"] = item.idStudent.toString()
                        postData["bookings[$index][period]"] = item.typeDate
                        postData["bookings[$index][date]"] = item.date
                        postData["bookings[$index][postcode]"] = item.postcode
                        postData["bookings[$index][idRoute]"] = item.idRoute.toString()
                        postData["bookings[$index][idStop]"] = item.idStop.toString()
                        postData["bookings[$index][days]"] = item.weekDays
                    }

                    buildApiClient(activity)?.postCheckCapacityPayment(postData)?.enqueue(object : Callback<ArrayList<Int>> {
                        override fun onResponse(
                            call: Call<ArrayList<Int>>,
                            response: Response<ArrayList<Int>>
                        ) {

                            // A non-successful response adds nothing and shows the connection error.
                            if (response.isSuccessful) {
                                val idsOrders: ArrayList<Int> =
                                    response.body()!!
                                // A non-empty list holds the ids of orders without seats. In that
                                // case none of the batch is added, not even the ones that would
                                // fit.
                                if (idsOrders.isEmpty()) {
                                    //All orders can be saved
                                    activity.addOrder(activity.orderBookings)
                                } else {
                                    showFailToast(
                                        activity,
                                        "There are no seats available for any chosen route"
                                    )
                                }
                            } else {
                                showFailToast(activity, activity.getString(R.string.connect_error))
                            }

                            // This runs after success and error alike, so the spinner never stays
                            // up after a response arrives.
                            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }

                        // Network or parsing failures show the same connection error as a
                        // non-successful response.
                        override fun onFailure(
                            call: Call<ArrayList<Int>>,
                            t: Throwable
                        ) {
                            showFailToast(activity, activity.getString(R.string.connect_error))

                            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                    })


                }else{
                    showFailToast(activity,"This route is not available. Please, contact with your school administrator")
                }

            }
        }
    }
}
