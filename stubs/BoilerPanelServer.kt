// Stand-in for the heat pump service (read_data.php, save_data.php): the real one commands heat pump
// controllers, which can't be had here. It keeps each controller's fields, seeded from
// controllers.txt, answers read_data.php from them and changes them on save_data.php. A run points
// the app's URLs at it through the JVM's http.proxyHost and http.proxyPort.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class BoilerPanelServer(seed: File = File("stubs/controllers.txt")) {

    /** Fields 0 to 36 of each controller, by ID. */
    val controllers: MutableMap<String, MutableList<String>> = seed.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.trim().split(Regex("\\s+")) }
        .associate { it[0] to it.drop(1).toMutableList() }
        .toMutableMap()

    /** The forms that save_data.php received, as name and value pairs in their order. */
    val saved = mutableListOf<List<Pair<String, String>>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/data/read_data.php") { exchange ->
            val key = form(exchange).lastOrNull { it.first == "key" }?.second
            answer(exchange, controllers[key]?.joinToString("\n").orEmpty())
        }
        server.createContext("/data/save_data.php") { exchange ->
            val form = form(exchange)
            saved += form
            val fields = controllers[form.lastOrNull { it.first == "key" }?.second]
            // a name that comes twice counts with its last value
            for ((name, index) in SAVED_FIELDS) {
                form.lastOrNull { it.first == name }?.let { fields?.set(index, it.second) }
            }
            answer(exchange, if (fields == null) "" else "OK")
        }
    }

    /** Starts serving on a loopback port and points the JVM's HTTP proxy at it. */
    fun start(): BoilerPanelServer {
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        return this
    }

    fun stop() = server.stop(0)

    private fun form(exchange: HttpExchange): List<Pair<String, String>> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.isNotEmpty() }.map {
            val (name, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** save_data.php's names and the read_data.php fields that they set. */
        val SAVED_FIELDS = listOf("tD" to 4, "tT" to 5, "s" to 7, "tG" to 20, "Ti" to 33)
    }
}
