/*
 * Drives BookingServiceActivity against a running server. Opening the screen waits for the child
 * spinner to fill. search, pick and add wrap the route dialog: a postcode search fills
 * activity.routesNear, and tapping a row fills the route label. The tests check how the screen
 * sets up for each flavour (BuildConfig.idSchool, isPaymentMethods and the user's permission), the
 * period and date-range dialogs, and what each Add sends. They read the server's seed.bookings to
 * see what was stored. Server answers arrive on other threads, so every step that depends on one
 * goes through waitUntil or waitToast.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ServerTest
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.User
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

class BookingServiceActivityTest : ServerTest() {

    /**
     * This is the same dd/MM/yyyy format that askForDate writes into the date labels.
     */
    private val pretty = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    private fun open() = Robolectric.buildActivity(BookingServiceActivity::class.java).setup().get()
        .also { a -> waitUntil { a.items(R.id.spnSelectChildChangeRouteSbt).isNotEmpty() } }

    /** Searches the route dialog for the postcode; returns the dialog with its list laid out. */
    private fun BookingServiceActivity.search(postcode: String): Dialog {
        // The route label opens the postcode dialog; school 11 gets a list of choices instead, as
        // routeByHandChoosesRouteAndStop shows.
        click(R.id.txtRouteChangeRouteSbt)
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.txtPostCode).setText(postcode)
        dialog.findViewById<View>(R.id.btnSearch).performClick()
        // The listener hides the progress bar on both success and failure, so this waits for
        // either answer.
        waitUntil { dialog.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // The list is laid out by hand so that its rows exist as child views.
        dialog.findViewById<RecyclerView>(R.id.recyRoutes).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        return dialog
    }

    private fun BookingServiceActivity.pick(postcode: String, row: Int = 0) =
        search(postcode).findViewById<RecyclerView>(R.id.recyRoutes).getChildAt(row).performClick().also { idle() }

    /** Picks the first route near the postcode and the child, then Add. */
    private fun BookingServiceActivity.add(postcode: String, child: Int) {
        pick(postcode)
        select(R.id.spnSelectChildChangeRouteSbt, child)
        click(R.id.btnAddToList)
    }

    private fun pickDate(daysAhead: Int): String {
        val picker = dialog() as DatePickerDialog
        // The day is counted from today. The term ends three weeks ahead, so 2, 3 and 20 days
        // ahead all fall within it.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return pretty.format(day.time)
    }

    @Test
    fun opensWithAllAndTheChildrenAndTheDirections() {
        val a = open()
        // "All" comes first, so child positions here are one more than on the RGS screen.
        assertEquals(listOf("All", "Alice Smith", "Ben Smith", "Chloe Smith"), a.items(R.id.spnSelectChildChangeRouteSbt))
        assertEquals(listOf("inbound", "outbound"), a.items(R.id.spnNewRouteChangeRouteSbt))
        assertEquals(pretty.format(java.util.Date()), a.text(R.id.spnStartDateChangeRouteSbt))
        // With the generic build and a parent, the campus, term and info views stay hidden.
        assertFalse(a.shown(R.id.clCampus) || a.shown(R.id.spnSelectTermDulwich) || a.shown(R.id.lblInfo))
        // Without the children no booking can be built: the screen says so and closes.
        server.stop()
        val failed = Robolectric.buildActivity(BookingServiceActivity::class.java).setup().get()
        waitToast(a.getString(R.string.connect_error))
        assertTrue(failed.isFinishing)
    }

    @Test
    fun flavoursSetUpTheScreen() {
        // This combines a student user, the payment flavour and school 22, all set before the
        // screen opens.
        userLogged = User(UserTypes.STUDENT.type, 0.0, "Smith")
        BuildConfig.isPaymentMethods = true
        BuildConfig.idSchool = 22
        // The voice-title preference makes the screen speak its title through textToVoice.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .edit().putBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", true).commit()
        var a = open()
        // For a student, the child picker, the start date and the period radio group are hidden.
        assertFalse(a.shown(R.id.clChildChangeRouteSbt) || a.shown(R.id.lblStartDateChangeRouteSbt) || a.shown(R.id.radioGroup))
        assertEquals("Add to list", a.text(R.id.btnAddToList))
        assertEquals(2, a.items(R.id.spnSelectTermDulwich).size)
        assertTrue(a.shown(R.id.spnSelectTermDulwich))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine's init callback is fired by hand, because textToVoice speaks only after it
        // gets SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Booking Service", tts.lastSpokenText)
        // idSchool takes effect when a screen opens, so each change needs a new screen.
        BuildConfig.idSchool = 11
        a = open()
        assertEquals(listOf("North Site", "South Site"), a.items(R.id.spnCampus))
        assertTrue(a.shown(R.id.clCampus) && a.shown(R.id.lblInfo))
        BuildConfig.idSchool = 28
        // School 28 leaves out the "All" entry.
        assertEquals(listOf("Alice Smith", "Ben Smith", "Chloe Smith"), open().items(R.id.spnSelectChildChangeRouteSbt))
    }

    @Test
    fun routeByPostcodeListsTheNearestStopsAndPicksOne() {
        val a = open()
        val dialog = a.search("WR7 4AB")
        val recy = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        // The seed gives six inbound rows near this postcode, and the map shows because rows were
        // found.
        assertEquals(6, recy.adapter!!.itemCount)
        assertTrue(dialog.findViewById<View>(R.id.mapView).visibility == View.VISIBLE)
        val row = BookingServiceActivity.ViewHolderImpl(recy.getChildAt(0))
        assertEquals(listOf("Inkberrow AM", "Inkberrow Green", "07:35"), listOf(row.lblRoute, row.lblStop, row.lblTime).map { it.text.toString() })
        // currentPostcode is set only after a successful search.
        assertEquals("WR7 4AB", a.currentPostcode)
        // Tapping row 2 stores index 2, writes "route: stop" into the label and closes the dialog.
        recy.getChildAt(2).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(2, a.indexRouteSelection)
        assertEquals(a.routesNear[2].route + ": " + a.routesNear[2].stop, a.text(R.id.txtRouteChangeRouteSbt))
        // A listed route id gets its notice.
        a.pick("B60 1AA")
        assertEquals("This service is available on Monday mornings only.",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        val closing = a.search("B60 1AA")
        closing.findViewById<View>(R.id.imgClose).performClick()
        assertFalse(closing.isShowing)
        // The outbound direction lists the outbound routes only.
        a.select(R.id.spnNewRouteChangeRouteSbt, 1)
        val outbound = a.search("WR7 4AB").findViewById<RecyclerView>(R.id.recyRoutes)
        assertEquals(8, outbound.adapter!!.itemCount)
        assertEquals("Inkberrow PM", BookingServiceActivity.ViewHolderImpl(outbound.getChildAt(0)).lblRoute.text.toString())
    }

    @Test
    fun anUnknownPostcodeListsNothingAndHidesTheMap() {
        val dialog = open().search("ZZ9 9ZZ")
        // An empty answer still counts as success: the list is emptied and the map is hidden.
        assertEquals(0, dialog.findViewById<RecyclerView>(R.id.recyRoutes).adapter!!.itemCount)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.mapView).visibility)
    }

    @Test
    fun routeByHandChoosesRouteAndStop() {
        BuildConfig.idSchool = 11
        val a = open()
        a.click(R.id.txtRouteChangeRouteSbt)
        val choice = dialog() as AlertDialog
        // School 11 first offers three choices; item 1 opens the dialog for picking a route and a
        // stop by hand.
        assertEquals(3, choice.listView.adapter.count)
        choice.listView.performItemClick(null, 1, 1)
        idle()
        val dialog = dialog()
        dialog.findViewById<Spinner>(R.id.spnRoute).setSelection(1, false)
        idle()
        dialog.findViewById<Spinner>(R.id.spnStop).setSelection(2, false)
        idle()
        dialog.findViewById<View>(R.id.btnSavePickRouteManually).performClick()
        // Route position 1 and stop position 2 give the label "Route 2: Stop3 r2", and stop id 3
        // is stored at routesNear[0].
        assertEquals("Route 2: Stop3 r2", a.text(R.id.txtRouteChangeRouteSbt))
        assertEquals(3, a.routesNear[0].idStop)
        assertFalse(dialog.isShowing)
        a.select(R.id.spnSelectChildChangeRouteSbt, 1)
        a.click(R.id.btnAddToList)
        waitToast("Booking request confirmed")
        val booked = server.seed.bookings.last()
        // Child position 1 is student 101, and the post carries route 2 and stop 3.
        assertEquals(listOf(101, 2, 3), listOf(booked.idStudent, booked.idRoute, booked.idStop))
    }

    @Test
    fun periodAndDatesSetTheDirectionsAndTheRange() {
        val a = open()
        // Period rb2 limits the directions to inbound and rb3 limits them to outbound.
        a.click(R.id.rb2)
        assertEquals(listOf("inbound"), a.items(R.id.spnNewRouteChangeRouteSbt))
        a.click(R.id.rb3)
        assertEquals(listOf("outbound"), a.items(R.id.spnNewRouteChangeRouteSbt))
        a.click(R.id.spnStartDateChangeRouteSbt)
        assertEquals(pickDate(2), a.text(R.id.spnStartDateChangeRouteSbt))
        a.click(R.id.lblFromTo)
        val range = dialog()
        range.findViewById<View>(R.id.spnStartDateChooseDatesSbt).performClick()
        val start = pickDate(3)
        range.findViewById<View>(R.id.btnAssign).performClick()
        // A range with only a start date reads as running to the end of the current term; adding
        // an end date names both days.
        assertEquals("From $start to the end of the current term", a.text(R.id.lblFromTo))
        a.click(R.id.lblFromTo)
        val again = dialog()
        again.findViewById<View>(R.id.spnEndDateChangeRouteSbt).performClick()
        val end = pickDate(20)
        again.findViewById<View>(R.id.btnAssign).performClick()
        assertEquals("From $start to $end", a.text(R.id.lblFromTo))
    }

    @Test
    fun addRefusesNoRouteNoDayAndAFailedConnection() {
        val a = open()
        a.click(R.id.btnAddToList)
        // With no route picked, Add is refused with a toast before any request is sent.
        assertEquals(a.getString(R.string.you_must_select_route), toast())
        a.pick("WR14 4QS")
        // All five weekdays start ticked, as the days booked in addBooksOneChildAndClosesTheScreen
        // show, so each one must be unticked here.
        listOf(R.id.chkMondayChangeRouteSbt, R.id.chkTuesdayChangeRouteSbt, R.id.chkWednesdayChangeRouteSbt,
            R.id.chkThursdayChangeRouteSbt, R.id.chkFridayChangeRouteSbt).forEach { a.findViewById<CheckBox>(it).isChecked = false }
        a.click(R.id.btnAddToList)
        assertEquals("You must select some day", toast())
        a.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        server.stop()
        a.click(R.id.btnAddToList)
        waitToast(a.getString(R.string.connect_error))
        // After the failed request Add is enabled again, so the user can retry.
        assertTrue(a.findViewById<View>(R.id.btnAddToList).isEnabled)
    }

    @Test
    fun addBooksOneChildAndClosesTheScreen() {
        val a = open()
        // Child position 2 books student 102 on route 669 for every weekday from today, and then
        // the screen closes.
        a.add("WR14 4QS", 2)
        waitToast("Booking request confirmed")
        assertTrue(a.isFinishing)
        val booked = server.seed.bookings.last()
        assertEquals(listOf(102, 669, "monday,tuesday,wednesday,thursday,friday", LocalDate.now().toString()),
            listOf(booked.idStudent, booked.idRoute, booked.days, booked.date))
    }

    @Test
    fun allBooksEveryChildAndShowsADaysPopUpPerStudent() {
        // A closed day one week ahead falls inside the term, so it comes back as an unbooked day
        // for every child.
        val closed = LocalDate.now().plusDays(7).toString()
        server.seed.closedDays.add(closed)
        val a = open()
        a.pick("WR14 4QS")
        a.click(R.id.btnAddToList)
        // "All" books every child in one Add. Each student with unbooked days gets a pop-up with
        // an OK button, so three pop-ups appear.
        waitUntil { ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.btnOk) != null } == 3 }
        assertEquals(listOf(101, 102, 103), server.seed.bookings.takeLast(3).map { it.idStudent })
        val popUps = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.btnOk) != null }
        // The pop-ups follow the order of the students, so the third pop-up is for the third
        // child.
        assertEquals("Alert for Chloe Smith", popUps[2].findViewById<TextView>(R.id.lblTitle).text.toString())
        val days = popUps[2].findViewById<RecyclerView>(R.id.recyDays).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertEquals(closed, (days.getChildAt(0) as TextView).text.toString())
        // The pop-ups are closed from the top one down, and the screen finishes only after the
        // last one closes.
        popUps.reversed().forEach { popUp ->
            assertFalse(a.isFinishing)
            popUp.findViewById<View>(R.id.btnOk).performClick()
            idle()
            assertFalse(popUp.isShowing)
        }
        assertTrue(a.isFinishing)
    }

    @Test
    fun aFullRouteGetsTheCapacityMessage() {
        val a = open()
        a.add("WR7 4AB", 1)
        // The first route near WR7 4AB is full for this child. The capacity message appears, the
        // seed still holds only its two bookings, and the screen stays open.
        waitToast("Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance")
        assertFalse(a.isFinishing)
        assertEquals(2, server.seed.bookings.size)
        // The rejected booking is not sent again with the next one.
        a.add("WR14 4QS", 1)
        waitToast("Booking request confirmed")
        // Only route 669 is stored by the second Add.
        assertEquals(listOf(669), server.seed.bookings.drop(2).map { it.idRoute })
    }

    @Test
    fun paymentFlavourListsBookingsForCheckout() {
        BuildConfig.isPaymentMethods = true
        val a = open()
        a.add("WR14 4QS", 1)
        // In the payment flavour, Add keeps the booking in a list, shows the route_added toast,
        // clears the route label and shows the checkout button.
        waitUntil { a.shown(R.id.btnCheckout) }
        assertEquals(a.getString(R.string.route_added), toast())
        assertEquals("", a.text(R.id.txtRouteChangeRouteSbt))
        a.click(R.id.btnCheckout)
        // Checkout is started for a result, so GoCheckoutActivity's finish can hand the edited
        // list back.
        val intent = shadowOf(a).nextStartedActivityForResult
        assertEquals(GoCheckoutActivity::class.java.name, intent.intent.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val orders = intent.intent.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
        assertEquals(listOf("Alice Smith", "Malvern AM", 300.0, "£"), orders.map { listOf(it.child, it.route, it.price, it.currencySymbol) }[0])
        // Returning an empty list replaces the screen's list, so the next checkout sends no
        // orders.
        shadowOf(a).receiveResult(intent.intent, Activity.RESULT_OK, Intent().putExtra("orderRoutes", arrayListOf<OrderBooking>()))
        a.click(R.id.btnCheckout)
        @Suppress("DEPRECATION")
        assertEquals(0, (shadowOf(a).nextStartedActivityForResult.intent.getSerializableExtra("orderRoutes") as List<*>).size)
    }

    @Test
    fun school28TicksTheChildsAssignedWeekdays() {
        BuildConfig.idSchool = 28
        val a = open()
        a.pick("WR14 4QS")
        // Moving to another child and then back to position 0 makes the selection listener fire
        // for position 0; school 28 has no "All" entry.
        a.select(R.id.spnSelectChildChangeRouteSbt, 1)
        a.select(R.id.spnSelectChildChangeRouteSbt, 0)
        val boxes = listOf(R.id.chkMondayChangeRouteSbt, R.id.chkTuesdayChangeRouteSbt, R.id.chkWednesdayChangeRouteSbt,
            R.id.chkThursdayChangeRouteSbt, R.id.chkFridayChangeRouteSbt)
        // The wait ends when the server's answer has unticked Tuesday. Monday, Wednesday and
        // Friday stay ticked as the assigned days.
        waitUntil { !a.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked }
        assertEquals(listOf(true, false, true, false, true), boxes.map { a.findViewById<CheckBox>(it).isChecked })
    }
}
