package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking

/**
 * The payment screen: shows the amount due ("price" with "currencySymbol") and the bookings of "orderBookings".
 * The payment provider is a billing service and is not part of this code: nothing here takes a payment.
 */
class PaymentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val orders = intent.getSerializableExtra("orderBookings") as ArrayList<OrderBooking>
        findViewById<TextView>(R.id.lblPrice).text = String.format("To pay: %s%.2f",
            intent.getStringExtra("currencySymbol"), intent.getDoubleExtra("price", 0.0))
        findViewById<TextView>(R.id.lblOrders).text = orders.joinToString("\n") {
            String.format("%s - %s: %s (%s)", it.child, it.route, it.stop, it.weekDays)
        }
    }
}
