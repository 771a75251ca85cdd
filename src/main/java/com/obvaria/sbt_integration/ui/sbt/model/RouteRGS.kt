/*
 * A named route together with its list of option prices.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class RouteRGS(val name: String, val optionPriceRGS: ArrayList<OptionPriceRGS>)
