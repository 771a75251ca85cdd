// Stand-in for the school transport server, which can't be had here: it serves the app's API calls
// (com.obvaria.sbt_integration.utils.ApiService) from the seed data in stubs/server/seed.json, on 127.0.0.1.
package sbtserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

class Stop(val name: String, val idStop: Int, val latitude: Double, val longitude: Double, val postcode: String, val time: String)

class Route(
    val name: String, val type: String, val idRoute: Int, val description: String, val stops: List<Stop>,
    val isShuttle: Boolean, val seats: Int, val currency: String, val currencySymbol: String
)

class Child(val idStudent: Int, val name: String)

class Booking(val idStudent: Int, val idRoute: Int, val idStop: Int, val days: String, val period: String, val date: String)

/** termEnd is where a booking with no dateEnd ends; closedDays are the days the school calendar marks closed. */
class Seed(
    val children: List<Child>, val routes: List<Route>, val bookings: MutableList<Booking>,
    var termEnd: String, val closedDays: MutableList<String>
)

class SbtServer(val seed: Seed, port: Int) {
    private val gson = Gson()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port

    init {
        route("/children") { _ -> 200 to seed.children }
        route("/routes") { _ ->
            200 to mapOf("inbound" to seed.routes.filter { it.type == "1" }, "outbound" to seed.routes.filter { it.type == "2" })
        }
        route("/routes/near") { p -> 200 to routesNear(p["postcode"].orEmpty(), p["type"]) }
        route("/assign") { p -> 200 to assignedDays(p.getValue("idRoute").toInt(), p.getValue("idStudent").toInt()) }
        route("/bookings/price") { p ->
            val route = seed.routes.find { r -> r.stops.any { it.idStop == p["idStop"]?.toInt() } }
            if (route == null) 404 to mapOf("error" to "Unknown stop")
            else 200 to mapOf("currency" to route.currency, "currencySymbol" to route.currencySymbol)
        }
        route("/bookings/capacity") { p -> 200 to routesWithoutSeats(bookingsOf(p)) }
        route("/bookings") { p -> insert(p) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun route(path: String, answer: (Map<String, String>) -> Pair<Int, Any>) {
        http.createContext(path) { exchange ->
            val (code, body) = try {
                synchronized(this) { answer(params(exchange)) }
            } catch (e: RuntimeException) {
                400 to mapOf("error" to e.toString())
            }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun params(exchange: HttpExchange): Map<String, String> {
        val query = exchange.requestURI.rawQuery.orEmpty()
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return "$query&$form".split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    /**
     * The stops of the routes of the type (all with none) in the postcode's area (its leading letters), nearest
     * first to the asked district's stops.
     */
    private fun routesNear(postcode: String, type: String?): List<Map<String, Any>> {
        val asked = postcode.uppercase().replace(" ", "")
        val area = asked.takeWhile { it.isLetter() }
        val district = postcode.uppercase().trim().substringBefore(" ")
        val near = seed.routes.filter { type == null || it.type == type }.flatMap { r -> r.stops.map { r to it } }
            .filter { (_, s) -> area.isNotEmpty() && s.postcode.uppercase().takeWhile { it.isLetter() } == area }
        val origin = near.filter { it.second.postcode.uppercase().substringBefore(" ") == district }.ifEmpty { near }
        val lat = origin.map { it.second.latitude }.average()
        val lng = origin.map { it.second.longitude }.average()
        return near.sortedBy { (_, s) -> (s.latitude - lat) * (s.latitude - lat) + (s.longitude - lng) * (s.longitude - lng) }
            .map { (r, s) ->
                mapOf("idStop" to s.idStop, "idRoute" to r.idRoute, "route" to r.name, "stop" to s.name,
                    "latitude" to s.latitude, "longitude" to s.longitude, "time" to s.time)
            }
    }

    private fun assignedDays(idRoute: Int, idStudent: Int): List<String> {
        val days = seed.bookings.filter { it.idRoute == idRoute && it.idStudent == idStudent }
            .flatMap { it.days.split(",") }.toSet()
        return WEEKDAYS.filter { it in days }
    }

    private fun bookingsOf(p: Map<String, String>): List<Pair<Booking, Map<String, String>>> =
        generateSequence(0) { it + 1 }.takeWhile { p.containsKey("bookings[$it][idStudent]") }.map { i ->
            val f = p.filterKeys { it.startsWith("bookings[$i][") }.mapKeys { it.key.substringAfterLast("[").dropLast(1) }
            Booking(f.getValue("idStudent").toInt(), f.getValue("idRoute").toInt(), f.getValue("idStop").toInt(),
                f.getValue("days"), f.getValue("period"), f.getValue("date")) to f
        }.toList()

    /** The routes of the posted bookings that have no seat left once the stored and earlier posted ones are counted. */
    private fun routesWithoutSeats(posted: List<Pair<Booking, Map<String, String>>>): List<Int> {
        val taken = seed.bookings.groupingBy { it.idRoute }.eachCount().toMutableMap()
        val full = linkedSetOf<Int>()
        for ((booking, _) in posted) {
            val seats = seed.routes.find { it.idRoute == booking.idRoute }?.seats ?: 0
            val used = taken.getOrDefault(booking.idRoute, 0)
            if (used >= seats) full.add(booking.idRoute) else taken[booking.idRoute] = used + 1
        }
        return full.toList()
    }

    /** Stores the bookings, or none with 402 when a route lacks seats; answers the days it could not book. */
    private fun insert(p: Map<String, String>): Pair<Int, Any> {
        val posted = bookingsOf(p)
        if (posted.isEmpty()) return 400 to mapOf("error" to "No bookings")
        if (routesWithoutSeats(posted).isNotEmpty()) return 402 to mapOf("error" to "Bus capacity is full")
        val closed = mutableMapOf<Int, MutableSet<String>>()
        for ((booking, fields) in posted) {
            seed.bookings.add(booking)
            val start = LocalDate.parse(fields["dateStart"] ?: booking.date)
            val end = fields["dateEnd"]?.takeIf { it != "0000-00-00" } ?: seed.termEnd
            val days = booking.days.split(",")
            val missed = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(LocalDate.parse(end)) }
                .filter { WEEKDAYS[it.dayOfWeek.ordinal] in days && it.toString() in seed.closedDays }
            closed.getOrPut(booking.idStudent) { sortedSetOf() }.addAll(missed.map { it.toString() })
        }
        val daysCalendar = closed.filterValues { it.isNotEmpty() }.map { (id, days) ->
            mapOf("idStudent" to id, "name" to (seed.children.find { it.idStudent == id }?.name ?: ""), "days" to days)
        }
        return 200 to mapOf("daysCalendar" to daysCalendar)
    }

    companion object {
        val WEEKDAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

        const val SEED = "stubs/server/seed.json"

        fun readSeed(path: String = SEED): Seed = Gson().fromJson(File(path).readText(), Seed::class.java)
    }
}

/** Starts the server: arguments [port, default 8080] [seed file, default stubs/server/seed.json]. */
fun main(args: Array<String>) {
    val server = SbtServer(SbtServer.readSeed(args.getOrElse(1) { SbtServer.SEED }), args.getOrElse(0) { "8080" }.toInt())
    server.start()
    println("School transport stand-in server on http://127.0.0.1:${server.port}/")
}
