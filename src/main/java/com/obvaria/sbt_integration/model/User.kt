package com.obvaria.sbt_integration.model

/** The signed-in user: permission is a UserTypes type. */
data class User(val permission: Int, val credit: Double, val surname1: String?)
