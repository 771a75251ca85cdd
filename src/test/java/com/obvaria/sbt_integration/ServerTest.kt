package com.obvaria.sbt_integration

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.obvaria.sbt_integration.model.User
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sbtserver.SbtServer
import java.time.LocalDate

/** Runs each test against a new stand-in server, behind sign-in with a parent signed in. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: SbtServer

    @Before
    fun startServer() {
        val seed = SbtServer.readSeed()
        // The term ends ahead of whatever day the tests run on; a test adds its own closed days.
        seed.termEnd = LocalDate.now().plusWeeks(3).toString()
        seed.closedDays.clear()
        server = SbtServer(seed, 0).start()
        BuildConfig.BASE_URL = "http://127.0.0.1:${server.port}/"
        BuildConfig.idSchool = -1
        BuildConfig.isPaymentMethods = false
        userLogged = User(1, 0.0, "Smith")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds, as the server answers on other threads. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out; last toast: " + ShadowToast.getTextOfLatestToast() }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitUntil { toast() == text }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    fun Activity.select(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position, false)
        idle()
    }

    fun Activity.items(id: Int): List<String> = findViewById<Spinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
}
