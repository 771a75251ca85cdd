/*
 * One booked order: stop, route and student ids, period, weekdays, display names, date, postcode,
 * and a price and currency that can be changed. It is Serializable, so whole lists can travel in
 * intent extras.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class OrderBooking(
    val idStop: Int,
    val idRoute: Int,
    val idStudent: Int,
    val typeDate: String,
    val weekDays: String,
    val route: String,
    val stop: String,
    val child: String,
    var price: Double,
    val date: String,
    val postcode: String,
    var currency: String,
    var currencySymbol: String
) : Serializable
