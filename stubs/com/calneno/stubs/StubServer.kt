// Stand-in for the third-party word-list servers (and other download hosts) that can't be reached
// here: a small HTTP file server on 127.0.0.1 serving the files under stubs/data/server/.
package com.calneno.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves GET requests for files under [root]; a missing file or a path outside [root] is a 404. */
class StubServer(
    private val root: File = File("stubs/data/server"),
    private val port: Int = 0,
) {
    private var server: HttpServer? = null

    /** Starts listening and returns the base URL, e.g. "http://127.0.0.1:40123". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val base = root.canonicalFile
        s.createContext("/") { ex ->
            val file = File(base, ex.requestURI.path.trimStart('/')).canonicalFile
            val ok = ex.requestMethod == "GET" && file.isFile && file.path.startsWith(base.path + File.separator)
            val body = if (ok) file.readBytes() else "not found".toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

/** Runs the server by hand: args [root] [port]; prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(0) { "stubs/data/server" }), args.getOrNull(1)?.toInt() ?: 0)
    println(server.start())
}
