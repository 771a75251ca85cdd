/*
 * The booking post's answer: the days not booked for each student, or null.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.StudentDays

data class ResponseBooking(val daysCalendar: ArrayList<StudentDays>?)
