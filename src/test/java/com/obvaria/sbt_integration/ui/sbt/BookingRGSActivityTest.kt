/*
 * Drives BookingRGSActivity against a running server through the ServerTest helpers. Each test
 * opens the screen and waits until both the children spinner and the private routesOutbound list
 * have loaded. It then selects spinner items, clicks, and checks labels, toasts, dialogs and the
 * entries in finalOrdersBooking. add wraps the Go step and openCart wraps the cart step; openCart
 * measures and lays out the cart's RecyclerView by hand so that its rows exist as child views.
 * Spinner positions, prices and ids all come from the server's seed data.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ServerTest
import com.obvaria.sbt_integration.model.User
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BookingRGSActivityTest : ServerTest() {

    private fun open() = Robolectric.buildActivity(BookingRGSActivity::class.java).setup().get().also { a ->
        val routes = BookingRGSActivity::class.java.getDeclaredField("routesOutbound").apply { isAccessible = true }
        waitUntil { a.items(R.id.spnChilds).isNotEmpty() && (routes.get(a) as List<*>).isNotEmpty() }
    }

    /** Picks child, route and option, then Go, and waits for the server's answer. */
    private fun BookingRGSActivity.add(child: Int, route: Int, option: Int, done: () -> Boolean = { shown(R.id.imgCart) }) {
        select(R.id.spnChilds, child)
        select(R.id.spnRoute, route)
        select(R.id.spnOption, option)
        click(R.id.btnGo)
        // The progress bar hides when the server answers. done then lets a caller wait for a toast
        // instead of the cart icon.
        waitUntil { !shown(R.id.progressBar) && done() }
    }

    private fun openCart(a: BookingRGSActivity): RecyclerView {
        a.click(R.id.imgCart)
        // The list is measured and laid out by hand so that getChildAt returns the cart rows the
        // tests read.
        return dialog().findViewById<RecyclerView>(R.id.recyOrdersRGS).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    @Test
    fun opensWithTheParentsChildrenAndSpinners() {
        val a = open()
        assertEquals(listOf("Alice Smith", "Ben Smith", "Chloe Smith"), a.items(R.id.spnChilds))
        assertEquals("Droitwich Station Shuttle", a.items(R.id.spnRoute)[2])
        assertEquals(7, a.items(R.id.spnOption).size)
        assertEquals(listOf("Inbound", "Outbound"), a.items(R.id.spnType))
        assertEquals(listOf("16:05", "16:30", "17:05"), a.items(R.id.spnHour))
        // spnDate starts on today's date, in the dd/MM/yyyy format that askForDate writes.
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), a.text(R.id.spnDate))
        // Without the children no order can be built: the screen says so and closes.
        server.stop()
        val failed = Robolectric.buildActivity(BookingRGSActivity::class.java).setup().get()
        // waitToast reads the latest toast of any screen, so the first screen is used here only to
        // look up the string.
        waitToast(a.getString(R.string.connect_error))
        assertTrue(failed.isFinishing)
    }

    @Test
    fun routeAndOptionGiveThePriceAndTheOptionsFields() {
        val a = open()
        a.select(R.id.spnOption, 3)
        a.select(R.id.spnRoute, 1)
        // Only Monday starts ticked, so £45.00 is the price for one day. Ticking Wednesday below
        // makes two days and £90.00.
        assertEquals("Total: £45.00", a.text(R.id.lblTotal))
        assertTrue(a.shown(R.id.clWeekdaysChangeRouteSbt))
        // This option shows the weekday boxes and hides the direction, date and hour fields;
        // option 6 below swaps them.
        assertFalse(a.shown(R.id.spnType) || a.shown(R.id.spnDate) || a.shown(R.id.spnHour))
        a.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
        assertEquals("Total: £90.00", a.text(R.id.lblTotal))
        a.select(R.id.spnOption, 6)
        assertTrue(a.shown(R.id.spnType) && a.shown(R.id.spnDate))
        assertFalse(a.shown(R.id.clWeekdaysChangeRouteSbt))
    }

    @Test
    fun anEmployeePaysHalf() {
        userLogged = User(1, 0.0, "Employee Jones")
        val a = open()
        a.select(R.id.spnRoute, 1)
        a.select(R.id.spnOption, 1)
        // The surname "Employee Jones" gives £111.75 for route 1 option 1, half of the £223.50 a
        // parent pays in the tests below.
        assertEquals("Total: £111.75", a.text(R.id.lblTotal))
    }

    @Test
    fun goAddsTheServerRoutesOfTheChosenRouteToTheCart() {
        val a = open()
        // The option before the route: the route's listener picks the option's prices too.
        a.add(1, 0, 1) { true }
        // Route position 0 counts as no route, so Go only shows a toast; the done check returns
        // true at once because nothing is sent.
        assertEquals("You should select a route and an option", toast())
        a.add(1, 1, 1)
        assertEquals("1", a.text(R.id.lblNumberOrders))
        // One cart entry holds several orders: the AM and PM routes, both for the student at child
        // position 1.
        val orders = a.finalOrdersBooking[0].orders
        assertEquals(listOf("Bromsgrove AM", "Bromsgrove PM"), orders.map { it.route })
        assertEquals(setOf(102), orders.map { it.idStudent }.toSet())
        // The school shuttle, outbound only, books the shuttle of the chosen hour.
        a.select(R.id.spnRoute, 8)
        a.select(R.id.spnOption, 2)
        // Type position 1 is "Outbound" and hour position 1 is "16:30" in the spinner items
        // checked earlier.
        a.select(R.id.spnType, 1)
        a.select(R.id.spnHour, 1)
        a.click(R.id.btnGo)
        // The count label moves to "2" only when the server's answer has been added as a second
        // entry.
        waitUntil { a.text(R.id.lblNumberOrders) == "2" }
        assertEquals(listOf("School Shuttle 16:30"), a.finalOrdersBooking[1].orders.map { it.route })
        assertEquals("Outbound", a.finalOrdersBooking[1].typeRoute)
        assertEquals("16:30", a.finalOrdersBooking[1].shuttlePM)
    }

    @Test
    fun goRefusesNoDayNoServerRouteAndARouteWithoutSeats() {
        (server.seed.routes as MutableList).removeAll { it.name.startsWith("Pershore") }
        val a = open()
        a.select(R.id.spnRoute, 1)
        a.select(R.id.spnOption, 3)
        // Monday is the only day ticked at the start, so unticking it leaves no day, and Go
        // refuses before any request.
        a.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = false
        a.click(R.id.btnGo)
        assertEquals("You must select at least one day", toast())
        a.add(0, 3, 1) { toast() == "There are no seats available for any chosen route" }
        a.add(0, 7, 1) { toast() == "This route is not available. Please, contact with your school administrator" }
        assertFalse(a.shown(R.id.imgCart))
        server.stop()
        // With the server stopped, Go gets the connect error and no entry is added, so the cart
        // stays empty.
        a.add(0, 1, 1) { toast() == a.getString(R.string.connect_error) }
        assertTrue(a.finalOrdersBooking.isEmpty())
    }

    @Test
    fun theCartListsTheEntriesAndItsTrashRecomputesTotalAndCredit() {
        userLogged = User(1, 100.0, "Smith")
        val a = open()
        a.add(0, 1, 1)
        a.add(1, 2, 2)
        val recy = openCart(a)
        val cart = dialog()
        // Route 1 option 1 costs £223.50 and route 2 option 2 costs £25.00, giving £248.50; the
        // £100.00 credit leaves £148.50 to pay.
        assertEquals("Total: £248.50", cart.findViewById<TextView>(R.id.lblTotal).text.toString())
        assertEquals("-£100.00 credit = £148.50", cart.findViewById<TextView>(R.id.lblCredit).text.toString())
        val row = BookingRGSActivity.ViewHolderCart(recy.getChildAt(1))
        assertEquals("Ben Smith", row.lblStudentSingleOrder.text.toString())
        assertEquals("Droitwich Station Shuttle", row.lblRouteSingleOrder.text.toString())
        assertEquals("Inbound monday,tuesday,wednesday,thursday,friday", row.lblExtraInfo.text.toString())
        // Trashing row 0 removes the £223.50 entry. The credit then covers the remaining £25.00,
        // so £0.00 is due and £75.00 is left in newCredit.
        BookingRGSActivity.ViewHolderCart(recy.getChildAt(0)).imgTrash.performClick()
        assertEquals("Total: £25.00", cart.findViewById<TextView>(R.id.lblTotal).text.toString())
        assertEquals("-£100.00 credit = £0.00", cart.findViewById<TextView>(R.id.lblCredit).text.toString())
        assertEquals(75.0, a.newCredit, 0.001)
        assertEquals("1", a.text(R.id.lblNumberOrders))
        // The rows are laid out again after the removal so that getChildAt sees the remaining
        // entry.
        recy.measure(0, 0)
        recy.layout(0, 0, 1000, 2000)
        BookingRGSActivity.ViewHolderCart(recy.getChildAt(0)).imgTrash.performClick()
        // Removing the last entry closes the cart and hides both the cart icon and the counter.
        assertFalse(cart.isShowing)
        assertFalse(a.shown(R.id.imgCart) || a.shown(R.id.lblNumberOrders))
    }

    @Test
    fun theCloseIconsCloseTheCartAndTheScreen() {
        val a = open()
        a.add(0, 1, 1)
        openCart(a)
        dialog().findViewById<android.view.View>(R.id.imgCloseCart).performClick()
        // The cart's own close icon dismisses only the dialog; the screen's close icon finishes
        // the activity.
        assertFalse(dialog().isShowing)
        a.click(R.id.imgClose)
        assertTrue(a.isFinishing)
    }

    @Test
    fun paymentGetsTheOrdersAndThePriceLessTheCredit() {
        userLogged = User(1, 50.0, "Smith")
        val a = open()
        a.add(0, 1, 1)
        openCart(a)
        dialog().findViewById<android.view.View>(R.id.btnGoPayment).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        // The entry costs £223.50, so a credit of 50 leaves £173.50 to pay and a newCredit of 0.
        assertEquals(173.5, intent.getDoubleExtra("price", 0.0), 0.001)
        assertEquals(0.0, intent.getDoubleExtra("newCredit", -1.0), 0.001)
        assertEquals("gbp", intent.getStringExtra("currency"))
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        assertEquals("To pay: £173.50", payment.text(R.id.lblPrice))
        // The route 1 entry holds two orders, AM and PM, so the payment screen lists two lines.
        assertEquals(2, payment.text(R.id.lblOrders).lines().size)
        assertTrue(payment.text(R.id.lblOrders).startsWith("Alice Smith - Bromsgrove AM: Bromsgrove Bus Station"))
    }

    @Test
    fun theDateLabelOpensADatePicker() {
        val a = open()
        a.select(R.id.spnRoute, 1)
        // Option 5 shows the date field, which opens the picker when clicked.
        a.select(R.id.spnOption, 5)
        a.click(R.id.spnDate)
        val picker = dialog() as DatePickerDialog
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(day.time), a.text(R.id.spnDate))
        a.add(0, 1, 5)
        // The chosen day is stored in the order as yyyy-MM-dd, not in the dd/MM/yyyy form shown on
        // the label.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.time), a.finalOrdersBooking[0].orders[0].date)
    }
}
