package com.obvaria.sbt_integration.ui.sbt.model

/** type is the direction, "1" inbound and "2" outbound. */
data class Route(
    val name: String,
    val type: String,
    val idRoute: Int,
    val description: String,
    val stops: ArrayList<Stop>,
    val isShuttle: Boolean
)
