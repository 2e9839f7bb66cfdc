/*
 * Wraps one Ktor CIO HTTP client for the agent's server API. It covers registration, heartbeat,
 * job polling and acknowledgement, printer preset management, pairing and version checks.
 * Authenticated calls read the bearer token from IdentityStore and the host from ConfigStore on
 * every request. register writes the issued token and approval flag into IdentityStore. A 401 or
 * 403 from heartbeat, fetchMyPrinters, nextJob, ack, createPrinter, updatePrinter or deletePrinter
 * clears them, and ensureRegistered then registers again. Pairing calls take an explicit host,
 * send no bearer token and leave IdentityStore untouched.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import timber.log.Timber

/**
 * Single point of access for the Laravel printer agent API.
 *
 * - register/heartbeat: agent registration and liveness
 * - nextJob/ack: poll & acknowledge
 * - latestVersion: check for new APK
 * - claim (via [claim]): first-run pairing
 */
class LaravelClient(
    private val identity: IdentityStore,
    private val config: ConfigStore,
) {

    /**
     * ignoreUnknownKeys lets responses carry fields the response classes do not declare without
     * failing to decode. The same instance drives content negotiation, so both request and
     * response bodies use it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000L
            // These timeouts apply to every request except resolvePairCode, which lowers both to
            // 5000 ms for its own call.
            requestTimeoutMillis = 15_000L
        }
        // With expectSuccess off, non-2xx answers come back as ordinary responses instead of
        // throwing, so each method checks the status itself. Exceptions then come only from
        // connection, timeout or decoding failures.
        expectSuccess = false
    }

    /**
     * This is a getter, so a host changed in ConfigStore takes effect on the next request without
     * rebuilding the client.
     */
    private val baseUrl: String get() = config.laravelHost

    /**
     * With bootstrap true the bootstrap key is always sent. Otherwise the agent token is sent,
     * falling back to the bootstrap key when none is stored. Every caller in this class uses the
     * default and checks hasToken first.
     */
    private fun authHeader(bootstrap: Boolean = false): String {
        val token = if (bootstrap) config.bootstrapKey else (identity.token ?: config.bootstrapKey)
        return "Bearer $token"
    }

    /** True when we hold an agent API token. */
    val hasToken: Boolean get() = identity.hasToken

    /**
     * Clear the dead agent credentials so the next [ensureRegistered] run re-registers.
     * Called on HTTP 401/403 from the authenticated endpoints.
     */
    fun clearAuth(reason: String) {
        // The approval flag is reset together with the token, returning both values that register
        // writes to their unregistered state.
        identity.token = null
        identity.approved = false
        Timber.w("[LaravelClient] cleared agent auth: $reason")
    }

    /**
     * Make sure we hold an agent API token. Sends the bootstrap register if we're a
     * fresh device. Returns true once a token is held (safe to poll), false if the
     * registration fails. Call this before any authenticated endpoint.
     */
    suspend fun ensureRegistered(
        lanIp: String?,
        lanPort: Int,
        version: String,
    ): Boolean {
        // A held token is not validated here. A dead token is only noticed when an authenticated
        // call gets 401 or 403 and clears it, so the following ensureRegistered call registers
        // again.
        if (identity.hasToken) return true
        try {
            register(lanIp, lanPort, version)
            return true
        } catch (t: Throwable) {
            Timber.w("[LaravelClient] re-register failed: ${t.message}")
            return false
        }
    }

    private fun handleAuthFailure(status: HttpStatusCode, context: String) {
        // Only 401 and 403 clear credentials. Other failures such as 404 or 500 keep the stored
        // token.
        if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
            clearAuth("$context HTTP ${status.value}")
        }
    }

    // -------- Registration / heartbeat --------

    suspend fun register(lanIp: String?, lanPort: Int, version: String): RegisterResponse {
        val resp = client.post("$baseUrl/api/printer/agents/register") {
            contentType(ContentType.Application.Json)
            headers {
                // Registration authenticates with the bootstrap key header instead of a bearer
                // token, because no agent token exists yet.
                append("X-Bootstrap-Key", config.bootstrapKey)
                append(HttpHeaders.Accept, "application/json")
            }
            setBody(
                RegisterRequest(
                    uuid = identity.uuid,
                    name = identity.name,
                    version = version,
                    osPlatform = identity.platform,
                    lanIp = lanIp,
                    lanPort = lanPort,
                ),
            )
        }
        // Only exactly 200 counts; a 201 or any other status falls through to the error below.
        // Storing the token here is what lets the hasToken checks in the other methods pass
        // afterwards.
        if (resp.status == HttpStatusCode.OK) {
            val body = resp.body<RegisterResponse>()
            identity.token = body.apiToken
            identity.approved = body.isApproved
            return body
        }
        // error throws IllegalStateException. The body text is appended with no separator, for
        // example a 422 answer gives "register failed: HTTP 422" followed directly by the body.
        error("register failed: HTTP ${resp.status.value}${resp.bodyAsTextSafe()}")
    }

    suspend fun heartbeat(req: HeartbeatRequest): HeartbeatResponse? {
        if (!identity.hasToken) return null
        // Exceptions from this request are not caught here and reach the caller. Only HTTP
        // statuses are mapped to null.
        val resp = client.post("$baseUrl/api/printer/agents/heartbeat") {
            contentType(ContentType.Application.Json)
            headers { append(HttpHeaders.Authorization, authHeader()) }
            setBody(req)
        }
        if (resp.status == HttpStatusCode.Unauthorized || resp.status == HttpStatusCode.Forbidden) {
            clearAuth("heartbeat HTTP ${resp.status.value}")
            return null
        }
        if (!resp.status.isSuccess()) return null
        // A 2xx answer whose body fails to decode also yields null, the same as a failed
        // heartbeat.
        return runCatching { resp.body<HeartbeatResponse>() }.getOrNull()
    }

    suspend fun pushDiscovered(items: List<DiscoveredItem>) {
        // The request is skipped when unregistered or when there is nothing to send. The response
        // status is never inspected, and request exceptions propagate to the caller.
        if (!identity.hasToken || items.isEmpty()) return
        client.post("$baseUrl/api/printer/agents/discovered") {
            contentType(ContentType.Application.Json)
            headers { append(HttpHeaders.Authorization, authHeader()) }
            setBody(DiscoveredPushRequest(items))
        }
    }

    /** Printer presets assigned to this agent. GET me/printers. */
    suspend fun fetchMyPrinters(): MyPrintersResponse? {
        if (!identity.hasToken) return null
        val resp = client.get("$baseUrl/api/printer/agents/me/printers") {
            headers { append(HttpHeaders.Authorization, authHeader()) }
        }
        // Auth failure is handled before the success check, so a 401 both clears credentials and
        // returns null.
        handleAuthFailure(resp.status, "fetchMyPrinters")
        if (!resp.status.isSuccess()) return null
        return runCatching { resp.body<MyPrintersResponse>() }.getOrNull()
    }

    // -------- Job polling (pull mode) --------

    suspend fun nextJob(): NextJobPayload? {
        if (!identity.hasToken) return null
        val resp = client.get("$baseUrl/api/printer/next-job") {
            headers { append(HttpHeaders.Authorization, authHeader()) }
        }
        // 401/403 means the token is dead — clear it so the next run re-registers.
        handleAuthFailure(resp.status, "nextJob")
        if (!resp.status.isSuccess()) return null
        // A 2xx answer that fails to decode is treated like "no job". So is one whose success flag
        // is false. body.data is returned as is.
        val body = runCatching { resp.body<NextJobResponse>() }.getOrNull() ?: return null
        if (!body.success) return null
        return body.data
    }

    suspend fun ack(jobId: String, success: Boolean, error: String?): Boolean {
        if (!identity.hasToken) return false
        return try {
            // A true success flag is sent as status "success" and false as "failed", with the
            // error text passed through unchanged.
            val resp = client.post("$baseUrl/api/printer/jobs/$jobId") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, authHeader()) }
                setBody(AckRequest(status = if (success) "success" else "failed", error = error))
            }
            handleAuthFailure(resp.status, "ack")
            resp.status.isSuccess()
        } catch (e: Exception) {
            Timber.w("[LaravelClient] ack failed (will retry): ${e.message}")
            false
        }
    }

    /** Outcome of [createPrinter] / [updatePrinter]: HTTP status plus body text. */
    data class ApiResult(val ok: Boolean, val status: Int, val error: String?, val body: String?)

    /** Create a printer on the current agent (POST me/printers). 401/403 clears auth. */
    suspend fun createPrinter(payload: Map<String, Any?>): ApiResult {
        if (!identity.hasToken) {
            // Status 0 marks failures that produced no HTTP answer (no token, or an exception),
            // setting them apart from real HTTP codes.
            return ApiResult(false, 0, "no agent token (not paired)", null)
        }
        return try {
            val resp = client.post("$baseUrl/api/printer/agents/me/printers") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, authHeader()) }
                setBody(mapToJsonObject(payload))
            }
            handleAuthFailure(resp.status, "createPrinter")
            // The body is read for both outcomes. On failure the error is its first 400
            // characters. A blank body becomes "HTTP <code>", so a 500 with an empty body gives
            // error "HTTP 500" and body "".
            val text = resp.bodyAsTextSafe()
            if (resp.status.isSuccess()) ApiResult(true, resp.status.value, null, text)
            else ApiResult(false, resp.status.value, text.take(400).ifBlank { "HTTP ${resp.status.value}" }, text)
        } catch (e: Exception) {
            // When the exception has no message, the error falls back to its class name.
            ApiResult(false, 0, e.message ?: e.javaClass.simpleName, null)
        }
    }

    /** Update a central printer row (PUT). Same auth rules as createPrinter. */
    suspend fun updatePrinter(uuid: String, payload: Map<String, Any?>): ApiResult {
        if (!identity.hasToken) return ApiResult(false, 0, "no agent token", null)
        return try {
            val resp = client.put("$baseUrl/api/printer/agents/me/printers/$uuid") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, authHeader()) }
                setBody(mapToJsonObject(payload))
            }
            handleAuthFailure(resp.status, "updatePrinter")
            val text = resp.bodyAsTextSafe()
            if (resp.status.isSuccess()) ApiResult(true, resp.status.value, null, text)
            else ApiResult(false, resp.status.value, text.take(400).ifBlank { "HTTP ${resp.status.value}" }, text)
        } catch (e: Exception) {
            // Here error is e.message unchanged, so it may be null.
            ApiResult(false, 0, e.message, null)
        }
    }

    /** Remove a central preset from the current agent (DELETE). */
    suspend fun deletePrinter(uuid: String): Boolean {
        if (!identity.hasToken) return false
        // Unlike createPrinter and updatePrinter, request exceptions are not caught and reach the
        // caller.
        val resp = client.delete("$baseUrl/api/printer/agents/me/printers/$uuid") {
            headers { append(HttpHeaders.Authorization, authHeader()) }
        }
        handleAuthFailure(resp.status, "deletePrinter")
        return resp.status.isSuccess()
    }

    /**
     * Strings, Int, Long, Double and Boolean keep their JSON types, and Float is widened to
     * Double. Everything else is sent as its toString() text. So a Short 3 becomes "3", and
     * listOf("a") becomes the string "[a]" rather than a JSON array.
     */
    private fun mapToJsonObject(map: Map<String, Any?>): JsonObject =
        JsonObject(map.mapValues { (_, v) ->
            when (v) {
                null -> JsonNull
                is String -> JsonPrimitive(v)
                is Int -> JsonPrimitive(v)
                is Long -> JsonPrimitive(v)
                is Double -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                is Float -> JsonPrimitive(v.toDouble())
                else -> JsonPrimitive(v.toString())
            }
        })

    suspend fun testConnection(): Boolean {
        return try {
            // This GET is unauthenticated against the configured host. Any 2xx gives true; a
            // non-2xx status or an exception gives false.
            val resp = client.get("$baseUrl/api/printer/status")
            resp.status.isSuccess()
        } catch (_: Exception) {
            false
        }
    }

    // -------- First-run pairing --------

    /**
     * Consume a single-use claim token to complete first-run pairing against [hostOverride].
     * Returns null on a non-2xx answer or on any error.
     */
    suspend fun claim(
        hostOverride: String,
        token: String,
        deviceName: String?,
        platform: String,
        version: String,
        lanIp: String?,
        lanPort: Int,
        uuid: String? = null,
    ): ClaimResponse? {
        // Unlike register, claim does not store the returned token or approval. Saving the
        // ClaimResponse is left to the caller.
        return try {
            // trimEnd('/') removes all trailing slashes, so a host ending in "/" or "//" still
            // gets a single slash before the API path.
            val resp = client.post(hostOverride.trimEnd('/') + "/api/printer/agents/claim") {
                contentType(ContentType.Application.Json)
                headers {
                    append(HttpHeaders.Accept, "application/json")
                }
                setBody(
                    ClaimRequest(
                        token = token,
                        deviceName = deviceName,
                        platform = platform,
                        version = version,
                        lanIp = lanIp,
                        lanPort = lanPort,
                        uuid = uuid,
                    ),
                )
            }
            if (!resp.status.isSuccess()) return null
            resp.body<ClaimResponse>()
        } catch (e: Exception) {
            Timber.w("[LaravelClient] claim failed: ${e.message}")
            null
        }
    }

    /**
     * Viewer opt-in claim — pairs via the shared `POST /api/devices/claim` with app_key "viewer".
     * Returns the issued API token under the same ClaimResponse shape as [claim].
     */
    suspend fun claimViewer(hostOverride: String, token: String, uuid: String, name: String): ClaimResponse? {
        return try {
            val resp = client.post(hostOverride.trimEnd('/') + "/api/devices/claim") {
                contentType(ContentType.Application.Json)
                headers {
                    append(HttpHeaders.Accept, "application/json")
                }
                setBody(
                    buildJsonObject {
                        put("pairing_token", JsonPrimitive(token))
                        put("app_key", JsonPrimitive("viewer"))
                        put("device_uuid", JsonPrimitive(uuid))
                        put("name", JsonPrimitive(name))
                        put("platform", JsonPrimitive("android"))
                        put("app_version", JsonPrimitive(BuildConfig.VERSION_NAME))
                    },
                )
            }
            if (!resp.status.isSuccess()) return null
            val json = resp.body<JsonObject>()
            // getValue throws when device_uuid, api_token or server_url is missing, and
            // jsonPrimitive throws when one is not a primitive. The catch below turns both into
            // null. store_id is optional: absent, JSON null or non-numeric all give null. ok and
            // isApproved are fixed to true, and agentName is the name passed in.
            ClaimResponse(
                ok = true,
                uuid = json.getValue("device_uuid").jsonPrimitive.content,
                apiToken = json.getValue("api_token").jsonPrimitive.content,
                isApproved = true,
                serverUrl = json.getValue("server_url").jsonPrimitive.content,
                agentName = name,
                storeId = json["store_id"]?.jsonPrimitive?.longOrNull,
            )
        } catch (e: Exception) {
            Timber.w("[LaravelClient] viewer claim failed: ${e.message}")
            null
        }
    }

    /**
     * Resolve a pair code to {server_url, token} via the central app (no auth).
     * Tri-state result so a *bad code* (server answered, said no) can be told apart from an
     * *unreachable server*:
     *  - ok=true  → server_url + token present
     *  - ok=false, networkError=false → server answered but did not resolve the code
     *  - ok=false, networkError=true  → request failed with an exception
     */
    data class PairResolveResult(
        val ok: Boolean,
        val serverUrl: String?,
        val token: String?,
        val networkError: Boolean,
    )

    suspend fun resolvePairCode(centralUrl: String, code: String): PairResolveResult {
        return try {
            val resp = client.post(centralUrl.trimEnd('/') + "/api/pair/resolve") {
                contentType(ContentType.Application.Json)
                headers {
                    append(HttpHeaders.Accept, "application/json")
                }
                // These shorter limits override the client-wide 10 s connect and 15 s request
                // timeouts for this call only.
                timeout { connectTimeoutMillis = 5000; requestTimeoutMillis = 5000 }
                setBody(buildJsonObject { put("code", JsonPrimitive(code)) })
            }
            if (!resp.status.isSuccess()) {
                // Server reachable but refused the code: not a network failure.
                return PairResolveResult(false, null, null, networkError = false)
            }
            // A 2xx body that is not a JSON object counts as an unresolved code, not a network
            // error.
            val json = runCatching { resp.body<JsonObject>() }.getOrNull()
                ?: return PairResolveResult(false, null, null, networkError = false)
            // The content must be exactly "true" or "false", otherwise only "1" counts as true. So
            // "1" gives true, while "0", "yes" and a missing key give false.
            val ok = (json["ok"] as? JsonPrimitive)?.content?.let {
                it.toBooleanStrictOrNull() ?: (it == "1")
            } ?: false
            val serverUrl = (json["server_url"] as? JsonPrimitive)?.content
            val token = (json["token"] as? JsonPrimitive)?.content
            // ok alone is not enough: a blank or missing server_url or token still reports the
            // code as unresolved.
            if (ok && !serverUrl.isNullOrBlank() && !token.isNullOrBlank()) {
                PairResolveResult(true, serverUrl, token, false)
            } else {
                PairResolveResult(false, null, null, false)
            }
        } catch (e: Exception) {
            Timber.w("[LaravelClient] resolvePairCode failed: ${e.message}")
            // Any exception while calling the server is reported as a network error.
            PairResolveResult(false, null, null, networkError = true)
        }
    }

    // -------- Version / upgrade --------

    suspend fun latestVersion(
        platform: String,
        currentVersion: String,
        appKey: String = "printer_agent",
    ): LatestVersionResponse? {
        return try {
            // Printer agent: the printer releases endpoint. Other apps: the shared app-release feed.
            val viewer = appKey != "printer_agent"
            val path = if (viewer) "/api/app-releases/latest" else "/api/printer/agents/latest-version"
            val resp = client.get("$baseUrl$path") {
                url { LatestVersionQuery(platform, currentVersion, appKey)(this) }
            }
            // A non-2xx status, a network error or an undecodable body all give null, so callers
            // cannot tell "no update" from a failed check.
            if (!resp.status.isSuccess()) return null
            resp.body<LatestVersionResponse>()
        } catch (e: Exception) {
            Timber.w("[LaravelClient] latestVersion failed: ${e.message}")
            null
        }
    }

    /**
     * This closes the underlying HttpClient, after which this instance must not be used for
     * further requests.
     */
    fun close() = client.close()
}

/** Response body as text, or "" when it cannot be read. */
private suspend fun HttpResponse.bodyAsTextSafe(): String = runCatching { bodyAsText() }.getOrDefault("")
