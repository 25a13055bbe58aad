package ru.eldevan.krokodil

import fi.iki.elonen.NanoHTTPD

/**
 * The game's HTTP server: GET /tv answers the asset tv.html, GET /NAME the asset NAME, both through
 * the loader; a name the loader gives no bytes for answers 404.
 */
class GameServer(private val loader: (String) -> ByteArray?, port: Int) : NanoHTTPD(port) {

    /** Throws when the port can't be bound, for example when it is taken. */
    fun startServer() = start(SOCKET_READ_TIMEOUT, true)

    fun stopServer() = stop()

    override fun serve(session: IHTTPSession): Response {
        val name = session.uri.removePrefix("/").let { if (it == "tv") "tv.html" else it }
        val bytes = loader(name)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        val type = getMimeTypeForFile(name).let { if (it == "text/html") "$it; charset=utf-8" else it }
        return newFixedLengthResponse(Response.Status.OK, type, bytes.inputStream(), bytes.size.toLong())
    }
}
