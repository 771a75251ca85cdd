package com.obvaria.sbt_integration

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.obvaria.sbt_integration.model.User
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts one screen under Robolectric against a running server and prints what it shows. Sign-in is not part of
 * this code: the run starts behind it, signed in as a parent. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {

    @Test
    fun start() {
        userLogged = User(1, System.getProperty("sbt.credit", "0").toDouble(), System.getProperty("sbt.surname", "Smith"))
        val screen = System.getProperty("sbt.screen", "BookingRGSActivity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.obvaria.sbt_integration.ui.sbt.$screen") as Class<Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        // The server answers on other threads; its callbacks run on the main looper.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("== $screen against ${BuildConfig.BASE_URL}")
        show(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        if (activity.isFinishing) println("(the screen closes)")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val text = when (view) {
            is Spinner -> view.adapter?.let { a -> (0 until a.count).joinToString(" | ") { a.getItem(it).toString() } }
            is TextView -> view.text.ifEmpty { view.hint }
            else -> null
        }
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "text"
        if (!text.isNullOrEmpty()) println("$name: $text")
        if (view is ViewGroup && view !is AdapterView<*>) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
