/*
 * Declares the Retrofit calls to the school transport server and builds a client for them. Each
 * method returns a Call that the screens enqueue. Gson turns the JSON answers into the model
 * classes. The callback executor posts every callback onto the main looper, so the handlers can
 * change views directly.
 */
package com.obvaria.sbt_integration.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The school transport server's calls. Booking forms carry fields bookings[i][...]. */
interface ApiService {
    @GET("routes")
    fun getRoutes(): Call<RouteChange>

    @GET("children")
    fun getChildrenHealthParent(): Call<ArrayList<ChildHealth>>

    /**
     * type is the direction number; the route dialog passes activity.routeSelected here.
     */
    @GET("routes/near")
    fun getRoutesNear(@Query("postcode") postcode: String, @Query("type") type: Int): Call<ArrayList<RouteBooking>>

    /**
     * Both ids go in the query string, and the answer is a list of strings.
     */
    @GET("assign")
    fun getActualAssign(@Query("idRoute") idRoute: Int, @Query("idStudent") idStudent: Int): Call<ArrayList<String>>

    /**
     * A FieldMap lets one form post carry any number of indexed booking fields.
     */
    @FormUrlEncoded
    @POST("bookings/capacity")
    fun postCheckCapacityPayment(@FieldMap fields: Map<String, String>): Call<ArrayList<Int>>

    /**
     * Three single form fields describe one stop, and the answer is read into Booking, which holds
     * only a currency and a symbol.
     */
    @FormUrlEncoded
    @POST("bookings/price")
    fun postCalculatePriceBookingParent(
        @Field("idStop") idStop: Int,
        @Field("period") typeDate: String,
        @Field("days") weekDays: String
    ): Call<Booking>

    /**
     * Gson reads the answer into ResponseBooking, whose daysCalendar can be null.
     */
    @FormUrlEncoded
    @POST("bookings")
    fun postInsertBookingParent(@FieldMap fields: Map<String, String>): Call<ResponseBooking>
}

/** The API on BuildConfig.BASE_URL; callbacks run on the main thread, as on a device. */
fun buildApiClient(context: Context): ApiService? {
    // A new client is built on every call, so a changed BuildConfig.BASE_URL, as the tests set it,
    // takes effect on the next request.
    val mainThread = Handler(Looper.getMainLooper())
    return Retrofit.Builder()
        .baseUrl(BuildConfig.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { mainThread.post(it) }
        .build()
        .create(ApiService::class.java)
}
