/*
 * Drives pairing from a scanned QR code or from typed input, and every route ends in
 * doViewerClaim. Links and QR payloads carry the host and token themselves, and a 10-character
 * token takes its host from the advanced URL field. A 6-character code, optionally written
 * CODE@host, is first turned into a server URL and token by resolvePairCode. A successful claim
 * adopts the returned identity, stores the server URL with printing disabled and opens
 * MainActivity. Separately, runTest checks a typed server URL.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivitySetupBinding
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Pairing screen: scan a QR or enter a pair code / token, then claim this device as a viewer.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Not private because the claimAgent extension reads etAgentName and progress through it.
     */
    lateinit var binding: ActivitySetupBinding

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A result with null contents, such as a cancelled scan, is dropped, and
     * so is blank text.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        if (raw.isNotBlank()) handleScannedPayload(raw)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val app = GarmeNixApp.from(this)
        binding.etUrl.setText(app.config.laravelHost)
        binding.etAgentName.setText(app.identity.name)
        binding.switchPrinter.isChecked = false

        binding.btnScanQr.setOnClickListener { launchQrScan() }
        binding.btnConnectCode.setOnClickListener { handleConnectInput(binding.etCode.text?.toString() ?: "") }
        binding.btnAdvancedToggle.setOnClickListener { toggleAdvanced() }
        binding.btnTest.setOnClickListener { runTest() }
    }

    private fun toggleAdvanced() {
        // Visibility itself is the toggle state: anything other than VISIBLE counts as hidden, so
        // the next call shows the panel and swaps the button label.
        val show = binding.layoutAdvanced.visibility != View.VISIBLE
        binding.layoutAdvanced.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnAdvancedToggle.text = if (show) "ซ่อนการตั้งค่าขั้นสูง" else "ตั้งค่าร้าน LAN / Self-host (ขั้นสูง)"
    }

    /** Accepts: a garmenix:// or http link, a 10-char token, a 6-char pair code, or CODE@host. */
    private fun handleConnectInput(raw: String) {
        val input = raw.trim()
        if (input.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกรหัสจับคู่", Toast.LENGTH_SHORT).show()
            return
        }
        if (input.startsWith("garmenix://", true) || input.startsWith("http", true)) {
            val pair = parsePairingPayload(input)
            if (pair != null) { doClaim(pair.first, pair.second); return }
            Toast.makeText(this, "รหัสไม่ถูกต้องหรือหมดอายุ", Toast.LENGTH_LONG).show()
            return
        }

        // Example: "ab 12-cd" becomes "AB12CD", length 6, and goes to doResolveAndClaim. Input
        // containing '@' fails both length branches, because '@' is neither a letter nor a digit.
        val normalized = input.uppercase().replace(Regex("[\\s-]"), "")
        when {
            // 10-char token: the server URL comes from the advanced field
            normalized.length == 10 && normalized.all { it.isLetterOrDigit() } -> {
                val host = binding.etUrl.text?.toString()?.trim()
                if (!host.isNullOrBlank()) {
                    doClaim(host, normalized)
                } else {
                    openAdvanced()
                    Toast.makeText(this, "รหัส 10 หลักต้องกรอก URL ในขั้นสูงด้วย", Toast.LENGTH_LONG).show()
                }
            }
            // With no explicit host, the code is resolved at the configured centralUrl.
            normalized.length == 6 && normalized.all { it.isLetterOrDigit() } -> {
                doResolveAndClaim(normalized)
            }
            // CODE@host: 6-char code resolved at the given host
            input.contains('@') -> {
                val at = input.indexOf('@')
                val code = input.substring(0, at).uppercase().replace(Regex("[\\s-]+"), "")
                var host = input.substring(at + 1).trim().trimEnd('/')
                if (code.length == 6 && code.all { it.isLetterOrDigit() } && host.isNotBlank()) {
                    if (!host.startsWith("http://") && !host.startsWith("https://")) {
                        val h = host.substringBefore('/').substringBefore(':')
                        val scheme = if (h == "localhost" || h.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) "http://" else "https://"
                        host = scheme + host
                    }
                    doResolveAndClaim(code, host)
                } else {
                    Toast.makeText(this, "รหัสไม่ถูกต้องหรือหมดอายุ", Toast.LENGTH_LONG).show()
                }
            }
            else -> Toast.makeText(this, "รหัสไม่ถูกต้องหรือหมดอายุ", Toast.LENGTH_LONG).show()
        }
    }

    private fun openAdvanced() {
        if (binding.layoutAdvanced.visibility != View.VISIBLE) toggleAdvanced()
    }

    /** Resolves a short code at the central server, then claims as a viewer. */
    private fun doResolveAndClaim(code: String, overrideCentral: String? = null) {
        // The progress view is hidden once resolvePairCode returns; on success, doViewerClaim
        // shows it again for the second request.
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val app = GarmeNixApp.from(this@SetupActivity)
            val resolved = app.laravelClient.resolvePairCode(
                overrideCentral ?: app.config.centralUrl,
                code,
            )
            binding.progress.visibility = View.GONE
            // Success needs ok plus a non-blank serverUrl and token, so a partial response is
            // reported the same way as a bad code.
            if (resolved.ok && !resolved.serverUrl.isNullOrBlank() && !resolved.token.isNullOrBlank()) {
                doViewerClaim(resolved.serverUrl, resolved.token)
            } else {
                val msg = if (resolved.networkError) "เชื่อมต่อเซิร์ฟเวอร์กลางไม่ได้" else "รหัสไม่ถูกต้องหรือหมดอายุ"
                Toast.makeText(this@SetupActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The URL saved here is the one the claim response returned, which need not match the URL the
     * request was sent to.
     */
    private fun finishViewerOnly(serverUrl: String) {
        val app = GarmeNixApp.from(this)
        app.config.laravelHost = serverUrl
        app.config.printerEnabled = false
        Toast.makeText(this, "เชื่อมร้านสำเร็จ ✓ (เครื่องนี้ไม่มีเครื่องพิมพ์)", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun doViewerClaim(serverUrl: String, token: String) {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val app = GarmeNixApp.from(this@SetupActivity)
            val claim = app.laravelClient.claimViewer(
                serverUrl,
                token,
                app.identity.uuid,
                binding.etAgentName.text?.toString().takeIf { it.isNullOrBlank().not() }
                    ?: app.identity.name,
            )
            binding.progress.visibility = View.GONE
            if (claim != null && claim.ok) {
                // The approval flag is passed as true for every successful viewer claim, whereas
                // the agent path takes it from the response.
                app.identity.adoptIdentity(claim.uuid, claim.apiToken, true, claim.agentName)
                finishViewerOnly(claim.serverUrl)
            } else {
                Toast.makeText(this@SetupActivity, "Pairing failed — รหัสหมดอายุหรือไม่ใช่รหัส Viewer", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun launchQrScan() {
        val options = ScanOptions().apply {
            setPrompt("สแกน QR pairing จาก GarmeNix Admin")
            setBeepEnabled(true)
            setOrientationLocked(false)
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        }
        qrScanLauncher.launch(options)
    }

    private fun handleScannedPayload(raw: String) {
        val payload = parsePairingPayload(raw)
        if (payload == null) {
            Toast.makeText(this, "QR นี้ไม่ใช่ pairing token ของ GarmeNix", Toast.LENGTH_LONG).show()
            return
        }
        doClaim(payload.first, payload.second)
    }

    private fun parsePairingPayload(raw: String): Pair<String, String>? {
        val text = raw.trim()
        if (text.startsWith("garmenix://pair", ignoreCase = true) || text.startsWith("http", ignoreCase = true)) {
            try {
                val uri = Uri.parse(text)
                val host = uri.getQueryParameter("host") ?: return null
                val token = uri.getQueryParameter("token")?.uppercase() ?: return null
                return host to token
            } catch (_: Exception) {
                return null
            }
        }
        // 10-char token — still needs the server host from the URL field
        if (text.length == 10 && text.all { it.isLetterOrDigit() }) {
            // A bare-token QR returns null until the URL field holds a host.
            val host = binding.etUrl.text?.toString()?.trim()?.takeIf { it.isNotBlank() } ?: return null
            return host to text.uppercase()
        }
        return null
    }

    private fun doClaim(url: String, tokenOrCode: String) = doViewerClaim(url, tokenOrCode)

    private fun runTest() {
        val raw = binding.etUrl.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            Toast.makeText(this, "กรุณากรอก Server URL", Toast.LENGTH_SHORT).show()
            return
        }

        binding.progress.visibility = View.VISIBLE
        // The test button stays disabled while the request runs, so repeated taps cannot start
        // overlapping tests.
        binding.btnTest.isEnabled = false

        lifecycleScope.launch {
            val app = GarmeNixApp.from(this@SetupActivity)
            // testConnection takes no host argument, so the typed URL is written into config for
            // the call. The previous value is kept to restore on failure; on success the new URL
            // stays saved.
            val prev = app.config.laravelHost
            app.config.laravelHost = raw
            // Exceptions from the request count as a failed connection instead of escaping the
            // coroutine.
            val ok = runCatching { app.laravelClient.testConnection() }.getOrDefault(false)
            binding.progress.visibility = View.GONE
            binding.btnTest.isEnabled = true

            if (ok) {
                Toast.makeText(this@SetupActivity, "Connected ✓", Toast.LENGTH_SHORT).show()
            } else {
                app.config.laravelHost = prev
                Toast.makeText(this@SetupActivity, "Connection failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
