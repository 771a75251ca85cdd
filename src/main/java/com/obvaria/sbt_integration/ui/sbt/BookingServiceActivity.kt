/*
 * Lets the logged user book bus routes for the children loaded from the API. The user picks a
 * period type with the radio buttons, a direction, weekdays, a route and stop, and sometimes a
 * date range. Add prices each selection through addToList and puts it into ordersBooking. From
 * there the list either goes to GoCheckoutActivity or is sent at once by insertBookings. Fields
 * such as dateType, days, childSelected, indexRouteSelection, dateStart and dateEnd are written by
 * UI listeners and read only when a booking is built or sent, so they must be set before Add is
 * pressed. Many branches depend on BuildConfig.idSchool and BuildConfig.isPaymentMethods, which
 * hide fields, change spinner contents or change what happens after pricing.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in showDialogSelectRoute hands the map
 * back through onMapReady.
 */
class BookingServiceActivity : AppCompatActivity(), OnMapReadyCallback{

    /**
     * Index into routesNear of the route and stop that Add and getWeekdaysAssignments use;
     * resetFields and the manual route dialog set it back to 0.
     */
    var indexRouteSelection = 0
    private lateinit var mapViewActivity: MapView
    /**
     * Null until onMapReady runs, and set back to null when the route dialog closes; drawRoutes
     * uses safe calls, so markers are skipped while it is null.
     */
    private var gmap: GoogleMap? = null
    /**
     * Replaced by the server list in getChildren; child spinner positions map onto it as described
     * in setupSpnChilds.
     */
    private var childs = ArrayList<ChildHealth>()
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private var isShuttle = false
    /**
     * -1 stands for every child, any other value is an index into childs.
     */
    private var childSelected = 0
    /**
     * Assigned in showChooseDates; being lateinit, it must not be read before that dialog has been
     * built once.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    /**
     * 1 for the inbound or morning direction, 2 for the other one. The route search lists this direction's routes.
     */
    internal var routeSelected = 1
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Opened in onCreate before the first read, so the !! there finds it set.
     */
    var prefs: SharedPreferences? = null
    /**
     * Dates go to the API as yyyy-MM-dd (simpleDB) and are shown to the user as dd/MM/yyyy
     * (simplePretty); booking code parses label text with simplePretty and re-formats it with
     * simpleDB.
     */
    private var simpleDB  =SimpleDateFormat("yyyy-MM-dd")
    private var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    val routesNear = arrayListOf<RouteBooking>()
    private var ordersBooking = arrayListOf<OrderBooking>()
    /**
     * Period code sent as period and typeDate: the radio buttons set "1" to "4", rb4 sets "day"
     * when idSchool is 37, and students get "4"; loadRouteTypes also reads it to choose the
     * direction list.
     */
    private var dateType = "1"
    /**
     * Comma-separated weekdays built by checkWeekDays, for example "monday,wednesday" when only
     * those two boxes are ticked; an empty value stops Add.
     */
    private var days = ""
    /**
     * Copied into every OrderBooking; this class only reads it, so it stays empty unless something
     * else writes it.
     */
    var currentPostcode = ""
    /**
     * Every booking priced successfully in addToList gets this value, 300 becoming 300.0, whatever
     * else the price response holds.
     */
    val priceTerm = 300
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Empty means no range was assigned; showChooseDates clears it and its Assign button fills it
     * with a yyyy-MM-dd start.
     */
    private var dateStart = ""
    /**
     * Stays "0000-00-00" when the range dialog is assigned with no end date, and is sent in that
     * form.
     */
    private var dateEnd = "0000-00-00"
    /**
     * -1 until the term spinner reports a selection; insertBookings treats 0 as the first term and
     * every other value, -1 included, as the second.
     */
    private var indexDulwichTermSelected = -1
    var allOptionCampus = arrayListOf<String>()
    var valueCampusSelected = ""

    /**
     * Sets up the screen according to user type and build flags, then loads the children and wires
     * the buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_service)
        // Students book only for themselves: the child picker, the start label and the period
        // radio group are hidden.
        if(userLogged?.permission == UserTypes.STUDENT.type){
            findViewById<ConstraintLayout>(R.id.clChildChangeRouteSbt).visibility = View.GONE
            findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
            // With "4", loadRouteTypes lists both directions and insertBookings may attach the
            // date range.
            dateType = "4"
            findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
            // The radio group is hidden for students, so the range dialog that rb4 would open is
            // shown here directly.
            if ( BuildConfig.idSchool == 11)
                showChooseDates()
        }
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false))
            textToVoice(this,"Booking Service")
        if (BuildConfig.isPaymentMethods){
            findViewById<Button>(R.id.btnAddToList).text = getString(R.string.add_list)
        }
        if(BuildConfig.idSchool == 22){
            configSpnTermDulwich()
        }
        if(BuildConfig.idSchool == 11)
           configSpnCampus()
        // getChildren is asynchronous, so clicks runs before the children arrive, and
        // setupSpnChilds, with its call to loadRouteTypes, runs later from the response.
        getChildren()
        clicks()
    }

    /**
     * Fills the campus spinner with two fixed sites and shows its container; each call appends
     * both names again, and onCreate calls it once.
     */
    fun configSpnCampus() {
        allOptionCampus.add("North Site")
        allOptionCampus.add("South Site")
        val adapterCampus: ArrayAdapter<String> = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            allOptionCampus
        )
        adapterCampus.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnCampus).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Only this listener writes valueCampusSelected, with the name at the chosen
                    // position.
                    valueCampusSelected = allOptionCampus[position]
                }
            }

        findViewById<Spinner>(R.id.spnCampus).adapter = adapterCampus
        findViewById<ConstraintLayout>(R.id.clCampus).visibility = View.VISIBLE
    }

    /**
     * Shows the term spinner with two fixed options; the position chosen sets which date range
     * insertBookings sends for this school.
     */
    fun configSpnTermDulwich() {
        val terms = arrayListOf<String>()
        findViewById<ImageView>(R.id.imgSelectTermDulwich).visibility = View.VISIBLE
        findViewById<Spinner>(R.id.spnSelectTermDulwich).visibility = View.VISIBLE
        terms.add("Current academic year (21/22)")
        terms.add("Next academic year 22/23")
        val adapterTerms: ArrayAdapter<String> = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            terms
        )
        adapterTerms.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnSelectTermDulwich).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                // Only records the position; the range is chosen later from it in insertBookings.
                if(position != indexDulwichTermSelected){
                    indexDulwichTermSelected = position
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnSelectTermDulwich).adapter = adapterTerms
    }

    /**
     * Wires every button, label and radio button on the screen; it must run before the user can
     * act, and onCreate calls it once.
     */
    private fun clicks() {
        // The start label starts at today; Add parses this text with simplePretty, so it must hold
        // dd/MM/yyyy text even while the label is hidden.
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(Date())
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener {
            askForDate(this,findViewById(R.id.spnStartDateChangeRouteSbt),R.style.AppThemeDatePickerNote)
        }
        findViewById<TextView>(R.id.txtRouteChangeRouteSbt).setOnClickListener {
            // When idSchool is 11 the user chooses between the postcode search and the manual
            // pick; for every other school the postcode search opens directly.
            if (BuildConfig.idSchool != 11)
                showDialogSelectRoute()
            else
                showAlertPickRouteStop()
        }
        // rb1 to rb3 hide the start-date label, rebuild the direction list for the new period and
        // clear the range summary. They leave dateStart as it is, which is harmless because
        // insertBookings only sends the range when dateType is "4".
        findViewById<RadioButton>(R.id.rb1).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dateType = "1"
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
                loadRouteTypes()
                findViewById<TextView>(R.id.lblFromTo).text = ""
            }
        }
        findViewById<RadioButton>(R.id.rb2).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dateType = "2"
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
                loadRouteTypes()
                findViewById<TextView>(R.id.lblFromTo).text = ""
            }
        }
        findViewById<RadioButton>(R.id.rb3).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dateType = "3"
                loadRouteTypes()
                findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.GONE
                findViewById<TextView>(R.id.lblFromTo).text = ""
            }
        }
        findViewById<RadioButton>(R.id.rb4).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // When idSchool is 37, "day" is sent and the start-date label becomes visible, so
                // the user picks the day that Add will parse.
                if (BuildConfig.idSchool != 37)
                    dateType = "4"
                else {
                    dateType = "day"
                    findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).visibility = View.VISIBLE
                }
                loadRouteTypes()
                // For idSchool 11, choosing rb4 opens the range dialog, which also clears any
                // earlier range.
                if(BuildConfig.idSchool == 11)
                    showChooseDates()
            }
        }
        // Needs a route chosen and at least one weekday. The button stays disabled until a price
        // response or failure re-enables it.
        findViewById<Button>(R.id.btnAddToList).setOnClickListener {
            if (findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text.isNotEmpty()){
                checkWeekDays()
                if(days.isEmpty())
                    showFailToast(this, "You must select some day")
                else {
                    findViewById<Button>(R.id.btnAddToList).isEnabled = false
                    // -1 means "all children" is selected
                    if (childSelected == -1){
                        // One price call is made per child, each with the same route, stop, days
                        // and start date; the responses may arrive in any order.
                        childs.forEach {
                            addToList(OrderBooking(
                                routesNear[indexRouteSelection].idStop,
                                routesNear[indexRouteSelection].idRoute,
                                it.idStudent,
                                dateType, days,
                                routesNear[indexRouteSelection].route,
                                routesNear[indexRouteSelection].stop,
                                it.name, 0.0, simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())), currentPostcode, "", ""))
                        }
                    }else{
                        // Here childSelected indexes childs directly; for idSchool 28 it equals
                        // the spinner position, since that spinner has no "all" entry.
                        addToList(OrderBooking(
                            routesNear[indexRouteSelection].idStop,
                            routesNear[indexRouteSelection].idRoute,
                            childs[childSelected].idStudent,
                            dateType,
                            days,
                            routesNear[indexRouteSelection].route,
                            routesNear[indexRouteSelection].stop,
                            childs[childSelected].name, 0.0,
                            simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString())), currentPostcode, "", ""))
                    }
                }
            }else showFailToast(this, getString(R.string.you_must_select_route))
        }
        findViewById<Button>(R.id.btnCheckout).setOnClickListener {
            // The collected orders travel as a Serializable extra, and request code 1 ties the
            // result to onActivityResult, which takes the list back.
            val intent = Intent(this, GoCheckoutActivity::class.java)
            intent.putExtra("orderRoutes", ordersBooking)
            startActivityForResult(intent, 1)
        }
        // Tapping the range summary reopens the range dialog, which first clears the previous
        // range.
        findViewById<TextView>(R.id.lblFromTo).setOnClickListener {
            showChooseDates()
        }
    }

    /**
     * Returns the form to its defaults after an order is added in payment mode. Ticking rb1 fires
     * its listener only if another period was selected, and clearing the route text forces a new
     * route choice before the next Add.
     */
    private fun resetFields() {
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
        findViewById<RadioButton>(R.id.rb1).isChecked = true
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(Date())
        findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text = ""
        indexRouteSelection = 0
    }

    /**
     * The third item, "Cancel", matches no branch, so choosing it only closes the list.
     */
    private fun showAlertPickRouteStop() {
        val items = arrayOf("By Postal Code", "By Manual search","Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.how_select_route)
            .setItems(items) { _, which ->
                when(which){
                    0 -> showDialogSelectRoute()
                    1 -> showDialogManuallySelectRoute()
                }
            }
        builder.create()
        builder.show()
    }

    /**
     * Asks the API to price the stop, period and weekdays of one booking. Only the currency fields
     * of the response are used, since the price always comes from priceTerm. In payment mode the
     * booking is kept for checkout; otherwise the list is sent through insertBookings.
     */
    private fun addToList(booking: OrderBooking) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)?.postCalculatePriceBookingParent(booking.idStop, booking.typeDate, booking.weekDays)?.enqueue(object :Callback<Booking>{
            override fun onResponse(call: Call<Booking>, response: Response<Booking>) {
                if(response.isSuccessful) {
                    booking.price = priceTerm.toDouble()
                    // A successful response must carry currency and currencySymbol, otherwise the
                    // !! throws here.
                    booking.currency = response.body()?.currency!!
                    booking.currencySymbol = response.body()?.currencySymbol!!
                    ordersBooking.add(booking)
                    // In payment mode bookings pile up in ordersBooking for checkout and the form
                    // is reset for the next one.
                    if (BuildConfig.isPaymentMethods){
                        StyleableToast.Builder(this@BookingServiceActivity)
                            .text(getString(R.string.route_added)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green))
                            .show()
                        findViewById<Button>(R.id.btnCheckout).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        resetFields()
                    }else{
                        // With "all" selected, send once every child's booking has been priced
                        if(findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem == getString(R.string.all) && ordersBooking.size == childs.size)
                            insertBookings()
                        else{
                            // A single child sends at once, so a list holding just that booking
                            // goes out. With "all" and three children, the first two responses
                            // send nothing and the third, bringing the size to 3, triggers the
                            // send.
                            if(findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItem != getString(R.string.all))
                                insertBookings()
                        }
                    }
                }else{
                    showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                // Re-enabled after every response, including each child's response when "all" is
                // chosen.
                findViewById<Button>(R.id.btnAddToList).isEnabled = true
            }
            override fun onFailure(call: Call<Booking>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                findViewById<Button>(R.id.btnAddToList).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Turns ordersBooking into one flat form map with keys indexed by position, for example the
     * second booking's stop under "bookings[1][idStop]", and posts it in one request. On success
     * it either shows the per-student day dialogs or closes the screen; on failure it clears the
     * list.
     */
    private fun insertBookings() {
        val map = hashMapOf<String, String>()
        ordersBooking.forEachIndexed { index, booking ->
            map["bookings[$index][idStudent]"] = booking.idStudent.toString()
            map["bookings[$index][period]"] = booking.typeDate
            map["bookings[$index][date]"] = booking.date
            map["bookings[$index][postcode]"] = booking.postcode
            map["bookings[$index][idRoute]"] = booking.idRoute.toString()
            map["bookings[$index][idStop]"] = booking.idStop.toString()
            map["bookings[$index][days]"] = booking.weekDays
            // When idSchool is 22 the range comes from the term spinner: position 0 starts today
            // and position 1 uses the second fixed range. For other schools a range goes only with
            // period "4" and an assigned start.
            if(BuildConfig.idSchool != 22){
                if(dateStart.isNotEmpty() && dateType == "4") {
                    map["bookings[$index][dateStart]"] = dateStart
                    map["bookings[$index][dateEnd]"] = dateEnd
                }
            }else{
                if(indexDulwichTermSelected == 0){
                    map["bookings[$index][dateStart]"] = simpleDB.format(Date())
                    map["bookings[$index][dateEnd]"] = "2022-07-07"
                }else{
                    map["bookings[$index][dateStart]"] = "2022-09-02"
                    map["bookings[$index][dateEnd]"] = "2023-07-06"
                }
            }
        }
        // For the listed schools a non-empty daysCalendar opens one dialog per StudentDays entry;
        // daysCalendar must not be null, or the !! throws.
        buildApiClient(this)?.postInsertBookingParent(map)?.enqueue(object : Callback<ResponseBooking> {
            override fun onResponse(
                call: Call<ResponseBooking>,
                response: Response<ResponseBooking>
            ) {
                if (response.isSuccessful) {
                    if(BuildConfig.idSchool == 28 ||BuildConfig.idSchool == 11 || BuildConfig.idSchool == 37 || BuildConfig.idSchool == -1 || BuildConfig.idSchool == 45 || BuildConfig.idSchool == 48 || BuildConfig.idSchool == 49){
                        // These schools may return per-student days that need to be shown
                        if(response.body()!!.daysCalendar!!.isNotEmpty()) {
                            // Every entry whose idStudent matches the first entry's is flagged, so
                            // closing its dialog ends the activity. Dialogs shown later sit on
                            // top, so the first one shown is normally the last one closed.
                            response.body()!!.daysCalendar!!.forEach { days ->
                                if (response.body()!!.daysCalendar!!.first().idStudent == days.idStudent) {
                                    showPopUpWithDates(days, true)
                                } else {
                                    showPopUpWithDates(days, false)
                                }
                            }
                        }else{
                            showSuccessToast(this@BookingServiceActivity, "Booking request confirmed")
                            finish()
                        }
                    }else {
                        showSuccessToast(
                            this@BookingServiceActivity,
                            getString(R.string.booking_done)
                        )
                        finish()
                    }
                }else if (response.code() == 402){
                    // Nothing was booked: the rejected bookings leave the list, so the next Add sends only its own.
                    ordersBooking.clear()
                    findViewById<Button>(R.id.btnAddToList).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        StyleableToast.Builder(this@BookingServiceActivity)
                            .text("Bus capacity is full for some of the days requested and no booking has been made. Please contact the transport department for assistance")
                            .textColor(ContextCompat.getColor(this@BookingServiceActivity, android.R.color.white))
                            .backgroundColor(ContextCompat.getColor(this@BookingServiceActivity, R.color.Pink))
                            .length(Toast.LENGTH_LONG)
                            .show()
                } else onFailure(call, Throwable(response.message()))
            }

            // Clearing the list drops every priced booking, so the user has to add them again
            // before another send.
            override fun onFailure(call: Call<ResponseBooking>, t: Throwable) {
                ordersBooking.clear()
                findViewById<Button>(R.id.btnAddToList).isEnabled = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Shows a full-screen dialog that lists studentDays.days for one student. Because it cannot be
     * cancelled, the OK button, which gets a BookingServiceDismissListener built with this dialog,
     * is the way to close it. Every dismiss runs the listener below.
     */
    private fun showPopUpWithDates(studentDays: StudentDays, isLastStudent: Boolean) {
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_days)
        dialog.findViewById<TextView>(R.id.lblTitle).text = "Alert for " + studentDays.name
        dialog.findViewById<RecyclerView>(R.id.recyDays).layoutManager = LinearLayoutManager(
            this@BookingServiceActivity, LinearLayoutManager.VERTICAL, false)
        dialog.findViewById<RecyclerView>(R.id.recyDays).adapter = PopUpDaysAdapter(
            this@BookingServiceActivity, studentDays,
            studentDays.days, R.layout.item_day_booking,
            ViewHolderImplDays::class.java)
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener(
            BookingServiceDismissListener(dialog))
        dialog.setOnDismissListener {
            if(isLastStudent)
                finish()
        }
        dialog.setCancelable(false)
        // The attributes are changed on the object the window already holds, before show.
        val window = dialog.window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Builds the start and end date dialog and writes the result into dateStart, dateEnd and the
     * range summary. Both fields are cleared first, and the dialog cannot be cancelled, so Assign
     * is the only way out and always sets a fresh start.
     */
    private fun showChooseDates() {
        dateStart = ""
        dateEnd = "0000-00-00"
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_choose_date)
        // The calendars are fields, so a later opening starts from the last dates picked; on the
        // first opening both hold the moment the activity was created.
        val sdf = SimpleDateFormat("dd/MM/yyyy",Locale.getDefault())
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = sdf.format(startDayCalendar.time)
            // The end label is left alone: while no end date is chosen it stays empty, and the
            // Assign button reads that as "to the end of the current term".
        }
        endDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The start label is rewritten from startDayCalendar here, so it always matches the
            // start calendar.
            dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = sdf.format(startDayCalendar.time)
            dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = sdf.format(endDayCalendar.time)
        }
        // The start label is filled before Assign can run, so the parse at Assign always has text.
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text = sdf.format(startDayCalendar.time)
        dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).setOnClickListener {
            DatePickerDialog(
                this,R.style.AppThemeDatePicker,
                startDate,startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)).apply{
                    // The minimum is today, so a start chosen earlier can still be moved back.
                    datePicker.minDate = System.currentTimeMillis()
                }.show()
        }
        dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            DatePickerDialog(
                this,R.style.AppThemeDatePicker,
                endDate,endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)).apply{
                    // The end picker cannot go before the chosen start; for example, with the
                    // start three days ahead, the first allowed end is that same day.
                    datePicker.minDate = startDayCalendar.timeInMillis
                }.show()
        }
        dialog.findViewById<Button>(R.id.btnAssign).setOnClickListener {
            // Converts the shown dd/MM/yyyy start into the yyyy-MM-dd form sent to the API.
            dateStart = simpleDB.format(simplePretty.parse(dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString()))
            // An empty end label leaves dateEnd as "0000-00-00" and the summary says the range
            // runs to the end of the current term.
            if(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.isNotEmpty()){
                findViewById<TextView>(R.id.lblFromTo).text =
                    String.format("From %s to %s", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString(),dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString())
                dateEnd = simpleDB.format(simplePretty.parse(dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))
            }else{
                findViewById<TextView>(R.id.lblFromTo).text =
                    String.format("From %s to the end of the current term", dialog.findViewById<TextView>(R.id.spnStartDateChooseDatesSbt).text.toString())
            }
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        val window = dialog.window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

     /**
      * Rebuilds days from the five weekday boxes, always in Monday-to-Friday order whatever the
      * order they were ticked in; with none ticked it is left empty.
      */
     fun checkWeekDays() {
        days = ""
        if (findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked)
            days += if (days.isEmpty()) "monday" else ",monday"
        if (findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked)
            days += if (days.isEmpty()) "tuesday" else ",tuesday"
        if (findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked)
            days += if (days.isEmpty()) "wednesday" else ",wednesday"
        if (findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked)
            days += if (days.isEmpty()) "thursday" else ",thursday"
        if (findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked)
            days += if (days.isEmpty()) "friday" else ",friday"
    }

    /**
     * Opens the postcode search dialog with a route list and a map. The search button's
     * SearchRoutesListener gets the postcode field, the progress bar, the list and the dialog.
     */
    private fun showDialogSelectRoute() {
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val txtPostCode = dialog.findViewById<EditText>(R.id.txtPostCode)
        val btnSearch = dialog.findViewById<Button>(R.id.btnSearch)
        val recyRoutes = dialog.findViewById<RecyclerView>(R.id.recyRoutes)
        // Reassigned on each opening; drawRoutes reads it, so it must not run before this dialog
        // has been shown once.
        mapViewActivity = dialog.findViewById<MapView>(R.id.mapView)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)

        val mLayoutManager = LinearLayoutManager(
            this@BookingServiceActivity,
            LinearLayoutManager.VERTICAL, false)
        recyRoutes.layoutManager = mLayoutManager
        recyRoutes.addItemDecoration(
            DividerItemDecoration(
                this@BookingServiceActivity,
                mLayoutManager.orientation
            )
        )
        // The map SDK is initialised before the MapView is used. The view lives inside a dialog,
        // not the activity layout, so its onCreate and onResume are forwarded by hand here, and its
        // onPause and onDestroy when the dialog closes.
        MapsInitializer.initialize(this@BookingServiceActivity)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // The local copy lets the dismiss listener pause and destroy this dialog's own MapView
        // even if a later opening has reassigned the field. Setting gmap to null stops drawRoutes
        // from adding markers to the destroyed map.
        val mapView = mapViewActivity
        dialog.setOnDismissListener { mapView.onPause(); mapView.onDestroy(); gmap = null }

        imgClose.setOnClickListener(BookingServiceDismissListener(dialog))
        btnSearch.setOnClickListener(SearchRoutesListener(this,
            txtPostCode,
            progressBar, recyRoutes,
            dialog))
        dialog.show()
        // Here the window attributes are changed after show.
        val window = dialog.window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shows routesNear as a list and as map markers. The map is hidden when there are no routes,
     * and old markers are cleared first so only the current results appear. If the map is not
     * ready yet the list still fills but no markers are added.
     */
    fun drawRoutes(recyRoutes: RecyclerView, dialog: Dialog) {
        if(routesNear.isEmpty())
            mapViewActivity.visibility = View.GONE
        else
            mapViewActivity.visibility = View.VISIBLE
        gmap?.clear()
        mAdapter = RouteListAdapter(
            this@BookingServiceActivity,
            dialog, routesNear, R.layout.item_exam,
            ViewHolderImpl::class.java)
        recyRoutes.adapter = mAdapter
        // Each marker is titled "route - stop", for example "R5 - Church St" for route R5 at stop
        // Church St.
        routesNear.forEach { route ->
            gmap?.addMarker(MarkerOptions()
                .position(LatLng(route.latitude,
                    route.longitude))
                .title(String.format("%s - %s", route.route, route.stop)))
        }
    }

    /**
     * Builds a dialog with a route spinner and a stop spinner over two fixed routes, which have
     * two and four stops. Save turns the chosen pair into the single entry of routesNear.
     */
    private fun showDialogManuallySelectRoute() {
        val dialog = Dialog(this@BookingServiceActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_select_route_manually)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val spnRoute = dialog.findViewById<Spinner>(R.id.spnRoute)
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)
        val btnSavePickRouteManually = dialog.findViewById<Button>(R.id.btnSavePickRouteManually)
        // Selections are shared with the spinner listeners, which update them
        val positionRoute = Ref.IntRef()
        positionRoute.element = -1
        val positionStop = Ref.IntRef()
        positionStop.element = -1
        val allRoutes = arrayListOf<Route>()
        val allRoutesTemp: ArrayList<String> = arrayListOf()
        val allStopsTemp: ArrayList<String> = arrayListOf()
        var stops = arrayListOf<Stop>()
        stops.add(Stop("Stop1 r1", 1, 0.0, 0.0,"",""))
        stops.add(Stop("Stop2 r1", 2, 0.0, 0.0, "", ""))
        allRoutes.add(Route("Route 1", "1", 1,"", stops, false))
        // A new list is needed, otherwise the second route's stops would be added to the first
        // route's list.
        stops = arrayListOf()
        stops.add(Stop("Stop1 r2", 1, 0.0, 0.0,"",""))
        stops.add(Stop("Stop2 r2", 2, 0.0, 0.0, "", ""))
        stops.add(Stop("Stop3 r2", 3, 0.0, 0.0, "", ""))
        stops.add(Stop("Stop4 r2", 4, 0.0, 0.0, "", ""))
        allRoutes.add(Route("Route 2", "1", 2,"", stops, false))
        // The stop adapter starts empty; the route listener gets allStopsTemp and adapterStops
        // along with the shared positions.
        val adapterStops: ArrayAdapter<String> = ArrayAdapter(
            this@BookingServiceActivity,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            allStopsTemp)
        adapterStops.setDropDownViewResource(R.layout.item_spinner)
        spnStop.onItemSelectedListener = BookingServiceStopSelectListener(positionStop)
        spnStop.adapter = adapterStops
        allRoutes.forEach { route ->
            allRoutesTemp.add(route.name)
        }
        val adapterRoutes: ArrayAdapter<String> = ArrayAdapter(
            this@BookingServiceActivity,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            allRoutesTemp)
        adapterRoutes.setDropDownViewResource(R.layout.item_spinner)
        spnRoute.onItemSelectedListener = BookingServiceRouteSelectListener(positionRoute,allStopsTemp, positionStop,allRoutes,adapterStops)
        spnRoute.adapter = adapterRoutes
        imgClose.setOnClickListener(BookingServiceDismissListener(dialog))
        // Both positions must hold real indices by now; while either is still -1, indexing throws.
        btnSavePickRouteManually.setOnClickListener {
            findViewById<TextView>(R.id.txtRouteChangeRouteSbt).text =
                String.format("%s: %s",allRoutes[positionRoute.element].name, allRoutes[positionRoute.element].stops[positionStop.element].name)
            // Any orders already collected are dropped, and routesNear then holds just the chosen
            // pair at index 0, which is where Add reads it.
            ordersBooking.clear()
            routesNear.clear()
            indexRouteSelection = 0
            routesNear.add(
                RouteBooking(allRoutes[positionRoute.element].stops[positionStop.element].idStop,
                    allRoutes[positionRoute.element].idRoute,
                    allRoutes[positionRoute.element].name,
                    allRoutes[positionRoute.element].stops[positionStop.element].name, 0.0, 0.0, ""))
            dialog.dismiss()
        }
        dialog.show()
        val window = dialog.window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Ticks the weekdays the selected child already has on the selected route; it is called only
     * from the child spinner for idSchool 28. Nothing happens while routesNear is empty, and
     * failed or empty responses leave the boxes as they are.
     */
    fun getWeekdaysAssignments(){
        if(routesNear.isNotEmpty()) {
            // childSelected has to be a real index here; for idSchool 28 it always equals the
            // spinner position.
            buildApiClient(this)?.getActualAssign(
                routesNear[indexRouteSelection].idRoute,
                childs[childSelected].idStudent
            )?.enqueue(object : Callback<ArrayList<String>> {
                override fun onResponse(
                    call: Call<ArrayList<String>>,
                    response: Response<ArrayList<String>>
                ) {
                    if (response.isSuccessful) {
                        if (response.body()!!.isNotEmpty()) {
                            checkDaysFromArray(response.body()!!)
                        }
                    }
                }

                override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Clears every box first, then ticks each known day name, so a response of "monday" and
     * "friday" leaves exactly those two ticked; unknown strings are ignored.
     */
    private fun checkDaysFromArray(weekdays: ArrayList<String>) {
        checkDays(false)
        weekdays.forEach { day ->
            when(day){
                "monday" -> findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                "tuesday" -> findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                "wednesday" -> findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
                "thursday" -> findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
                "friday" -> findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
            }
        }
    }

    /**
     * Shows an alert with a fixed notice for certain route ids, several of which share a notice
     * (661 and 677 both give the Monday-morning one); any other id shows nothing.
     */
    fun showMessageRoutes(idRoute: Int) {
        val message = when(idRoute){
            661,677,679,698 -> "This service is available on Monday mornings only."
            662,678,680,699 -> "This service is available on Friday evenings only."
            673 -> "This service is available on Tuesday to Friday mornings only, please use Route 13 AM for Monday mornings"
            694,696 -> "This service is available on Monday and Thursday mornings only."
            695,697 -> "This service is available on Wednesday and Friday evenings only."
            700 -> "This chaperoned train service is available on Monday mornings only."
            701 -> "This chaperoned train service is available on Friday evenings only."
            else -> ""
        }
        if(message.isNotEmpty()){
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.alert))
                .setMessage(message)
                .setPositiveButton("OK"){ _, _ -> }.create().show()
        }
    }

    /**
     * Called asynchronously after getMapAsync; until then drawRoutes has no map to mark.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
    }

    /**
     * Loads the children for the child spinner. A non-success response is passed to onFailure, so
     * any error closes the screen.
     */
    private fun getChildren(){
        buildApiClient(this)?.getChildrenHealthParent()?.enqueue(object : Callback<ArrayList<ChildHealth>>{
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {
                if(response.isSuccessful) {
                    // A successful response must have a body, or the !! throws.
                    childs = response.body()!!
                    setupSpnChilds()
                } else onFailure(call, Throwable(response.message()))
            }

            // No booking can be built without the children, so the screen closes.
            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                showFailToast(this@BookingServiceActivity, getString(R.string.connect_error))
                finish()
            }
        })
    }

    /**
     * Fills the child spinner and then builds the direction list, so both exist only once the
     * children are known.
     */
    private fun setupSpnChilds() {
        val childsTemp = arrayListOf<String>()
        if(BuildConfig.idSchool != 28)
            // With "all" at position 0, children A and B map as 0 to -1, 1 to 0 and 2 to 1.
            childsTemp.add(getString(R.string.all))
        childs.forEach { child ->
            childsTemp.add(child.name)
        }
        val adapterChilds: ArrayAdapter<String> = ArrayAdapter(
            this,
            R.layout.item_spinner,
            R.id.lblTextSpinner,
            childsTemp
        )
        adapterChilds.setDropDownViewResource(R.layout.item_spinner)
        findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The first entry is "all" except for school 28
                if(BuildConfig.idSchool != 28)
                    childSelected = if (position == 0) -1
                    else position - 1
                else{
                    childSelected = position
                    // For idSchool 28 each change of child also reloads that child's current
                    // weekdays.
                    getWeekdaysAssignments()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).adapter = adapterChilds
        loadRouteTypes()
    }

    /**
     * Sets all five weekday boxes to the same value.
     */
    private fun checkDays(check: Boolean){
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = check
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = check
    }

    /**
     * Applies per-school visibility and rebuilds the direction spinner, which sets routeSelected
     * to 1 or 2. It runs after the children load and on each period change, so the list always
     * matches the current dateType.
     */
    private fun loadRouteTypes() {
        val arrayTypes = arrayListOf<String>()
        // For idSchool 48 only the term option stays visible and the weekday picker is hidden.
        if(BuildConfig.idSchool == 48){
            findViewById<RadioButton>(R.id.rb1).text = "Term (Select a route to see the price)"
            findViewById<RadioButton>(R.id.rb2).visibility = View.GONE
            findViewById<RadioButton>(R.id.rb3).visibility = View.GONE
            findViewById<RadioButton>(R.id.rb4).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
        }
        if(BuildConfig.idSchool != 11)
            findViewById<TextView>(R.id.lblInfo).visibility = View.GONE
        if(BuildConfig.idSchool == 45 || BuildConfig.idSchool == 22){
            findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
            findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
        }
        if(BuildConfig.idSchool == 28){
            findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
            findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
            arrayTypes.add("Morning to Example School")
            arrayTypes.add("Evening from Example School")
            val adapterTypes: ArrayAdapter<String> = ArrayAdapter(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                arrayTypes
            )
            adapterTypes.setDropDownViewResource(R.layout.item_spinner)
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // The first option gives 1 and the second gives 2.
                    routeSelected = if (arrayTypes[position] == "Morning to Example School") 1
                    else 2
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).adapter = adapterTypes
        }else{
            if(BuildConfig.idSchool != 49){
                // Period "2" lists only the inbound text and "3" only the outbound text; "1" and
                // any other value, such as "4" or "day", list both.
                when (dateType) {
                    "1" -> {
                        arrayTypes.add(getString(R.string.inbound_low))
                        arrayTypes.add(getString(R.string.outbound_low))
                    }
                    "2" -> arrayTypes.add(getString(R.string.inbound_low))
                    "3" -> arrayTypes.add(getString(R.string.outbound_low))
                    else -> {
                        arrayTypes.add(getString(R.string.inbound_low))
                        arrayTypes.add(getString(R.string.outbound_low))
                    }
                }
            }else{
                arrayTypes.add("To School")
                arrayTypes.add("From School")
            }
            val adapterTypes: ArrayAdapter<String> = ArrayAdapter(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                arrayTypes
            )
            adapterTypes.setDropDownViewResource(R.layout.item_spinner)
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // With period "3" the list holds only the outbound text, so position 0 gives
                    // 2.
                    routeSelected = if (arrayTypes[position] == getString(R.string.inbound_low)) 1 else 2
                    if(BuildConfig.idSchool == 49){
                        // For idSchool 49, "To School" gives 1, ticks every weekday and hides the
                        // weekday picker, while "From School" gives 2 and shows it again.
                        routeSelected = if (arrayTypes[position] == "To School") 1 else 2
                        if(routeSelected == 1) {
                            checkDays(true)
                            findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
                        }
                        else
                            findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility =
                                View.VISIBLE
                        findViewById<TextView>(R.id.lblStartDateChangeRouteSbt).visibility = View.GONE
                        findViewById<RadioGroup>(R.id.radioGroup).visibility = View.GONE
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).adapter = adapterTypes
        }
    }

    /**
     * Holds the three labels of one item_exam row; the !! makes creation throw if the layout lacks
     * lblTitle, lblDate or lblTime.
     */
    class ViewHolderImpl (val view : View) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblTitle)!!
        val lblStop = view.findViewById<TextView>(R.id.lblDate)!!
        val lblTime = view.findViewById<TextView>(R.id.lblTime)!!
    }

    /**
     * Holds the single label of one item_day_booking row in the popup day list.
     */
    class ViewHolderImplDays (val view : View) : RecyclerView.ViewHolder(view) {
        val lblDate = view.findViewById<TextView>(R.id.lblTextSpinner)!!
    }

    /**
     * Takes back the order list from checkout, which was started with request code 1. Only
     * RESULT_OK replaces ordersBooking with the returned list; any other result keeps the current
     * one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                1 -> {
                    ordersBooking = data?.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
                }
            }
        }
    }
}
