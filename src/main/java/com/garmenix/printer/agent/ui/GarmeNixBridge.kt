/*
 * Turns JavaScript calls from the activity's web page into agent actions, always answering with
 * plain strings or booleans. `print` checks a JSON payload, builds a `NextJobPayload`, waits for
 * `queue.enqueue` to finish and maps the result to a small JSON reply. The status methods read the
 * shared static `PrinterAgentService.printQueue`, where null means the service isn't running, and
 * the app object from `GarmeNixApp.from(activity)`. Work that touches views or toasts is posted to
 * the UI thread; `saveBase64` writes decoded bytes into the cache and then asks the activity to
 * open the file.
 */
package com.garmenix.printer.agent.ui

import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.queue.EnqueueResult
import com.garmenix.printer.agent.service.PrinterAgentService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Bridge exposed to the POS web UI running inside [MainActivity].
 *
 * The POS web UI calls these methods to talk to the local print agent.
 * Every method takes and returns plain values so it stays JavaScriptInterface-safe.
 */
class GarmeNixBridge(private val activity: MainActivity) {

    /**
     * One shared instance parses every incoming payload and encodes every JSON reply.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Push print data into the local queue and return immediately — this does NOT
     * mean the physical print succeeded, only that it was accepted for later
     * printing. Returns one of:
     *  - `{"ok":true,"status":"queued","job_id":"..."}`
     *  - `{"ok":true,"status":"duplicate","reason":"...","job_id":"..."}`
     *  - `{"ok":false,"error":"..."}`
     *
     * @param payloadJson JSON shaped like `{type, printer_id, data, id?, idempotency_key?}`.
     */
    @JavascriptInterface
    fun print(payloadJson: String): String {
        // The queue is null until the agent service has started, so calls made before then get an
        // error reply instead of reaching the queue.
        val queue = PrinterAgentService.printQueue
            ?: return errorJson("agent_not_ready")

        // Any failure in the block becomes an `ok:false` reply, including malformed JSON and a
        // top-level value that isn't an object, where `jsonObject` throws.
        return try {
            val obj = json.parseToJsonElement(payloadJson).jsonObject

            val type = obj.stringOrNull("type") ?: return errorJson("missing_type")
            val printerId = obj.stringOrNull("printer_id") ?: return errorJson("missing_printer_id")
            // A missing or empty id gets a random UUID. That id is returned as `job_id` so the
            // page can refer to the job later.
            val id = obj.stringOrNull("id") ?: UUID.randomUUID().toString()
            val idempotencyKey = obj.stringOrNull("idempotency_key")
            // A missing or non-object `data` becomes `{}`. For example, `"data":"x"` is dropped
            // without an error.
            val data = (obj["data"] as? JsonObject) ?: JsonObject(emptyMap())

            // Copy the idempotency key into data when data doesn't carry one yet.
            val enrichedData = if (idempotencyKey != null && data["idempotency_key"] == null) {
                // The copy keeps every existing entry and appends the key. So `data {a:1}` with
                // key `k1` becomes `{a:1, idempotency_key:"k1"}`.
                buildJsonObject {
                    data.forEach { (k, v) -> put(k, v) }
                    put("idempotency_key", JsonPrimitive(idempotencyKey))
                }
            } else {
                data
            }

            val payload = NextJobPayload(
                id = id,
                type = type,
                printerId = printerId,
                idempotencyKey = idempotencyKey,
                data = enrichedData,
            )

            // Blocks the calling bridge thread until the enqueue suspends no further.
            val result = runBlocking { queue.enqueue(payload) }
            when (result) {
                EnqueueResult.Queued -> json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("ok", JsonPrimitive(true))
                        put("status", JsonPrimitive("queued"))
                        put("job_id", JsonPrimitive(id))
                    },
                )
                is EnqueueResult.Duplicate -> json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("ok", JsonPrimitive(true))
                        put("status", JsonPrimitive("duplicate"))
                        put("reason", JsonPrimitive(result.reason))
                        put("job_id", JsonPrimitive(id))
                    },
                )
            }
        } catch (e: Throwable) {
            // Falls back to the exception's class name when it has no message.
            errorJson(e.message ?: e.javaClass.simpleName)
        }
    }

    @JavascriptInterface
    fun getAgentInfo(): String {
        val app = GarmeNixApp.from(activity)
        return json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("platform", JsonPrimitive("android"))
                put("version", JsonPrimitive(BuildConfig.VERSION_NAME))
                put("agent_id", JsonPrimitive(app.identity.uuid))
                put("agent_name", JsonPrimitive(app.identity.name))
                put("approved", JsonPrimitive(app.identity.approved))
                // The constant list is parsed into a JSON array on every call so it is embedded as
                // an array, not as a string.
                put("capabilities", json.parseToJsonElement(CAPABILITIES_JSON))
                put("has_customer_display", JsonPrimitive(app.customerDisplay.isAvailable()))
            },
        )
    }

    /**
     * Uses the same null check as `print`. True means `print` would reach the queue right now.
     */
    @JavascriptInterface
    fun isAvailable(): Boolean = PrinterAgentService.printQueue != null

    @JavascriptInterface
    fun hasCustomerDisplay(): Boolean =
        GarmeNixApp.from(activity).customerDisplay.isAvailable()

    @JavascriptInterface
    fun showOnCustomerDisplay(html: String): Boolean {
        val cd = GarmeNixApp.from(activity).customerDisplay
        if (!cd.isAvailable()) return false
        // Returning true only means the update was posted to the UI thread, not that it has been
        // drawn yet.
        activity.runOnUiThread { cd.showHtml(html) }
        return true
    }

    @JavascriptInterface
    fun clearCustomerDisplay(): Boolean {
        val cd = GarmeNixApp.from(activity).customerDisplay
        if (!cd.isAvailable()) return false
        activity.runOnUiThread { cd.clear() }
        return true
    }

    @JavascriptInterface
    fun getHealthStatus(): String {
        val app = GarmeNixApp.from(activity)
        val running = PrinterAgentService.printQueue != null
        return json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                // Pairing is judged only by whether a token is stored. Approval is reported
                // separately.
                put("paired", JsonPrimitive(app.identity.token != null))
                put("agent_id", JsonPrimitive(app.identity.uuid))
                put("agent_approved", JsonPrimitive(app.identity.approved))
                put("server_url", JsonPrimitive(app.config.laravelHost))
                put("service_running", JsonPrimitive(running))
                put("customer_display", JsonPrimitive(app.customerDisplay.isAvailable()))
                put("agent_version", JsonPrimitive(BuildConfig.VERSION_NAME))
                // Unlike `getAgentInfo`, `platform` here is the device maker and model, not
                // `"android"`.
                put("platform", JsonPrimitive("${Build.MANUFACTURER} ${Build.MODEL}"))
            },
        )
    }

    @JavascriptInterface
    fun saveBase64(dataUrl: String, fileName: String, mimeType: String) {
        runCatching {
            // Everything after the first comma is taken as the Base64 body, so any data URL header
            // before it is ignored.
            val separator = dataUrl.indexOf(',')
            require(separator >= 0) { "Invalid document data" }
            val bytes = Base64.decode(dataUrl.substring(separator + 1), Base64.DEFAULT)
            val directory = File(activity.cacheDir, "downloads").apply { mkdirs() }
            // Path separators and other characters invalid in file names become underscores, so
            // `a/b.pdf` becomes `a_b.pdf`. A blank result falls back to the default name, and an
            // existing file with the same name is overwritten.
            val safeName = fileName
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                .ifBlank { "garmenix-document.pdf" }
            val file = File(directory, safeName)
            file.writeBytes(bytes)
            // The file is opened on the UI thread, and a blank MIME type is treated as PDF.
            activity.runOnUiThread { activity.openDocumentFile(file, mimeType.ifBlank { "application/pdf" }) }
        }.onFailure { exception ->
            activity.runOnUiThread {
                // Errors from decoding, writing or the missing comma all end in this toast instead
                // of reaching the page.
                Toast.makeText(activity, "Document failed: ${exception.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    @JavascriptInterface
    fun downloadFailed(message: String) {
        // Lets the page report its own download errors with the same toast wording used by
        // `saveBase64`.
        activity.runOnUiThread {
            Toast.makeText(activity, "Document failed: $message", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the single error shape used by `print` for both validation failures and thrown
     * exceptions.
     */
    private fun errorJson(error: String): String = json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("ok", JsonPrimitive(false))
            put("error", JsonPrimitive(error))
        },
    )

    // Content of a primitive value; empty strings and JSON null count as absent.
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { it !is JsonNull && (!it.isString || it.content.isNotEmpty()) }
            ?.content

    private companion object {
        /**
         * Kept as JSON text and parsed in `getAgentInfo`.
         */
        const val CAPABILITIES_JSON =
            """["lan","sunmi","imin","bluetooth","logo","barcode","qr","drawer","customer_display"]"""
    }
}
