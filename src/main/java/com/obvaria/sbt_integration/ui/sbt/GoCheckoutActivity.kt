/*
 * Takes the bookings from a serialized list extra and keeps them as one mutable list. The adapter,
 * the total and the payment intent all use that same list. Every removal goes through this list,
 * so the rows, the total label and the result returned by finish stay in step. finish is
 * overridden so that the close icon, and any other call to finish, sets RESULT_OK with the current
 * list. Payment is reached only from a non-empty list.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.showFailToast
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * The checkout of the payment flavour: lists the bookings of "orderRoutes" with their total, removes one on its
 * trash icon and goes on to payment with the rest. Closing it hands the list back as "orderRoutes".
 */
class GoCheckoutActivity : AppCompatActivity() {

    /**
     * This list is shared by the adapter, showTotal and both click handlers, so a removal here
     * changes all of them.
     */
    private lateinit var orderRoutes: ArrayList<OrderBooking>
    /**
     * showTotal keeps this in step with orderRoutes, and it is sent as the payment price.
     */
    private var total = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_checkout)

        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        orderRoutes = intent.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
        // The total is worked out before any click, so payment sends a real total even when
        // nothing is removed.
        showTotal()

        val recyOrders = findViewById<RecyclerView>(R.id.recyOrders)
        recyOrders.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyOrders.adapter = object : RecyclerAdapter<BookingRGSActivity.ViewHolderCart>(
            orderRoutes, R.layout.item_cart_rgs, BookingRGSActivity.ViewHolderCart::class.java) {
            override fun onBindViewHolder(holder: BookingRGSActivity.ViewHolderCart, position: Int) {
                // The rows index the same list the adapter was built with, so position maps
                // straight onto orderRoutes.
                val order = orderRoutes[position]
                holder.lblStudentSingleOrder.text = order.child
                holder.lblRouteSingleOrder.text = String.format("%s: %s", order.route, order.stop)
                holder.lblOptionSingleOrder.text = order.weekDays
                holder.lblExtraInfo.text = order.date
                // For example, price 45.0 with symbol "£" shows "Total: £45.00", because %.2f
                // keeps two decimals.
                holder.lblTotalSingleOrder.text = String.format("Total: %s%.2f", order.currencySymbol, order.price)
                holder.imgTrash.setOnClickListener {
                    // The holder's position is read when the click happens, not the position
                    // captured at bind time.
                    orderRoutes.removeAt(holder.adapterPosition)
                    // Every row is redrawn, because the rows after the removed one all move up by
                    // one.
                    notifyDataSetChanged()
                    showTotal()
                }
            }
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnGoPayment).setOnClickListener {
            // An empty list never reaches payment; a toast is shown instead.
            if (orderRoutes.isNotEmpty()) {
                val intent = Intent(this, PaymentActivity::class.java)
                // The currency and the symbol are taken from the first booking only.
                intent.putExtra("currency", orderRoutes[0].currency)
                intent.putExtra("currencySymbol", orderRoutes[0].currencySymbol)
                intent.putExtra("orderBookings", orderRoutes)
                intent.putExtra("price", total)
                intent.putExtra("newCredit", -1.0)
                startActivity(intent)
            } else {
                showFailToast(this, "There are no bookings to pay")
            }
        }
    }

    private fun showTotal() {
        // For example, prices 45.0 and 30.0 give 75.0, and an empty list gives 0.0.
        total = orderRoutes.sumOf { it.price }
        // An empty list has no symbol to use, so the label reads "Total: 0.00".
        val symbol = if (orderRoutes.isEmpty()) "" else orderRoutes[0].currencySymbol
        findViewById<TextView>(R.id.lblTotal).text = String.format("Total: %s%.2f", symbol, total)
    }

    override fun finish() {
        // Sends the edited list back so the calling screen sees any removals.
        setResult(Activity.RESULT_OK, Intent().putExtra("orderRoutes", orderRoutes))
        super.finish()
    }
}
