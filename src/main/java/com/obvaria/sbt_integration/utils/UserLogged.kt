package com.obvaria.sbt_integration.utils

import com.obvaria.sbt_integration.model.User

/** The signed-in user. Sign-in is not part of this code: it sets this before a booking screen opens. */
@JvmField
var userLogged: User? = null

fun getUserLogged(): User? = userLogged

enum class UserTypes(val type: Int) {
    STUDENT(3)
}
