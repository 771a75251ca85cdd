/*
 * Lets a user book transport for one of the children from getChildrenHealthParent by choosing a
 * route, a fare option, a direction, weekdays or a date and an outbound hour, then gathers several
 * bookings in a cart and passes them to PaymentActivity. The fare table is built in code. The
 * children and the inbound and outbound route lists arrive asynchronously from the API client and
 * are kept in fields. Spinner and checkbox listeners write each choice into shared fields and call
 * calculatePrice and showHideOptions, which set the total label and decide which inputs are
 * visible. createFieldMap turns those fields into OrderBooking objects, and addOrder wraps a list
 * of bookings together with the visible inputs into a cart entry. The cart dialog sums the
 * entries, applies the user's credit and flattens them into the payment intent.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.OptionPriceRGS
import com.obvaria.sbt_integration.ui.sbt.model.OrderBookingExtend
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteRGS
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All selection state lives in mutable fields and savedInstanceState is not read, so a recreated
 * instance rebuilds routeRGS and requests children and routes again through onCreate.
 */
class BookingRGSActivity : AppCompatActivity() {

    /**
     * Assigned in setupSpnDate and handed to every DatePickerDialog opened from the date label, so
     * setupSpnDate must run before the label can be tapped.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener

    /**
     * Position in spnType: 0 is "Inbound" and 1 is "Outbound". createFieldMap reads it when the
     * option is not a return, and showHideOptions reads it to decide whether the hour picker
     * shows.
     */
    private var typeSelected = 0
    /**
     * Number of ticked weekdays, held as a Double so it multiplies prices directly.
     * setupCheckboxesDays sets it to 1.0 and checkDaysSelected recounts it; for example, Monday
     * and Friday ticked gives 2.0.
     */
    internal var countDaysSelected = 0.0
    /**
     * Fare for the current route and option after any employee halving. calculatePrice writes it,
     * and addOrder and checkDaysSelected multiply it by countDaysSelected.
     */
    internal var priceOptionSelected = 0.0
    private var price = 0.0
    /**
     * Position in spnRoute. 0 is the "Select a route" placeholder, 1 to 8 map to routeRGS[pos -
     * 1], and 8 is School Shuttle, which createFieldMap and showHideOptions test for directly.
     */
    internal var routeSelected = 0
    /**
     * Position in spnOption. 0 is the placeholder, and 1 to 6 index optionPriceRGS[pos - 1] of the
     * chosen route and select the matching case in showHideOptions.
     */
    internal var optionSelected = 0
    /**
     * Outbound hour text such as "16:30". createFieldMap keeps only outbound shuttle routes whose
     * name contains it. While it is still empty, contains("") is true, so every outbound shuttle
     * route matches.
     */
    private var hourSelected = ""
    /**
     * Assigned only by a successful getRoutes response; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var routeChange: RouteChange
    /**
     * Fare entry for the chosen route and option. The route and option listeners assign it only
     * when both positions are non-zero. createFieldMap reads its isReturn, isPerTerm and isPerDay
     * flags, so both choices must be made before createFieldMap runs, or the lateinit access
     * throws.
     */
    private lateinit var optionSelectedItem: OptionPriceRGS

    /**
     * Index into childs set by spnChilds. createFieldMap copies idStudent and name from
     * childs[childSelected] into every booking it builds.
     */
    private var childSelected = 0

    private var childs = arrayListOf<ChildHealth>()

    /**
     * Replaced by the lists from routeChange when getRoutes succeeds. Until then they are empty,
     * and createFieldMap adds no bookings.
     */
    private var routesInbound = arrayListOf<Route>()
    private var routesOutbound = arrayListOf<Route>()
    /**
     * Fare table filled once in setupSpnRoutes in spinner order, so routeRGS[i] belongs to route
     * spinner position i + 1.
     */
    private var routeRGS = arrayListOf<RouteRGS>()

    /**
     * sdf is the dd/MM/yyyy form shown on the date label, and simpleDB is the yyyy-MM-dd form
     * written into each OrderBooking. createFieldMap parses the label text with sdf and reformats
     * it with simpleDB.
     */
    private var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    /**
     * Bookings for the current selection only; createFieldMap clears and refills it. Because it is
     * internal, other classes in the module can read it.
     */
    internal val orderBookings = arrayListOf<OrderBooking>()

    /**
     * Starts at the current moment. The date picker writes year, month and day into it, and the
     * date label is always formatted from it.
     */
    var startDayCalendar = Calendar.getInstance()

    private var dateStart = ""
    /**
     * Cart contents, one OrderBookingExtend per addOrder call. showDialogCart sums their prices
     * and flattens their bookings into the payment intent.
     */
    internal var finalOrdersBooking = arrayListOf<OrderBookingExtend>()


    private var idStop = 0

    /**
     * totalWithCredit, newCredit and totalDialog are reset and recomputed each time showDialogCart
     * opens. The pay button sends the values from the most recent opening.
     */
    var totalWithCredit = 0.0
    var newCredit = 0.0

    var totalDialog = 0.0

    /**
     * Comma-joined lowercase weekday names in Monday-to-Friday order, such as "tuesday,thursday".
     * checkDaysSelected rebuilds it and setupCheckboxesDays resets it to "monday".
     */
    var dayWeekSelected = "monday"

    /**
     * Order matters here. setupSpnRoutes fills routeRGS before any route or option listener
     * indexes it. clicks() runs after setupCheckboxesDays, so Monday is first ticked before the
     * checkbox listeners exist and checkDaysSelected is not called for it. getChildren and
     * getRoutes return at once, and their data arrives later on the callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_r_g_s)

        getChildren()
        getRoutes()
        setupSpnRoutes()
        setupSpnOptions()
        setupSpnType()
        setupCheckboxesDays()
        setupSpnDate()
        setupSpnHours()

        clicks()
    }

    /**
     * Makes the date label act as a picker. It shows the calendar's current day, and tapping it
     * opens a DatePickerDialog seeded from startDayCalendar.
     */
    private fun setupSpnDate() {
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            // DatePickerDialog and Calendar both number months from zero, so the month is stored
            // unchanged.
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            findViewById<TextView>(R.id.spnDate).text = sdf.format(startDayCalendar.time)
        }

        // Gives the label parseable text straight away. createFieldMap parses this text with sdf
        // even when the label is hidden.
        findViewById<TextView>(R.id.spnDate).text = sdf.format(startDayCalendar.time)
        findViewById<TextView>(R.id.spnDate).setOnClickListener {
            DatePickerDialog(
                this, R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
                .apply {
                    // Blocks any day before now; the current time is read again each time the
                    // dialog opens.
                    datePicker.minDate = System.currentTimeMillis()
                }.show()
        }
    }

    /**
     * Resets the weekday choice to Monday only. It is called from onCreate and from every non-zero
     * case of showHideOptions, so changing route, option or direction discards days ticked
     * earlier. Once clicks() has attached the listeners, each isChecked assignment here that
     * changes a box calls checkDaysSelected, which recounts the days and rewrites the total label.
     */
    private fun setupCheckboxesDays() {

        // Set directly because the listeners are not yet attached on the first call. Later calls
        // end with the same value from checkDaysSelected, since only Monday is ticked.
        countDaysSelected = 1.0
        dayWeekSelected = "monday"
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = false
        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = false
        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = false
        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = false
    }
    /**
     * Direction spinner. The order of its labels, Inbound at 0 and Outbound at 1, is what
     * typeSelected means everywhere else.
     */
    private fun setupSpnType() {
        val listTypes = ArrayList<String>()
        listTypes.add("Inbound")
        listTypes.add("Outbound")

        val spinnerArrayAd = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listTypes)
        spinnerArrayAd.setDropDownViewResource(R.layout.item_spinner)
        val spinner = findViewById<Spinner>(R.id.spnType)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // showHideOptions runs again because options 2, 4 and 6 show the hour picker only
                // when School Shuttle is chosen and the direction is Outbound.
                typeSelected = pos
                showHideOptions()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnType).adapter = spinnerArrayAd
    }

    /**
     * Fetches the inbound and outbound route lists asynchronously. A non-successful response
     * stores nothing and shows no message. A network failure shows the connection error toast.
     */
    private fun getRoutes(){
        buildApiClient(this)!!.getRoutes().enqueue(object : Callback<RouteChange>{
            override fun onResponse(call: Call<RouteChange>, response: Response<RouteChange>) {
                if (response.isSuccessful){
                    routeChange = response.body()!!
                    routesInbound = routeChange.inbound
                    routesOutbound = routeChange.outbound
                }
            }

            override fun onFailure(call: Call<RouteChange>, t: Throwable) {
                showFailToast(this@BookingRGSActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Installs the handlers for close, cart, the Go button and the five weekday checkboxes.
     */
    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.imgCart).setOnClickListener {
            showDialogCart()
        }

        // The Go button is handled by BookingRGSClickListener, which is given this activity.
        // createFieldMap, addOrder, orderBookings and several selection fields are internal, so a
        // class in the same module can reach them.
        findViewById<Button>(R.id.btnGo).setOnClickListener(BookingRGSClickListener(this))

        // The listener ignores which box changed, because checkDaysSelected re-reads all five
        // boxes.
        findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            checkDaysSelected()
        }

        findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            checkDaysSelected()
        }

        findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            checkDaysSelected()
        }

        findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            checkDaysSelected()
        }

        findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            checkDaysSelected()
        }
    }

    /**
     * Rebuilds orderBookings from the current selection. For route position 8 it takes routes
     * whose name contains "Shuttle"; otherwise it takes routes whose name contains
     * routeRGS[routeSelected - 1].name. A return option books matching inbound and outbound
     * routes; otherwise typeSelected picks one list. Each matching route adds one OrderBooking at
     * its first stop for childs[childSelected], with price 0.0 and the label date in yyyy-MM-dd
     * form.
     */
    internal fun createFieldMap() {
        // Cleared first so that repeated calls do not pile up bookings from earlier selections.
        orderBookings.clear()
        // Position 8 is School Shuttle. Its routes are picked by the word "Shuttle" in the route
        // name, not by the fare table name.
        if(routeSelected == 8){
            //Shuttle school
            if (optionSelectedItem.isReturn){
                //All routes
                routesInbound.forEach { route ->
                    if (route.name.contains("Shuttle")){
                        // The same three variants repeat in every branch below. Per term and per
                        // day passes "1" with dayWeekSelected. Per term without per day passes "1"
                        // with all five weekdays. Not per term passes "day" with all five
                        // weekdays.
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                // stops[0] and childs[childSelected] are indexed directly, so this
                                // needs at least one stop on the route and a loaded child list.
                                // The date label is parsed even for per-term options where it is
                                // hidden; it still holds today or the last picked day.
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
                // For the return option, the outbound side is also filtered by hourSelected. With
                // "17:05" chosen, only outbound shuttle routes whose name contains "17:05" are
                // added.
                routesOutbound.forEach { route ->
                    if (route.name.contains("Shuttle")){
                        if (route.name.contains(hourSelected)){
                            if (optionSelectedItem.isPerTerm){
                                if (optionSelectedItem.isPerDay){
                                    orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                        sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                                }else{
                                    orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                        sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                                }
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }
                    }
                }
            }else if (typeSelected == 0){
                //Inbound
                routesInbound.forEach { route ->
                    if (route.name.contains("Shuttle")){
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
            }else{
                //Outbound
                routesOutbound.forEach { route ->
                    if (route.name.contains("Shuttle")){
                        if (route.name.contains(hourSelected)){
                            if (optionSelectedItem.isPerTerm){
                                if (optionSelectedItem.isPerDay){
                                    orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                        sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                                }else{
                                    orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                        sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                                }
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }
                    }
                }
            }
        }else{
            //Other route
            if (optionSelectedItem.isReturn){
                //All routes
                routesInbound.forEach { route ->
                    if (route.name.contains(routeRGS[routeSelected - 1].name)){
                        // Example: routeSelected 5 reads routeRGS[4], named "Malvern", so each
                        // route whose name contains "Malvern" gets one booking. Spinner position
                        // 2, labelled "Droitwich Station Shuttle", is matched through the table
                        // name "Droitwich Station".
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
                // Unlike the shuttle branch, outbound routes here are not filtered by hour.
                routesOutbound.forEach { route ->
                    if (route.name.contains(routeRGS[routeSelected - 1].name)){
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
            }else if (typeSelected == 0){
                //Inbound
                routesInbound.forEach { route ->
                    if (route.name.contains(routeRGS[routeSelected - 1].name)){
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
            }else{
                //Outbound
                routesOutbound.forEach { route ->
                    if (route.name.contains(routeRGS[routeSelected - 1].name)){
                        if (optionSelectedItem.isPerTerm){
                            if (optionSelectedItem.isPerDay){
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1",dayWeekSelected,route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }else{
                                orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"1","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                    sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                            }
                        }else{
                            orderBookings.add(OrderBooking(route.stops[0].idStop,route.idRoute,childs[childSelected].idStudent,"day","monday,tuesday,wednesday,thursday,friday",route.name,route.stops[0].name,childs[childSelected].name,0.0,simpleDB.format(
                                sdf.parse(findViewById<TextView>(R.id.spnDate).text.toString())),"A","",""))
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the children asynchronously and fills the child spinner once they arrive.
     * buildApiClient is called through ?., so a null client skips the request and no callback
     * runs.
     */
    private fun getChildren() {
        buildApiClient(this)?.getChildrenHealthParent()?.enqueue(object :
            Callback<ArrayList<ChildHealth>> {
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {
                // A non-successful response is passed to onFailure with its message, so it also
                // shows the toast and closes the screen.
                if (response.isSuccessful) {
                    // The list is replaced before setupSpnChilds runs, so the spinner labels and
                    // the childSelected indices refer to the same list.
                    childs = response.body()!!
                    setupSpnChilds()
                } else onFailure(call, Throwable(response.message()))
            }

            // No order can be built without the children, so the screen closes.
            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
                showFailToast(this@BookingRGSActivity, getString(R.string.connect_error))
                finish()
            }
        })
    }

    /**
     * Shows one label per child in the same order as childs, so a spinner position is directly an
     * index into childs.
     */
    private fun setupSpnChilds(){
        val list = ArrayList<String?>()

        childs.forEach {
            list.add(it.name)
        }

        val spinnerArrayAd = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        spinnerArrayAd.setDropDownViewResource(R.layout.item_spinner)
        val spinner = findViewById<Spinner>(R.id.spnChilds)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                childSelected = pos
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnChilds).adapter = spinnerArrayAd
    }

    /**
     * Builds the fare table and the route spinner. Each of the eight routes gets six
     * OptionPriceRGS entries in the same order as the option spinner labels, so
     * optionPriceRGS[optionSelected - 1] is the fare for the chosen option.
     */
    private fun setupSpnRoutes() {
        //BROMSGROVE
        val pricesBromsgrove = arrayListOf<OptionPriceRGS>()
        // Example lookup: route position 1 with option 3 reads routeRGS[0].optionPriceRGS[2],
        // which is the 45.0 fare here.
        pricesBromsgrove.add(OptionPriceRGS(223.50,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesBromsgrove.add(OptionPriceRGS(112.50,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesBromsgrove.add(OptionPriceRGS(45.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesBromsgrove.add(OptionPriceRGS(22.50,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesBromsgrove.add(OptionPriceRGS(4.0,false,true,true)) //PER DAY | RETURN
        pricesBromsgrove.add(OptionPriceRGS(2.0,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Bromsgrove",pricesBromsgrove))


        //DROITWICH STATION
        val pricesDroitwich = arrayListOf<OptionPriceRGS>()
        pricesDroitwich.add(OptionPriceRGS(46.05,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesDroitwich.add(OptionPriceRGS(25.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesDroitwich.add(OptionPriceRGS(10.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesDroitwich.add(OptionPriceRGS(5.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesDroitwich.add(OptionPriceRGS(1.0,false,true,true)) //PER DAY | RETURN
        pricesDroitwich.add(OptionPriceRGS(0.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Droitwich Station",pricesDroitwich))

        //INKBERROW
        val pricesInkberrow = arrayListOf<OptionPriceRGS>()
        pricesInkberrow.add(OptionPriceRGS(290.10,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesInkberrow.add(OptionPriceRGS(145.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesInkberrow.add(OptionPriceRGS(59.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesInkberrow.add(OptionPriceRGS(29.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesInkberrow.add(OptionPriceRGS(5.0,false,true,true)) //PER DAY | RETURN
        pricesInkberrow.add(OptionPriceRGS(2.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Inkberrow",pricesInkberrow))

        //KIDDERMINSTER
        val pricesKidderminster = arrayListOf<OptionPriceRGS>()
        pricesKidderminster.add(OptionPriceRGS(268.80,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesKidderminster.add(OptionPriceRGS(135.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesKidderminster.add(OptionPriceRGS(54.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesKidderminster.add(OptionPriceRGS(27.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesKidderminster.add(OptionPriceRGS(5.0,false,true,true)) //PER DAY | RETURN
        pricesKidderminster.add(OptionPriceRGS(2.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Kidderminster",pricesKidderminster))

        //MALVERN
        val pricesMalvern = arrayListOf<OptionPriceRGS>()
        pricesMalvern.add(OptionPriceRGS(174.75,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesMalvern.add(OptionPriceRGS(87.5,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesMalvern.add(OptionPriceRGS(35.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesMalvern.add(OptionPriceRGS(17.50,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesMalvern.add(OptionPriceRGS(3.0,false,true,true)) //PER DAY | RETURN
        pricesMalvern.add(OptionPriceRGS(1.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Malvern",pricesMalvern))

        //OMBERSLEY
        val pricesOmbersley = arrayListOf<OptionPriceRGS>()
        pricesOmbersley.add(OptionPriceRGS(165.0,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesOmbersley.add(OptionPriceRGS(85.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesOmbersley.add(OptionPriceRGS(34.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesOmbersley.add(OptionPriceRGS(17.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesOmbersley.add(OptionPriceRGS(3.0,false,true,true)) //PER DAY | RETURN
        pricesOmbersley.add(OptionPriceRGS(1.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Ombersley",pricesOmbersley))

        //PERSHORE
        val pricesPershore = arrayListOf<OptionPriceRGS>()
        pricesPershore.add(OptionPriceRGS(201.0,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesPershore.add(OptionPriceRGS(105.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesPershore.add(OptionPriceRGS(42.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesPershore.add(OptionPriceRGS(21.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesPershore.add(OptionPriceRGS(3.50,false,true,true)) //PER DAY | RETURN
        pricesPershore.add(OptionPriceRGS(2.0,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("Pershore",pricesPershore))

        //SCHOOL SHUTTLE
        val pricesSchoolShuttle = arrayListOf<OptionPriceRGS>()
        pricesSchoolShuttle.add(OptionPriceRGS(150.0,true,false,true)) //PER TERM | 5 DAYS | RETURN
        pricesSchoolShuttle.add(OptionPriceRGS(80.00,true,false,false)) //PER TERM | 5 DAYS | SINGLE
        pricesSchoolShuttle.add(OptionPriceRGS(32.0,true,true,true)) //PER TERM | PER DAY | RETURN
        pricesSchoolShuttle.add(OptionPriceRGS(16.0,true,true,false)) //PER TERM | PER DAY | SINGLE
        pricesSchoolShuttle.add(OptionPriceRGS(3.0,false,true,true)) //PER DAY | RETURN
        pricesSchoolShuttle.add(OptionPriceRGS(1.50,false,true,false)) //PER DAY | SINGLE
        //Add
        routeRGS.add(RouteRGS("School Shuttle",pricesSchoolShuttle))

        // Labels are positional: index 0 is the placeholder and index i shows routeRGS[i - 1].
        // Adding or reordering a route means changing both lists and the literal 8 used for School
        // Shuttle in createFieldMap and showHideOptions.
        val list = ArrayList<String>()
        list.add("Select a route")
        list.add("Bromsgrove")
        // This label differs from the table name "Droitwich Station". createFieldMap matches
        // routes by the table name, while addOrder stores this label text.
        list.add("Droitwich Station Shuttle")
        list.add("Inkberrow")
        list.add("Kidderminster")
        list.add("Malvern")
        list.add("Ombersley")
        list.add("Pershore")
        list.add("School Shuttle")

        val spinnerArrayAd = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        spinnerArrayAd.setDropDownViewResource(R.layout.item_spinner)
        val spinner = findViewById<Spinner>(R.id.spnRoute)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Stores the position, recomputes the price and the visible inputs, then refreshes
            // optionSelectedItem. Going back to the placeholder leaves the previous price, label
            // and optionSelectedItem in place, because calculatePrice and the block below act only
            // when both positions are non-zero.
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                routeSelected = pos
                calculatePrice()
                showHideOptions()

                if (pos != 0 && optionSelected != 0){
                    optionSelectedItem = routeRGS[pos - 1].optionPriceRGS[optionSelected - 1]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnRoute).adapter = spinnerArrayAd
    }

    /**
     * Option spinner. Label i, from 1 to 6, matches the i-th OptionPriceRGS of every route and
     * case i in showHideOptions.
     */
    private fun setupSpnOptions() {
        val list = ArrayList<String>()
        list.add("Select an option")
        //Check the list of prices by route
        list.add("PER TERM | 5 DAYS | RETURN")
        list.add("PER TERM | 5 DAYS | SINGLE")
        list.add("PER TERM | PER DAY | RETURN")
        list.add("PER TERM | PER DAY | SINGLE")
        list.add("PER DAY | RETURN")
        list.add("PER DAY | SINGLE")

        val spinnerArrayAd = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, list)
        spinnerArrayAd.setDropDownViewResource(R.layout.item_spinner)
        val spinner = findViewById<Spinner>(R.id.spnOption)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // showHideOptions runs before calculatePrice here. Any total written by its
                // weekday reset is then overwritten by calculatePrice with the new fare once a
                // route is also chosen.
                optionSelected = pos
                showHideOptions()
                calculatePrice()

                if (routeSelected != 0 && pos != 0){
                    optionSelectedItem = routeRGS[routeSelected - 1].optionPriceRGS[pos - 1]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnOption).adapter = spinnerArrayAd
    }

    /**
     * Outbound hours offered for School Shuttle. The chosen text is matched against outbound route
     * names in createFieldMap.
     */
    private fun setupSpnHours() {
        val hours = arrayListOf<String>(
            "16:05",
            "16:30",
            "17:05"
        )

        val spinnerArrayAd = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, hours)
        spinnerArrayAd.setDropDownViewResource(R.layout.item_spinner)
        val spinner = findViewById<Spinner>(R.id.spnHour)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // The listener captures the same hours list the adapter shows, so pos indexes it
                // directly.
                hourSelected = hours[pos]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        findViewById<Spinner>(R.id.spnHour).adapter = spinnerArrayAd
    }

    /**
     * Looks up the fare for the current route and option, halves it when the logged-in user's
     * surname1 contains "employee" in any letter case, and writes both the total label and
     * priceOptionSelected. It does nothing while either spinner is on its placeholder.
     */
    private fun calculatePrice() {
        // A null logged-in user or surname1 makes the ?. chain null, and !! then throws
        // NullPointerException.
        if (routeSelected != 0 && optionSelected != 0){
            // Employees pay half of the price
            if (getUserLogged()?.surname1?.lowercase()?.contains("employee")!!){
                //true: divide by 2 the original price
                price = routeRGS[routeSelected - 1].optionPriceRGS[optionSelected - 1].price / 2
                // Example: Bromsgrove with option 1 is 223.50, halved to 111.75 and shown as
                // "Total: £111.75". %.2f formats to two decimals.
                findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f",price)
                priceOptionSelected = price
            }else{
                // Example: Malvern with option 5 gives 3.0, shown as "Total: £3.00".
                price = routeRGS[routeSelected - 1].optionPriceRGS[optionSelected - 1].price
                findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f",price)
                priceOptionSelected = price
            }
        }
    }

    /**
     * Sets which inputs are visible for the chosen option. addOrder later reads these visibilities
     * to decide which day, direction and hour to record, so the two methods must stay in step.
     * Every non-zero case resets the weekdays through setupCheckboxesDays, and option 0 leaves all
     * views as they are.
     */
    private fun showHideOptions() {
        when (optionSelected) {
            0 -> {
                // No option selected
            }
            // Return options 1, 3 and 5 hide the direction spinner because createFieldMap books
            // both directions for them. For School Shuttle they show the hour picker, whose value
            // filters the outbound shuttle routes.
            1 -> { //1: PER TERM | 5 DAYS | RETURN
                //Hide options
                findViewById<TextView>(R.id.lblType).visibility = View.GONE
                findViewById<Spinner>(R.id.spnType).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.GONE
                findViewById<TextView>(R.id.spnDate).visibility = View.GONE

                if(routeSelected == 8){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
            // Single options 2, 4 and 6 show the direction spinner. They show the hour only for
            // School Shuttle with typeSelected 1, because createFieldMap filters only outbound
            // shuttle routes by hour.
            2 -> { //2: PER TERM | 5 DAYS | SINGLE
                findViewById<TextView>(R.id.lblType).visibility = View.VISIBLE
                findViewById<Spinner>(R.id.spnType).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.GONE
                findViewById<TextView>(R.id.spnDate).visibility = View.GONE

                if(routeSelected == 8 && typeSelected == 1){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
            // Options 3 and 4 show the weekday checkboxes, so for them addOrder records
            // dayWeekSelected and the price scales with countDaysSelected.
            3 -> { //3: PER TERM | PER DAY | RETURN
                findViewById<TextView>(R.id.lblType).visibility = View.GONE
                findViewById<Spinner>(R.id.spnType).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.VISIBLE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.GONE
                findViewById<TextView>(R.id.spnDate).visibility = View.GONE

                if(routeSelected == 8){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
            4 -> { //4: PER TERM | PER DAY | SINGLE
                //Show options
                findViewById<TextView>(R.id.lblType).visibility = View.VISIBLE
                findViewById<Spinner>(R.id.spnType).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.VISIBLE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.GONE
                findViewById<TextView>(R.id.spnDate).visibility = View.GONE

                if(routeSelected == 8 && typeSelected == 1){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
            // Options 5 and 6 show the date label instead of the weekday checkboxes, so addOrder
            // records the picked date text.
            5 -> { //5: PER DAY | RETURN
                findViewById<TextView>(R.id.lblType).visibility = View.GONE
                findViewById<Spinner>(R.id.spnType).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.VISIBLE
                findViewById<TextView>(R.id.spnDate).visibility = View.VISIBLE

                if(routeSelected == 8){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
            6 -> { //6: PER DAY | SINGLE
                findViewById<TextView>(R.id.lblType).visibility = View.VISIBLE
                findViewById<Spinner>(R.id.spnType).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility = View.GONE
                setupCheckboxesDays()
                findViewById<TextView>(R.id.lblDayPicker).visibility = View.VISIBLE
                findViewById<TextView>(R.id.spnDate).visibility = View.VISIBLE

                if(routeSelected == 8 && typeSelected == 1){
                    //School shuttle: Show hours
                    findViewById<TextView>(R.id.lblHour).visibility = View.VISIBLE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.lblHour).visibility = View.GONE
                    findViewById<Spinner>(R.id.spnHour).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Adds one cart entry built from the given bookings and the visible inputs. The price is
     * priceOptionSelected times countDaysSelected; for example, option 3 at 45.0 with Tuesday and
     * Thursday ticked gives 90.0. When the checkboxes are hidden the count stays at 1.0 from
     * setupCheckboxesDays, so the fare is charged once.
     */
    internal fun addOrder(ordersBooking: ArrayList<OrderBooking>) {
        val newPrice = priceOptionSelected * countDaysSelected
        // The day text comes from the first visible source. The date label gives dd/MM/yyyy text,
        // the weekday checkboxes give dayWeekSelected, and otherwise all five weekdays are
        // recorded.
        val day: String = if (findViewById<TextView>(R.id.spnDate).visibility == View.VISIBLE){
            // Select day in calendar
            findViewById<TextView>(R.id.spnDate).text.toString()
        }else if (findViewById<ConstraintLayout>(R.id.clWeekdaysChangeRouteSbt).visibility == View.VISIBLE){
            // Selected by checkboxes
            dayWeekSelected
        }else{
            "monday,tuesday,wednesday,thursday,friday"
        }

        // Direction and hour are recorded from their spinners only when those spinners are
        // visible; otherwise they are empty strings.
        val type: String = if (findViewById<Spinner>(R.id.spnType).visibility == View.VISIBLE){
            findViewById<Spinner>(R.id.spnType).selectedItem.toString()
        }else{
            ""
        }

        val hour: String = if (findViewById<Spinner>(R.id.spnHour).visibility == View.VISIBLE){
            findViewById<Spinner>(R.id.spnHour).selectedItem.toString()
        }else{
            ""
        }

        // Copies the bookings into a new list, so clearing or refilling the list passed in, as
        // createFieldMap does with orderBookings, leaves this cart entry's list unchanged.
        val newList = ArrayList<OrderBooking>()

        ordersBooking.forEach {
            newList.add(it)
        }

        // Stores the route and option spinner labels as shown, not their positions.
        finalOrdersBooking.add(OrderBookingExtend(newList,findViewById<Spinner>(R.id.spnRoute).selectedItem.toString(),findViewById<Spinner>(R.id.spnOption).selectedItem.toString(),newPrice,type,day,hour))

        // The list cannot be empty right after the add, so this always makes the cart icon and
        // counter visible.
        if (finalOrdersBooking.isEmpty()){
            findViewById<ImageView>(R.id.imgCart).visibility = View.GONE
            findViewById<TextView>(R.id.lblNumberOrders).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.imgCart).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblNumberOrders).visibility = View.VISIBLE
        }

        // The counter shows the number of cart entries, not the number of bookings inside them.
        findViewById<TextView>(R.id.lblNumberOrders).text = finalOrdersBooking.size.toString()
    }

    /**
     * Opens a full-screen cart dialog. It sums the entry prices, subtracts the user's credit when
     * that is positive, lists the entries through BookingRGSCartAdapter and starts PaymentActivity
     * from the pay button. Totals are recomputed from finalOrdersBooking on every opening.
     */
    private fun showDialogCart() {
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_cart_rgs)

        totalWithCredit = 0.0

        newCredit = 0.0
        totalDialog = 0.0

        // Example: entries of 90.0 and 3.0 give totalDialog 93.0.
        finalOrdersBooking.forEach {
            totalDialog += it.price
        }
        dialogConfirm.findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f",totalDialog)

        getUserLogged()?.let {
            val credit = it.credit

            // With credit of zero or less, lblCredit keeps whatever visibility the layout gives
            // it. The pay button later reads that visibility to choose the price.
            if (credit > 0.0){
                // If it has credit
                if ((totalDialog - credit) < 0){
                    // Amount due after credit, floored at zero. A total of 93.0 with 20.0 credit
                    // gives 73.0; a total of 15.0 with 20.0 credit gives 0.0.
                    totalWithCredit = 0.0
                }else{
                    totalWithCredit = (totalDialog - credit)
                }

                // Credit left over. 20.0 credit against a 15.0 total leaves 5.0; against 93.0 it
                // leaves 0.0.
                if (totalDialog >= credit){
                    newCredit = 0.0
                }else{
                    newCredit = (credit - totalDialog)
                }

                dialogConfirm.findViewById<TextView>(R.id.lblCredit).text = String.format("-£%.2f credit = £%.2f", credit, totalWithCredit)
                dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility = View.VISIBLE
            }
        }

        dialogConfirm.findViewById<RecyclerView>(R.id.recyOrdersRGS).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false)
        // The adapter receives the dialog and the same finalOrdersBooking list, not a copy.
        dialogConfirm.findViewById<RecyclerView>(R.id.recyOrdersRGS).adapter = BookingRGSCartAdapter(this,dialogConfirm,finalOrdersBooking,R.layout.item_cart_rgs,ViewHolderCart::class.java)

        dialogConfirm.findViewById<ImageView>(R.id.imgCloseCart).setOnClickListener(BookingRGSDismissListener(dialogConfirm))

        dialogConfirm.findViewById<Button>(R.id.btnGoPayment).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Flattens the bookings of every cart entry into one list for the intent. An empty
                // result shows an error toast instead of opening payment.
                val ordersBooking = arrayListOf<OrderBooking>()
                finalOrdersBooking.forEach {
                    it.orders.forEach {
                        ordersBooking.add(it)
                    }
                }

                if (ordersBooking.isNotEmpty()){
                    val intent = Intent(this@BookingRGSActivity, PaymentActivity::class.java)
                    // Fixed extras passed to PaymentActivity as they stand.
                    intent.putExtra("currency","gbp")
                    intent.putExtra("currencySymbol","£")
                    intent.putExtra("code", "free")
                    intent.putExtra("idBuy",1)
                    // The list goes through the Serializable overload of putExtra, so its
                    // OrderBooking elements must be serializable when the intent is delivered.
                    intent.putExtra("orderBookings",ordersBooking)

                    // The credit label's visibility decides what is sent. When it is hidden, the
                    // full totalDialog goes with newCredit -1.0; otherwise the credit-adjusted
                    // values computed above are sent.
                    if (dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility == View.GONE){
                        intent.putExtra("price",totalDialog)
                        intent.putExtra("newCredit",-1.0)
                    }else{
                        intent.putExtra("price",totalWithCredit)
                        intent.putExtra("newCredit",newCredit)
                    }

                    startActivity(intent)
                }else{
                    showFailToast(this@BookingRGSActivity, "Error with orders. Close and reopen this view")
                }
            }
        })

        dialogConfirm.show()

        // Size and background are set on the dialog's window after show(), so the dialog fills the
        // screen with a transparent window background behind its layout.
        dialogConfirm.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogConfirm.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Re-reads all five weekday boxes. It counts the ticked ones into countDaysSelected, joins
     * their names into dayWeekSelected and shows priceOptionSelected times the count. Example:
     * Monday and Wednesday ticked with a 45.0 fare gives "monday,wednesday", 2.0 and "Total:
     * £90.00". With no box ticked, the count is 0.0, the string is empty and the total shows
     * £0.00.
     */
    fun checkDaysSelected() {
        countDaysSelected = 0.0
        var days = ""

        if (findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked){
            countDaysSelected += 1
            // A comma is added only before names after the first, so the string never starts with
            // a comma.
            days =  days + if(days.isEmpty()) "monday" else ",monday"
            // Monday
        }

        if (findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked){
            countDaysSelected += 1
            days = days + if(days.isEmpty()) "tuesday" else ",tuesday"
            // Tuesday
        }

        if (findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked){
            countDaysSelected += 1
            days = days + if(days.isEmpty()) "wednesday" else ",wednesday"
            // wednesday
        }

        if (findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked){
            countDaysSelected += 1
            days = days + if(days.isEmpty()) "thursday" else ",thursday"
            // Thursday
        }

        if (findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked){
            countDaysSelected += 1
            days = days + if(days.isEmpty()) "friday" else ",friday"
            // Friday
        }

        dayWeekSelected = days

        findViewById<TextView>(R.id.lblTotal).text = String.format("Total: £%.2f",(priceOptionSelected * countDaysSelected))
    }

    /**
     * Holds the six views of one cart row and is passed by class to BookingRGSCartAdapter. Each
     * lookup is asserted with !!, so creating a holder from a layout that lacks any of these ids
     * throws NullPointerException.
     */
    class ViewHolderCart(val view: View):RecyclerView.ViewHolder(view){
        //lblTotalSingleOrder,lblStudentSingleOrder, lblRouteSingleOrder, lblOptionSingleOrder, imgTrash, lblExtraInfo
        val lblTotalSingleOrder = view.findViewById<TextView>(R.id.lblTotalSingleOrder)!!
        val lblStudentSingleOrder = view.findViewById<TextView>(R.id.lblStudentSingleOrder)!!
        val lblRouteSingleOrder = view.findViewById<TextView>(R.id.lblRouteSingleOrder)!!
        val lblOptionSingleOrder = view.findViewById<TextView>(R.id.lblOptionSingleOrder)!!
        val lblExtraInfo = view.findViewById<TextView>(R.id.lblExtraInfo)!!
        val imgTrash = view.findViewById<ImageView>(R.id.imgTrash)!!
    }

}
