/*
 * One stop of a route: its name, id, coordinates, postcode and time.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class Stop(
    val name: String,
    val idStop: Int,
    val latitude: Double,
    val longitude: Double,
    val postcode: String,
    val time: String
)
