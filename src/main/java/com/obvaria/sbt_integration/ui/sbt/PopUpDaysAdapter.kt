package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * One row for each day of a student that the booking could not take.
 */
class PopUpDaysAdapter(
    activity: BookingServiceActivity,
    private val studentDays: StudentDays,
    collection: MutableCollection<*>?,
    layout: Int,
    holderClass: Class<*>?
) : RecyclerAdapter<BookingServiceActivity.ViewHolderImplDays>(collection, layout, holderClass) {

    override fun onBindViewHolder(holder: BookingServiceActivity.ViewHolderImplDays, position: Int) {
        holder.lblDate.text = studentDays.days[position]
    }
}
