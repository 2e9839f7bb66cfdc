/*
 * Serves a test-print request. It checks the Authorization header with the server's shared auth
 * check, then reads the printerId route parameter. It then asks the server's printer manager to
 * print a fixed "test" job for that printer. The outcome maps to 401, 400 or 500, or to a success
 * body that echoes the printer id.
 */
package com.garmenix.printer.agent.http

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Handles a test-print request for the printer named by the `printerId` parameter.
 *
 * Takes a [HttpServer] reference so it can reach [HttpServer.printerManager] and the
 * shared auth helper [HttpServer.checkAuth].
 */
class HttpServerTestPrintHandler(private val server: HttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.context
        // Auth is checked first, so an unauthenticated call without printerId gets 401 rather than
        // 400.
        if (!server.checkAuth(call.request.headers[HttpHeaders.Authorization])) {
            call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
            return
        }
        val printerId = call.parameters["printerId"]
        // A blank id such as " " is rejected the same way as a missing one.
        if (printerId.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Missing printerId"))
            return
        }
        val body = buildJsonObject {
            put("source", "android-test-print")
        }
        // Any exception thrown by print becomes a failure result and does not escape the handler.
        val result = runCatching {
            server.printerManager.print(printerId, "test", body)
        }
        // On failure the client sees the exception message, or the exception's simple class name
        // when the message is null.
        result.fold(
            onSuccess = {
                call.respond(mapOf("status" to "ok", "printer_id" to printerId))
            },
            onFailure = { err ->
                Timber.w(err, "[HttpServer] test print failed for $printerId")
                call.respond(HttpStatusCode.InternalServerError,
                    mapOf("error" to (err.message ?: err.javaClass.simpleName)))
            },
        )
    }
}
