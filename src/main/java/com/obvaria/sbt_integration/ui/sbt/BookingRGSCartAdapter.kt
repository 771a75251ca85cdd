/*
 * Shows each cart entry from the activity's finalOrdersBooking as a row in the confirmation
 * dialog, and lets the trash icon remove that entry. Rows are read from
 * activity.finalOrdersBooking by position, not from the collection handed to the base class, so
 * that collection has to match the list. Each removal recomputes the dialog total and, when the
 * user has credit, the amount to pay and the credit left, all stored in activity fields. It then
 * refreshes the dialog's list and labels, updates the cart icon and counter on the activity, and
 * closes the dialog once the cart is empty.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.userLogged
import es.alesagal.recycleradapter.RecyclerAdapter

class BookingRGSCartAdapter(
    private val activity: BookingRGSActivity,
    private val dialogConfirm: Dialog,
    collection: MutableCollection<*>?,
    layout: Int,
    holderClass: Class<*>?
) : RecyclerAdapter<BookingRGSActivity.ViewHolderCart>(collection, layout, holderClass) {

    override fun onBindViewHolder(holder: BookingRGSActivity.ViewHolderCart, position: Int) {

        // Only the first order's child is shown, so every entry needs at least one order.
        holder.lblStudentSingleOrder.text = activity.finalOrdersBooking[position].orders[0].child
        holder.lblTotalSingleOrder.text = String.format("Total: £%.2f", activity.finalOrdersBooking[position].price)
        holder.lblRouteSingleOrder.text = activity.finalOrdersBooking[position].route
        holder.lblOptionSingleOrder.text = activity.finalOrdersBooking[position].option
        // Empty shuttlePM and typeRoute are left out of the extra info. For example, with
        // shuttlePM empty and typeRoute set the text is typeRoute, a space, then days. With both
        // set, the three parts are joined with " | ".
        if (activity.finalOrdersBooking[position].shuttlePM == ""
            && activity.finalOrdersBooking[position].typeRoute == "") {
            holder.lblExtraInfo.text =
                activity.finalOrdersBooking[position].days
        } else if (activity.finalOrdersBooking[position].shuttlePM == ""
            && activity.finalOrdersBooking[position].typeRoute != "") {
            holder.lblExtraInfo.text =
                activity.finalOrdersBooking[position].typeRoute + " " + activity.finalOrdersBooking[position].days
        } else if (activity.finalOrdersBooking[position].shuttlePM != ""
            && activity.finalOrdersBooking[position].typeRoute == "") {
            holder.lblExtraInfo.text = activity.finalOrdersBooking[position].shuttlePM + " " +
                    activity.finalOrdersBooking[position].days
        } else {
            holder.lblExtraInfo.text = activity.finalOrdersBooking[position].shuttlePM + " | " +
                    activity.finalOrdersBooking[position].typeRoute + " | " + activity.finalOrdersBooking[position].days
        }

        // The entry itself is removed, as the row's position is out of date until the list rebinds.
        val entry = activity.finalOrdersBooking[position]
        holder.imgTrash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // remove drops the first element equal to the captured entry.
                activity.finalOrdersBooking.remove(entry)
                // When the last entry goes, the dialog is dismissed below, so its list and totals
                // are not redrawn.
                if (!activity.finalOrdersBooking.isEmpty()) {
                    // Adapt recycler

                    dialogConfirm.findViewById<RecyclerView>(R.id.recyOrdersRGS).adapter?.notifyDataSetChanged()

                    // Update total
                    activity.totalDialog = 0.0
                    // The total is rebuilt from scratch over the remaining entries, not by
                    // subtracting the removed price.
                    for (extend in activity.finalOrdersBooking) {
                        activity.totalDialog += extend.price
                    }
                    dialogConfirm.findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f", activity.totalDialog)

                    //Update credit if exists

                    val logged = userLogged
                    if (logged != null) {
                        val credit = logged.credit
                        // With zero or negative credit, lblCredit, totalWithCredit and newCredit
                        // keep their earlier values.
                        if (credit > 0) {
                            // Credit covers the total up to its own amount. A total of 30.0 with
                            // credit 10.0 gives totalWithCredit 20.0 and newCredit 0.0. A total of
                            // 8.0 with credit 10.0 gives totalWithCredit 0.0 and newCredit 2.0.
                            if (activity.totalDialog - credit < 0) {
                                activity.totalWithCredit = 0.0
                            } else {
                                activity.totalWithCredit = activity.totalDialog - credit
                            }
                            if (activity.totalDialog >= credit) {
                                activity.newCredit = 0.0
                            } else {
                                activity.newCredit = credit - activity.totalDialog
                            }

                            dialogConfirm.findViewById<TextView>(R.id.lblCredit).text = String.format("-£%.2f credit = £%.2f", credit, activity.totalWithCredit)
                            dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility = View.VISIBLE


                        }
                    }

                }

                // The cart icon and order counter on the activity are shown only while entries
                // remain.
                if (activity.finalOrdersBooking.isEmpty()) {
                    activity.findViewById<ImageView>(R.id.imgCart).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.lblNumberOrders).visibility = View.GONE

                } else {
                    activity.findViewById<ImageView>(R.id.imgCart).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.lblNumberOrders).visibility = View.VISIBLE
                }

                activity.findViewById<TextView>(R.id.lblNumberOrders).text = activity.finalOrdersBooking.size.toString()

                if (activity.finalOrdersBooking.isEmpty()) {
                    dialogConfirm.dismiss()
                }
            }
        })

    }
}
