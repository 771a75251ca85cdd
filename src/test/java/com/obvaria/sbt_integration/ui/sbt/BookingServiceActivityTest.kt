package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class BookingServiceActivityTest : ServerTest() {

    private fun open() = Robolectric.buildActivity(BookingServiceActivity::class.java).setup().get()
        .also { a -> waitUntil { a.items(R.id.spnSelectChildChangeRouteSbt).isNotEmpty() } }

    @Test
    fun opensWithAllAndTheChildren() {
        val a = open()
        assertEquals(listOf("All", "Alice Smith", "Ben Smith", "Chloe Smith"), a.items(R.id.spnSelectChildChangeRouteSbt))
        assertEquals(listOf("inbound", "outbound"), a.items(R.id.spnNewRouteChangeRouteSbt))
    }
}
