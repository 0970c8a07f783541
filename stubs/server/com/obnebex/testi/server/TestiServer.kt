// Stand-in for the app's own server (it can't be had here): a small working replacement on OkHttp's
// MockWebServer with in-memory state seeded from stubs/server/seed.json. It also answers the
// connectivity check that ReactiveNetwork sends, reached through the JVM's HTTP proxy setting.
package com.obnebex.testi.server

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

object TestiServer {
    private val server = MockWebServer()
    private var started = false

    val users = mutableMapOf<String, JSONObject>()
    val dates = mutableMapOf<String, MutableList<String>>()
    val loggedOutDevices = mutableSetOf<String>()

    /** Starts once per JVM, points the app's setting testi.api.url and the HTTP proxy at it, and reloads the seed. */
    @Synchronized
    fun start() {
        if (!started) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(this@TestiServer) { answer(request) }
            }
            server.start()
            started = true
            System.setProperty("testi.api.url", server.url("/").toString())
            System.setProperty("http.proxyHost", server.hostName)
            System.setProperty("http.proxyPort", server.port.toString())
        }
        reset()
    }

    @Synchronized
    fun reset() {
        val seed = JSONObject(TestiServer::class.java.getResource("/seed.json")!!.readText())
        users.clear()
        dates.clear()
        loggedOutDevices.clear()
        val seededUsers = seed.getJSONArray("users")
        for (i in 0 until seededUsers.length()) seededUsers.getJSONObject(i).let { users[it.getString("_id")] = it }
        seed.getJSONObject("dates").let { map -> map.keys().forEach { dates[it] = strings(map.getJSONArray(it)) } }
    }

    private fun strings(array: JSONArray) = MutableList(array.length()) { array.getString(it) }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.requestLine.contains("generate_204")) return MockResponse().setResponseCode(204)
        val parts = request.requestUrl!!.pathSegments
        if (parts.firstOrNull() != "user") return error(404, "Not found")
        if (parts.getOrNull(1) == "register_android") return register(parts[2], parts[3], form(request))
        val user = users[parts[1]] ?: return error(404, "User not found")
        return when (parts.getOrNull(2)) {
            null, "refresh" -> userResponse(user)
            "token_android" -> userResponse(user.put("token", parts[3]))
            "delete" -> { users.remove(parts[1]); ok() }
            "premium" -> { user.put("premium", true); ok() }
            "logout" -> { loggedOutDevices.add(form(request)["deviceId"].orEmpty()); ok() }
            "notifications" -> JSONObject(request.body.readUtf8()).let {
                userResponse(user.put("notifyByPush", it.getBoolean("push")).put("notifyByMail", it.getBoolean("mail"))
                    .put("notifyBySMS", it.optBoolean("sms")))
            }
            "setUserLocations" -> userResponse(user.put("nearByLocations", JSONObject(request.body.readUtf8()).getJSONArray("locations")))
            "reportAvailableTests" -> {
                val reports = JSONObject(request.body.readUtf8()).getJSONArray("reports")
                for (i in 0 until reports.length()) reports.getJSONObject(i).let { report ->
                    val known = dates.getOrPut(report.getString("location")) { mutableListOf() }
                    if (report.getString("date") !in known) known.add(report.getString("date"))
                }
                ok()
            }
            "locations" -> json(JSONObject().put("message", "").put("success", true).put("status", 200).put("response", JSONArray(
                (listOf(user.getString("location")) + strings(user.getJSONArray("nearByLocations"))).map { location(it) })))
            else -> error(404, "Not found")
        }
    }

    /** Finds the user by licence and reference; an on-device payload may create it or give its centre and dates. */
    private fun register(licence: String, reference: String, form: Map<String, String>): MockResponse {
        val payload = form["payload"]?.takeIf { it.startsWith("{") }?.let { JSONObject(it) } ?: JSONObject()
        val found = payload.optJSONObject("user")
        var user = users.values.firstOrNull { it.getString("licenceNumber") == licence && it.getString("theoryNumber") == reference }
        if (user == null && found == null) return error(404, "We could not find a booking with these details.")
        if (user == null) {
            user = JSONObject(users.values.first().toString()).put("_id", "u" + (users.size + 1) + licence.take(4))
                .put("licenceNumber", licence).put("theoryNumber", reference).put("premium", false).put("nearByLocations", JSONArray())
            users[user.getString("_id")] = user
        }
        found?.let { details -> details.keys().forEach { if (it in setOf("location", "testDateAndTime")) user.put(it, details.get(it)) } }
        payload.optJSONObject("locations_to_dates_mapping")?.let { map -> map.keys().forEach { dates[it] = strings(map.getJSONArray(it)) } }
        user.put("token", form["token"].orEmpty())
        return userResponse(user)
    }

    private fun location(name: String) = JSONObject().put("_id", "loc-" + name.hashCode()).put("name", name)
        .put("dates", JSONArray(dates[name].orEmpty())).put("datesUT", JSONArray()).put("postCode", "")
        .put("_created", "").put("_updated", "")

    private fun form(request: RecordedRequest) = request.body.readUtf8().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun userResponse(user: JSONObject) =
        json(JSONObject().put("message", "").put("success", true).put("status", 200).put("response", user))

    private fun ok() = json(JSONObject().put("message", "").put("success", true).put("status", 200))

    private fun error(code: Int, message: String) =
        json(JSONObject().put("message", message).put("success", false).put("status", code)).setResponseCode(code)

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
