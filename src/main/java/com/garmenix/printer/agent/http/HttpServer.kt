package com.garmenix.printer.agent.http

import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Local HTTP server on [ConfigStore.serverPort].
 *
 * Routes: `POST /test-print/{printerId}` (Bearer [ConfigStore.serverApiKey]) → [HttpServerTestPrintHandler].
 */
class HttpServer(
    private val config: ConfigStore,
    identity: IdentityStore,
    queue: PrintQueue,
    val printerManager: PrinterManager,
    db: AppDatabase,
    client: LaravelClient,
    scope: CoroutineScope,
    onResync: suspend () -> Unit,
) {
    private var engine: ApplicationEngine? = null
    private val testPrint = HttpServerTestPrintHandler(this)

    fun start() {
        if (engine != null) return
        val port = config.serverPort
        engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            install(ContentNegotiation) { json() }
            routing {
                post("/test-print/{printerId}") { testPrint(this) }
            }
        }.start(wait = false)
        Timber.i("[HttpServer] listening on :$port")
    }

    fun stop() {
        engine?.stop(500, 1_000)
        engine = null
    }

    /** True when [header] is `Bearer <serverApiKey>`. */
    fun checkAuth(header: String?): Boolean = header == "Bearer ${config.serverApiKey}"
}
