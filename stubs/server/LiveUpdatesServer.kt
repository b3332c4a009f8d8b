/*
 * Stand-in for the live-updates server, which can't be had here, on the JDK's HttpServer bound to
 * 127.0.0.1. GET /hashes answers the body last POSTed there (404 before the first), POST /track
 * prints the tracked event, and any other path answers the payload file, read on each request.
 */
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

fun startServer(payload: File, port: Int): HttpServer {
    var hashes: ByteArray? = null
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val body = exchange.requestBody.readBytes()
        val answer = when (exchange.requestURI.path) {
            "/hashes" -> if (exchange.requestMethod == "POST") ByteArray(0).also { hashes = body } else hashes
            "/track" -> ByteArray(0).also { println("[LiveUpdatesServer] track ${body.decodeToString()}") }
            else -> payload.readBytes()
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.write(answer)
        }
        exchange.close()
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startServer(File(args[0]), args[1].toInt())
    println("[LiveUpdatesServer] serving ${args[0]} at http://127.0.0.1:${server.address.port}/")
}
