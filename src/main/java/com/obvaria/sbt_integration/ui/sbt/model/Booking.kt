/*
 * The price call's answer: a currency code and a symbol, both of which may be null.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class Booking(val currency: String?, val currencySymbol: String?)
