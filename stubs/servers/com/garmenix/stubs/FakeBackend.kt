/*
 * Runs an embedded Ktor CIO server whose routes read and change in-memory maps, lists and a job
 * queue, with the request handlers and the test accessors taking one shared lock around those
 * collections. Pair codes and pairing tokens are stored upper-cased, and a claim removes its token
 * from the set, so a second claim with the same token is refused and the code that named it stops
 * resolving. Authenticated routes look up the Bearer token in the table that issueToken fills; a
 * later claim or register adds a new token for the same agent without dropping the earlier ones.
 * When port 0 is requested, url and port show 0 until start reads the bound port back from the
 * engine's first connector.
 */
package com.garmenix.stubs

import com.garmenix.printer.agent.poller.AckRequest
import com.garmenix.printer.agent.poller.AgentRemoteConfig
import com.garmenix.printer.agent.poller.ClaimRequest
import com.garmenix.printer.agent.poller.ClaimResponse
import com.garmenix.printer.agent.poller.DiscoveredItem
import com.garmenix.printer.agent.poller.DiscoveredPushRequest
import com.garmenix.printer.agent.poller.HeartbeatRequest
import com.garmenix.printer.agent.poller.HeartbeatResponse
import com.garmenix.printer.agent.poller.LatestVersionResponse
import com.garmenix.printer.agent.poller.MyPrintersResponse
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.poller.NextJobResponse
import com.garmenix.printer.agent.poller.RegisterRequest
import com.garmenix.printer.agent.poller.RegisterResponse
import com.garmenix.printer.agent.poller.RemotePrinter
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stand-in for the shop's backend API (the "Laravel" server the app pairs with and polls) and for
 * the central pair-code resolver, which no registry serves. One small Ktor server with in-memory
 * state that answers every call `LaravelClient` makes, with the JSON shapes of the app's own
 * `poller` data classes:
 *
 *  - `POST /api/pair/resolve` {code} → {ok, server_url, token}: a pair code names a pairing token;
 *    it resolves while that token is unused.
 *  - `POST /api/devices/claim` (viewer claim) and `POST /api/printer/agents/claim` (agent claim)
 *    consume a pairing token once and issue an api token.
 *  - `POST /api/printer/agents/register` (header X-Bootstrap-Key) issues an api token.
 *  - With `Authorization: Bearer <api token>` (else 401): `POST …/agents/heartbeat` (answers the
 *    printers revision, which bumps on every printer change), `POST …/agents/discovered`,
 *    `GET|POST …/agents/me/printers`, `PUT|DELETE …/agents/me/printers/{uuid}`,
 *    `GET /api/printer/next-job` (pops this agent's next queued job), `POST /api/printer/jobs/{id}` (ack).
 *  - `GET /api/printer/status`; `GET /api/printer/agents/latest-version` (app key printer_agent) and
 *    `GET /api/app-releases/latest?app_key=…` → newest release; `GET /api/app-releases/download/{id}`
 *    serves its APK bytes (sha256 computed from them unless the release names another).
 *
 * Printers are kept in the shape the app posts (name, type = role, connection, ip_address, port,
 * usb_vid, usb_pid, mac, paper_width, …) and listed as `RemotePrinter`. A printer with no owner is
 * listed to every agent; one created by an agent only to that agent. A job goes to its named agent,
 * else to the owner of its printer, else to whichever agent polls first.
 *
 * From a shell: `FakeBackend [port] [seed.json] [pair=CODE,TOKEN] [token=TOKEN]
 * [printer=NAME,IP,PORT[,ROLE]] [release=APP_KEY,VERSION,FILE] [bootstrap=KEY] [url=PUBLIC_URL]`;
 * the seed file holds the same things as JSON (see [seed]). From tests:
 * `FakeBackend().start()`, then [url], [port], the accessors, and [stop].
 */
class FakeBackend(
    private val requestedPort: Int = 0,
    /** Key expected in X-Bootstrap-Key; the app's default until it is configured. */
    @Volatile var bootstrapKey: String = "YOUR_BOOTSTRAP_KEY",
    /** server_url handed to the app; null = the address the request came in on. */
    @Volatile var publicUrl: String? = null,
    @Volatile var storeId: Long = 1,
) : Closeable {

    class Agent(val uuid: String) {
        var name: String? = null
        var platform: String? = null
        var version: String? = null
        var appKey: String? = null
        var lanIp: String? = null
        var lanPort: Int? = null
    }

    data class Ack(val jobId: String, val agentUuid: String, val status: String, val error: String?)

    class Release(
        val id: Int, val appKey: String, val platform: String, val version: String, val versionCode: Int?,
        val bytes: ByteArray, val sha256: String, val mandatory: Boolean, val notes: String?,
        val releasedAt: String = Instant.now().toString(),
    )

    private class StoredPrinter(val id: String, val uuid: String, val owner: String?, val fields: MutableMap<String, JsonElement>)
    private class QueuedJob(val agent: String?, val payload: NextJobPayload)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val pairCodes = mutableMapOf<String, Pair<String, String?>>()
    private val pairingTokens = mutableSetOf<String>()
    private val apiTokens = mutableMapOf<String, String>()
    private val agents = linkedMapOf<String, Agent>()
    private val printers = mutableListOf<StoredPrinter>()
    private val jobs = ArrayDeque<QueuedJob>()
    private val acks = mutableListOf<Ack>()
    private val heartbeats = mutableListOf<Pair<String, HeartbeatRequest>>()
    private val discovered = mutableListOf<Pair<String, List<DiscoveredItem>>>()
    private val releases = mutableListOf<Release>()
    private var nextPrinterId = 1
    private var nextJobId = 1

    /** Printers revision; bumps on every printer create, update and delete. */
    @Volatile var revision: Long = 1
        private set
    @Volatile var defaultThaiCodepage: Int = 21

    private var engine: ApplicationEngine? = null

    /** Port in use once started. */
    @Volatile var port: Int = requestedPort
        private set

    val url: String get() = "http://127.0.0.1:$port"

    fun start(): FakeBackend {
        val e = embeddedServer(CIO, port = requestedPort) { module() }.start(wait = false)
        engine = e
        port = runBlocking { e.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        engine?.stop(100, 1_000)
        engine = null
    }

    override fun close() = stop()

    // ---------------- seed and accessors (tests, main) ----------------

    fun addPairingToken(token: String) {
        synchronized(lock) { pairingTokens.add(token.uppercase()) }
    }

    /** Pair [code] with the pairing [token]; [serverUrl] null = this server. */
    fun addPairCode(code: String, token: String, serverUrl: String? = null) {
        synchronized(lock) {
            pairCodes[code.uppercase()] = token.uppercase() to serverUrl
            pairingTokens.add(token.uppercase())
        }
    }

    fun isPairingTokenUnused(token: String): Boolean = synchronized(lock) { token.uppercase() in pairingTokens }

    /** Adds a printer from fields in the shape the app posts (name, type, connection, ip_address, port, …). */
    fun addPrinter(fields: Map<String, Any?>, ownerUuid: String? = null): RemotePrinter =
        addPrinter(toJson(fields) as JsonObject, ownerUuid)

    fun addPrinter(fields: JsonObject, ownerUuid: String? = null): RemotePrinter = synchronized(lock) {
        val p = StoredPrinter((nextPrinterId++).toString(), UUID.randomUUID().toString(), ownerUuid, fields.toMutableMap())
        printers += p
        revision++
        p.toRemote()
    }

    /** Printers as listed to [agentUuid] (all printers when null). */
    fun printers(agentUuid: String? = null): List<RemotePrinter> = synchronized(lock) {
        printers.filter { agentUuid == null || it.owner == null || it.owner == agentUuid }.map { it.toRemote() }
    }

    /** Queues a job; returns its id. */
    fun enqueueJob(
        printerId: String,
        type: String = "test",
        data: JsonObject = JsonObject(emptyMap()),
        idempotencyKey: String? = null,
        agentUuid: String? = null,
        printerUuid: String? = null,
        id: String? = null,
    ): String = synchronized(lock) {
        val jobId = id ?: "job-${nextJobId++}"
        val uuid = printerUuid ?: printers.firstOrNull { it.id == printerId }?.uuid
        jobs += QueuedJob(agentUuid, NextJobPayload(jobId, type, printerId, uuid, idempotencyKey, data))
        jobId
    }

    fun acks(): List<Ack> = synchronized(lock) { acks.toList() }
    fun agents(): List<Agent> = synchronized(lock) { agents.values.toList() }
    fun heartbeats(): List<Pair<String, HeartbeatRequest>> = synchronized(lock) { heartbeats.toList() }

    /** Adds a release; [sha256] null = computed from [bytes] (give another to simulate a bad download). */
    fun addRelease(
        appKey: String,
        version: String,
        bytes: ByteArray,
        platform: String = "android",
        versionCode: Int? = null,
        mandatory: Boolean = false,
        notes: String? = null,
        sha256: String? = null,
    ): Release = synchronized(lock) {
        val r = Release(releases.size + 1, appKey, platform, version, versionCode, bytes,
            sha256 ?: sha256Hex(bytes), mandatory, notes)
        releases += r
        r
    }

    /**
     * Loads seed data. Shape (every key optional):
     * {"bootstrap_key": "…", "server_url": "…", "store_id": 1, "default_thai_codepage": 21,
     *  "pair_codes": [{"code": "ABC123", "token": "TOKEN12345", "server_url": null}],
     *  "pairing_tokens": ["TOKEN67890"],
     *  "printers": [{"name": "Kitchen", "type": "kitchen", "connection": "lan", "ip_address": "127.0.0.1",
     *                "port": 9100, "paper_width": "80", "render_mode": "text", "owner": null}],
     *  "jobs": [{"id": "j1", "type": "test", "printer_id": "1", "idempotency_key": null, "data": {}, "agent": null}],
     *  "releases": [{"app_key": "viewer", "version": "3.0.0", "file": "app.apk", "platform": "android",
     *                "version_code": 61, "mandatory": false, "notes": "…", "sha256": null}]}
     * Relative release files are read from [baseDir].
     */
    fun seed(s: JsonObject, baseDir: File? = null): FakeBackend {
        s.str("bootstrap_key")?.let { bootstrapKey = it }
        s.str("server_url")?.let { publicUrl = it }
        s.str("store_id")?.toLongOrNull()?.let { storeId = it }
        s.str("default_thai_codepage")?.toIntOrNull()?.let { defaultThaiCodepage = it }
        s.list("pair_codes").forEach { val o = it.jsonObject; addPairCode(o.str("code")!!, o.str("token")!!, o.str("server_url")) }
        s.list("pairing_tokens").forEach { addPairingToken(it.jsonPrimitive.content) }
        s.list("printers").forEach { addPrinter(JsonObject(it.jsonObject - "owner"), it.jsonObject.str("owner")) }
        s.list("jobs").forEach {
            val o = it.jsonObject
            enqueueJob(o.str("printer_id")!!, o.str("type") ?: "test", o["data"] as? JsonObject ?: JsonObject(emptyMap()),
                o.str("idempotency_key"), o.str("agent"), o.str("printer_uuid"), o.str("id"))
        }
        s.list("releases").forEach {
            val o = it.jsonObject
            val f = File(o.str("file")!!).let { f -> if (f.isAbsolute || baseDir == null) f else File(baseDir, f.path) }
            addRelease(o.str("app_key") ?: "viewer", o.str("version")!!, f.readBytes(), o.str("platform") ?: "android",
                o.str("version_code")?.toIntOrNull(), o.str("mandatory") == "true", o.str("notes"), o.str("sha256"))
        }
        return this
    }

    // ---------------- HTTP ----------------

    private fun Application.module() {
        install(ContentNegotiation) { json(json) }
        routing {
            post("/api/pair/resolve") {
                val code = call.receive<JsonObject>().str("code")?.uppercase()?.replace(Regex("[\\s-]+"), "")
                val entry = synchronized(lock) { pairCodes[code]?.takeIf { it.first in pairingTokens } }
                if (entry == null) {
                    call.respond(HttpStatusCode.NotFound, obj("ok" to false, "error" to "invalid or expired code"))
                } else {
                    call.respond(obj("ok" to true, "server_url" to (entry.second ?: baseUrl(call)), "token" to entry.first))
                }
            }
            post("/api/devices/claim") {
                val body = call.receive<JsonObject>()
                if (!consumePairingToken(body.str("pairing_token"))) return@post call.badToken()
                val (agent, token) = synchronized(lock) {
                    issueToken(body.str("device_uuid"), body.str("name"), body.str("platform"), body.str("app_version"),
                        body.str("app_key") ?: "viewer", null, null)
                }
                call.respond(obj("ok" to true, "device_uuid" to agent.uuid, "api_token" to token,
                    "server_url" to baseUrl(call), "store_id" to storeId, "app_key" to agent.appKey))
            }
            post("/api/printer/agents/claim") {
                val req = call.receive<ClaimRequest>()
                if (!consumePairingToken(req.token)) return@post call.badToken()
                val (agent, token) = synchronized(lock) {
                    issueToken(req.uuid, req.deviceName, req.platform, req.version, "printer_agent", req.lanIp, req.lanPort)
                }
                call.respond(ClaimResponse(true, agent.uuid, token, true, baseUrl(call), agent.name, storeId))
            }
            post("/api/printer/agents/register") {
                if (call.request.header("X-Bootstrap-Key") != bootstrapKey) {
                    return@post call.respond(HttpStatusCode.Unauthorized, obj("message" to "invalid bootstrap key"))
                }
                val req = call.receive<RegisterRequest>()
                val (agent, token) = synchronized(lock) {
                    issueToken(req.uuid, req.name, req.osPlatform, req.version, "printer_agent", req.lanIp, req.lanPort)
                }
                call.respond(RegisterResponse(agent.uuid, token, true, "registered"))
            }
            post("/api/printer/agents/heartbeat") {
                val me = call.agent() ?: return@post
                val req = call.receive<HeartbeatRequest>()
                synchronized(lock) {
                    heartbeats += me to req
                    agents[me]?.apply { lanIp = req.lanIp; lanPort = req.lanPort; version = req.version }
                }
                call.respond(HeartbeatResponse(true, Instant.now().toString(), revision))
            }
            post("/api/printer/agents/discovered") {
                val me = call.agent() ?: return@post
                val req = call.receive<DiscoveredPushRequest>()
                synchronized(lock) { discovered += me to req.items }
                call.respond(obj("ok" to true, "count" to req.items.size))
            }
            get("/api/printer/agents/me/printers") {
                val me = call.agent() ?: return@get
                call.respond(MyPrintersResponse(printers(me), revision, AgentRemoteConfig(defaultThaiCodepage)))
            }
            post("/api/printer/agents/me/printers") {
                val me = call.agent() ?: return@post
                val body = call.receive<JsonObject>()
                if (body.str("name").isNullOrBlank()) {
                    return@post call.respond(HttpStatusCode.UnprocessableEntity, obj("message" to "The name field is required."))
                }
                call.respond(HttpStatusCode.Created, obj("ok" to true, "printer" to json.encodeToJsonElement(RemotePrinter.serializer(), addPrinter(body, me))))
            }
            put("/api/printer/agents/me/printers/{uuid}") {
                val me = call.agent() ?: return@put
                val body = call.receive<JsonObject>()
                val updated = synchronized(lock) {
                    printers.firstOrNull { it.uuid == call.parameters["uuid"] && it.visibleTo(me) }
                        ?.also { it.fields.putAll(body); revision++ }?.toRemote()
                } ?: return@put call.notFound()
                call.respond(obj("ok" to true, "printer" to json.encodeToJsonElement(RemotePrinter.serializer(), updated)))
            }
            delete("/api/printer/agents/me/printers/{uuid}") {
                val me = call.agent() ?: return@delete
                val removed = synchronized(lock) {
                    printers.removeIf { it.uuid == call.parameters["uuid"] && it.visibleTo(me) }.also { if (it) revision++ }
                }
                if (removed) call.respond(obj("ok" to true)) else call.notFound()
            }
            get("/api/printer/next-job") {
                val me = call.agent() ?: return@get
                val job = synchronized(lock) {
                    jobs.firstOrNull { it.targetAgent() == null || it.targetAgent() == me }?.also { jobs.remove(it) }
                }
                call.respond(NextJobResponse(true, job?.payload))
            }
            post("/api/printer/jobs/{id}") {
                val me = call.agent() ?: return@post
                val req = call.receive<AckRequest>()
                synchronized(lock) { acks += Ack(call.parameters["id"]!!, me, req.status, req.error) }
                call.respond(obj("ok" to true))
            }
            get("/api/printer/status") {
                call.respond(obj("ok" to true, "status" to "online", "server_time" to Instant.now().toString()))
            }
            get("/api/printer/agents/latest-version") { latest(call, "printer_agent") }
            get("/api/app-releases/latest") { latest(call, call.request.queryParameters["app_key"] ?: "viewer") }
            get("/api/app-releases/download/{id}") {
                val r = synchronized(lock) { releases.firstOrNull { it.id.toString() == call.parameters["id"] } }
                    ?: return@get call.notFound()
                call.respondBytes(r.bytes, ContentType.parse("application/vnd.android.package-archive"))
            }
        }
    }

    private suspend fun latest(call: ApplicationCall, appKey: String) {
        val q = call.request.queryParameters
        val platform = q["platform"] ?: "android"
        val current = q["current_version"] ?: q["current"] ?: "0"
        val r = synchronized(lock) {
            releases.filter { it.appKey == appKey && it.platform == platform }
                .maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
        } ?: return call.respond(LatestVersionResponse(ok = false, platform = platform, error = "no release"))
        call.respond(
            LatestVersionResponse(
                ok = true, platform = r.platform, version = r.version, versionCode = r.versionCode,
                downloadUrl = "${baseUrl(call)}/api/app-releases/download/${r.id}", sha256 = r.sha256,
                mandatory = r.mandatory, releaseNotes = r.notes, releasedAt = r.releasedAt,
                isNewer = compareVersions(r.version, current) > 0,
            ),
        )
    }

    /** The calling agent's uuid from its Bearer token; answers 401 and gives null when there is none. */
    private suspend fun ApplicationCall.agent(): String? {
        val token = request.header(HttpHeaders.Authorization)?.removePrefix("Bearer")?.trim()
        val uuid = synchronized(lock) { token?.let { apiTokens[it] } }
        if (uuid == null) respond(HttpStatusCode.Unauthorized, obj("message" to "Unauthenticated."))
        return uuid
    }

    private suspend fun ApplicationCall.badToken() =
        respond(HttpStatusCode.UnprocessableEntity, obj("ok" to false, "message" to "pairing token is invalid or already used"))

    private suspend fun ApplicationCall.notFound() =
        respond(HttpStatusCode.NotFound, obj("ok" to false, "message" to "not found"))

    private fun baseUrl(call: ApplicationCall): String =
        publicUrl?.trimEnd('/') ?: "http://${call.request.header(HttpHeaders.Host) ?: "127.0.0.1:$port"}"

    private fun consumePairingToken(token: String?): Boolean =
        token != null && synchronized(lock) { pairingTokens.remove(token.uppercase()) }

    /** Creates or updates the agent and issues it a new api token (call under [lock]). */
    private fun issueToken(
        uuid: String?, name: String?, platform: String?, version: String?, appKey: String, lanIp: String?, lanPort: Int?,
    ): Pair<Agent, String> {
        val id = uuid?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val agent = agents.getOrPut(id) { Agent(id) }
        agent.name = name ?: agent.name
        agent.platform = platform ?: agent.platform
        agent.version = version ?: agent.version
        agent.appKey = appKey
        agent.lanIp = lanIp ?: agent.lanIp
        agent.lanPort = lanPort ?: agent.lanPort
        val token = "gnx_" + UUID.randomUUID().toString().replace("-", "")
        apiTokens[token] = agent.uuid
        return agent to token
    }

    private fun StoredPrinter.visibleTo(agent: String) = owner == null || owner == agent

    private fun QueuedJob.targetAgent(): String? = agent ?: printers.firstOrNull { it.id == payload.printerId }?.owner

    private fun StoredPrinter.toRemote(): RemotePrinter {
        fun s(vararg keys: String) = keys.firstNotNullOfOrNull { fields.str(it) }
        val connection = s("connection") ?: "lan"
        val paper = s("paper_width", "paper") ?: "80"
        return RemotePrinter(
            uuid = uuid, id = id, name = s("name") ?: "Printer $id", type = connection, role = s("role", "type") ?: "receipt",
            ip = s("ip_address", "ip"), port = s("port")?.toIntOrNull() ?: if (connection == "lan") 9100 else null,
            vid = s("usb_vid", "vid"), pid = s("usb_pid", "pid"), mac = s("mac"), encoding = s("encoding") ?: "CP874",
            characterCodeTable = s("character_code_table")?.toIntOrNull(),
            width = s("width")?.toIntOrNull() ?: if (paper == "58") 32 else 48, paper = paper,
            cutType = s("cut_type"), openDrawer = s("open_drawer") in setOf("true", "1"),
            copies = s("copies")?.toIntOrNull() ?: 1, template = fields["template"]?.takeIf { it !is JsonNull },
            renderMode = s("render_mode") ?: "text",
        )
    }

    companion object {
        private fun Map<String, JsonElement>.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

        private fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray) ?: emptyList()

        private fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
            is Iterable<*> -> JsonArray(v.map { toJson(it) })
            else -> JsonPrimitive(v.toString())
        }

        private fun obj(vararg pairs: Pair<String, Any?>) = toJson(mapOf(*pairs)) as JsonObject

        private fun sha256Hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Compares the numbers in two version strings: "3.0.0" > "2.9.0-viewer". */
        fun compareVersions(a: String, b: String): Int {
            val x = Regex("\\d+").findAll(a).map { it.value.toLong() }.toList()
            val y = Regex("\\d+").findAll(b).map { it.value.toLong() }.toList()
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = FakeBackend(args.firstOrNull { it.toIntOrNull() != null }?.toInt() ?: 8000)
            for (arg in args) {
                val (key, value) = if ('=' in arg) (arg.substringBefore('=') to arg.substringAfter('=')) else ("" to arg)
                val parts = value.split(',').map { it.trim() }
                when {
                    key.isEmpty() && arg.endsWith(".json") -> File(arg).let {
                        backend.seed(Json.parseToJsonElement(it.readText()).jsonObject, it.absoluteFile.parentFile)
                    }
                    key == "pair" -> backend.addPairCode(parts[0], parts[1])
                    key == "token" -> backend.addPairingToken(value)
                    key == "printer" -> backend.addPrinter(mapOf("name" to parts[0], "connection" to "lan", "ip_address" to parts[1],
                        "port" to parts.getOrNull(2)?.toInt(), "type" to (parts.getOrNull(3) ?: "receipt")))
                    key == "release" -> backend.addRelease(parts[0], parts[1], File(parts[2]).readBytes())
                    key == "bootstrap" -> backend.bootstrapKey = value
                    key == "url" -> backend.publicUrl = value
                    key.isEmpty() && arg.toIntOrNull() != null -> Unit
                    else -> System.err.println("FakeBackend: ignoring argument '$arg'")
                }
            }
            backend.start()
            println("FakeBackend on ${backend.url}")
            synchronized(backend.lock) { backend.pairCodes.forEach { (code, t) -> println("  pair code $code -> token ${t.first}") } }
            backend.printers().forEach { println("  printer ${it.id} ${it.name} (${it.type}, ${it.role}) ${it.ip ?: ""}:${it.port ?: ""}") }
            Thread.currentThread().join()
        }
    }
}
