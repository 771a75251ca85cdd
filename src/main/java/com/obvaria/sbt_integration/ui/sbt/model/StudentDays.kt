package com.obvaria.sbt_integration.ui.sbt.model

/** The days of a booking request that could not be booked for one student. */
data class StudentDays(val idStudent: Int, val name: String, val days: ArrayList<String>)
