/*
 * The routes call's answer, with the routes split into inbound and outbound lists.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class RouteChange(val inbound: ArrayList<Route>, val outbound: ArrayList<Route>)
