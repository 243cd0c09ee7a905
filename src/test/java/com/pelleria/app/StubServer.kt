package com.pelleria.app

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts stubs/server.py on a free port of 127.0.0.1 and points the app's API base at it
 * (the system property ApiClient reads), and its web address too (PoSheet's proof photos).
 * Start it before the application is created.
 */
class StubServer(vararg args: String) : AutoCloseable {
    private val proc: Process = ProcessBuilder(listOf("python3", File("stubs/server.py").absolutePath, "--port", "0", "--quiet") + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val base: String

    init {
        val line = BufferedReader(InputStreamReader(proc.inputStream)).readLine()
            ?: error("stub server did not start")
        val web = "http://127.0.0.1:" + line.substringAfterLast(':').trim()
        base = "$web/api/offline/"
        System.setProperty("pelleria.api.base", base)
        System.setProperty("pelleria.web.base", web)
    }

    /** Calls an endpoint as the given user, for checking what the server holds. */
    fun get(path: String, user: String = "owner", password: String = "owner123"): String =
        request(path, "GET", null, login(user, password, "t"))

    /** Posts [body] to an endpoint as the given user from another device, as that device's app would. */
    fun post(path: String, body: String, user: String, password: String, device: String): String =
        request(path, "POST", body, login(user, password, device))

    private fun login(user: String, password: String, device: String): String = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(
        request("login.php", "POST", """{"username":"$user","password":"$password","device_id":"$device","device_name":"$device","app_version":"t"}""")
    )!!.groupValues[1]

    private fun request(path: String, method: String, body: String?, token: String? = null): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    override fun close() {
        proc.destroy()
    }
}
