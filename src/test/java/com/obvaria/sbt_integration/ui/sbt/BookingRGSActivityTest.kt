package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class BookingRGSActivityTest : ServerTest() {

    private fun open() = Robolectric.buildActivity(BookingRGSActivity::class.java).setup().get()
        .also { a -> waitUntil { a.items(R.id.spnChilds).isNotEmpty() } }

    @Test
    fun opensWithTheParentsChildren() {
        val a = open()
        assertEquals(listOf("Alice Smith", "Ben Smith", "Chloe Smith"), a.items(R.id.spnChilds))
        assertEquals(9, a.items(R.id.spnRoute).size)
        assertEquals(listOf("16:05", "16:30", "17:05"), a.items(R.id.spnHour))
    }
}
