/*
 * Runs GoCheckoutActivity under Robolectric with two bookings, deletes one through its cart row's
 * trash icon, and checks the total, the intent started for payment, and the result handed back on
 * close.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ServerTest
import com.obvaria.sbt_integration.model.OrderBooking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class GoCheckoutActivityTest : ServerTest() {

    @Test
    fun listsTheBookingsRemovesOneAndHandsTheRestOnAndBack() {
        // Two bookings at 300.0 each, with idStudent 101 and 102, so the starting total is
        // £600.00.
        val orders = arrayListOf("Alice Smith", "Ben Smith").mapIndexedTo(ArrayList()) { i, child ->
            OrderBooking(6691, 669, 101 + i, "1", "monday", "Malvern AM", "Great Malvern", child, 300.0, "2027-01-04", "WR14 4QS", "gbp", "£")
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), GoCheckoutActivity::class.java).putExtra("orderRoutes", orders)
        // setup() takes the activity through create, start and resume, so the RecyclerView already
        // has rows for getChildAt(0).
        val a = Robolectric.buildActivity(GoCheckoutActivity::class.java, intent).setup().get()
        assertEquals("Total: £600.00", a.text(R.id.lblTotal))
        val recy = a.findViewById<RecyclerView>(R.id.recyOrders)
        assertEquals("Malvern AM: Great Malvern", BookingRGSActivity.ViewHolderCart(recy.getChildAt(0)).lblRouteSingleOrder.text.toString())
        // Removing row 0 drops Alice Smith (101) and leaves Ben Smith's 300.0, which every later
        // assertion depends on.
        BookingRGSActivity.ViewHolderCart(recy.getChildAt(0)).imgTrash.performClick()
        assertEquals("Total: £300.00", a.text(R.id.lblTotal))
        a.click(R.id.btnGoPayment)
        val payment = shadowOf(a).nextStartedActivity
        assertEquals(300.0, payment.getDoubleExtra("price", 0.0), 0.001)
        assertEquals(listOf("Ben Smith"), (payment.getSerializableExtra("orderBookings") as List<OrderBooking>).map { it.child })
        // The result carries the shortened list under "orderRoutes", the same key the activity was
        // started with.
        a.click(R.id.imgClose)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(listOf(102), (shadowOf(a).resultIntent.getSerializableExtra("orderRoutes") as List<OrderBooking>).map { it.idStudent })
    }
}
