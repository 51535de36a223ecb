/*
 * Stand-in for the school's portal server, which can't be had here: serves signup,
 * pcOtpVerification and forceUpdation under /ssdiary/parentApp/ on 127.0.0.1 for school 0648,
 * with the JSON the app reads. It prints the OTP SMS it would send instead of sending it.
 */
package portal

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

/**
 * Each request under the context is routed by the last segment of its path to handle, which runs
 * synchronized over the shared otps and verified state, and the reply goes back as JSON with
 * status 200. A listed number gets a fresh four-digit OTP from signup, which pcOtpVerification
 * must then match. Once a number is verified, signup answers code 2 with no new OTP. forceUpdation
 * answers "true" only when the sent versionName sorts below minimumVersion.
 */
class PortalServer(private val parents: Map<String, String>, private val minimumVersion: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val otps = HashMap<String, String>()
    private val verified = HashSet<String>()

    /** The root URL the app is pointed at (Constants.ROOT_URL's "portal.url" property). */
    val url get() = "http://127.0.0.1:${server.address.port}/ssdiary/parentApp/"

    init {
        server.createContext("/ssdiary/parentApp/") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(call: String, query: Map<String, String>): Map<String, Any?> {
        val mobile = query["mobileNo"].orEmpty()
        val parentId = parents[mobile]
        return when (call) {
            "signup" -> when {
                query["schoolCode"] != SCHOOL || parentId == null ->
                    mapOf("code" to 1, "message" to "This number is not registered with the school")
                mobile in verified -> mapOf("code" to 2, "message" to "Welcome back", "parentId" to parentId)
                else -> {
                    val otp = String.format("%04d", random.nextInt(10000))
                    otps[mobile] = otp
                    println("SMS to $mobile:\n<#> Your OTP is:$otp\n")
                    mapOf("code" to 0, "message" to "OTP sent", "parentId" to parentId)
                }
            }
            "pcOtpVerification" ->
                if (query["schoolCode"] == SCHOOL && query["otp"] != null && otps[mobile] == query["otp"]) {
                    verified.add(mobile)
                    mapOf("success" to "true", "message" to "Verified")
                } else {
                    mapOf("success" to "false", "message" to "Invalid OTP")
                }
            "forceUpdation" -> mapOf("success" to (compareVersions(query["versionName"].orEmpty(), minimumVersion) < 0).toString())
            else -> mapOf("success" to "false", "message" to "Unknown call")
        }
    }

    private fun answer(exchange: HttpExchange) {
        val call = exchange.requestURI.path.substringAfterLast('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = Gson().toJson(handle(call, query)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val SCHOOL = "0648"

        /** Reads "mobile number,parentId" lines; blank lines and lines starting with # are skipped. */
        fun loadParents(file: File) = file.readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .associate { it.substringBefore(',').trim() to it.substringAfter(',').trim() }

        /** Compares dotted version names number by number: "1.9" < "1.10". */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /** Runs the stand-in alone: -Dportal.port (8080), -Dportal.minimumVersion (1.0), -Dportal.parents. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PortalServer(
                loadParents(File(System.getProperty("portal.parents", "stubs/portal/parents.csv"))),
                System.getProperty("portal.minimumVersion", "1.0"),
                System.getProperty("portal.port", "8080").toInt()).start()
            println("Portal stand-in at ${server.url}")
        }
    }
}
