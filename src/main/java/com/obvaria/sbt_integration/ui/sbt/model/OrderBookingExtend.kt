package com.obvaria.sbt_integration.ui.sbt.model

import com.obvaria.sbt_integration.model.OrderBooking

/** One cart entry of the RGS screen: the orders it books, as chosen on the screen. */
data class OrderBookingExtend(
    val orders: ArrayList<OrderBooking>,
    val route: String,
    val option: String,
    val price: Double,
    val typeRoute: String,
    val days: String,
    val shuttlePM: String
)
