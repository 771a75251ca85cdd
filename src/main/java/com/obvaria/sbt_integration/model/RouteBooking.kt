/*
 * One route stop near a postcode, as the routes/near call returns it.
 */
package com.obvaria.sbt_integration.model

data class RouteBooking(
    val idStop: Int,
    val idRoute: Int,
    val route: String,
    val stop: String,
    val latitude: Double,
    val longitude: Double,
    val time: String
)
