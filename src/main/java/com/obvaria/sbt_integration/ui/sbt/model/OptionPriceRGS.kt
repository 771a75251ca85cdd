/*
 * One price of a route option, with flags for per term, per day and return.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class OptionPriceRGS(val price: Double, val isPerTerm: Boolean, val isPerDay: Boolean, val isReturn: Boolean)
