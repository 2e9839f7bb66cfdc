/*
 * The settings screen loads the stored config and pairing identity into its form, lets the user
 * test a host URL, save edits, unpair, or open related screens. onCreate copies values from
 * app.config and app.identity into the views once. save() writes the fields back into that same
 * config object and restarts the agent service. runTest() briefly puts the typed host into config
 * because the connection test reads it from there. confirmUnpair() stops the service, wipes
 * identity and config, and then reopens setup in a new task.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivitySettingsBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnClose.setOnClickListener { finish() }

        val app = GarmeNixApp.from(this)
        val cfg = app.config

        // ── Basic ──────────────────────────────────────────────────────
        binding.etUrl.setText(cfg.laravelHost)
        binding.etCentral.setText(cfg.centralUrl)
        // Numbers are shown exactly as stored, so these fields never show the fallback defaults
        // used by save().
        binding.etPoll.setText(cfg.pollIntervalMs.toString())
        binding.etTimeout.setText(cfg.timeoutMs.toString())

        // ── Toggles ────────────────────────────────────────────────────
        binding.swEnabled.isChecked   = cfg.pollerEnabled
        binding.swPrinter.isChecked   = cfg.printerEnabled

        // ── Advanced ───────────────────────────────────────────────────
        binding.etRetry.setText(cfg.retryCount.toString())
        binding.etRetryDelay.setText(cfg.retryDelayMs.toString())

        // ── Pairing section ────────────────────────────────────────────
        binding.tvUuid.text      = "UUID: ${app.identity.uuid}"
        binding.tvToken.text     = "Token: ${app.identity.tokenHint() ?: "(not registered)"}"
        binding.tvApproved.text  = "Approved: ${if (app.identity.approved) "yes" else "no"}"

        // ── Store status ───────────────────────────────────────────────
        binding.tvStoreHost.text = cfg.laravelHost.ifBlank { "ยังไม่ได้ตั้งค่าร้าน" }
        // Status comes from two identity flags. A token plus approval shows the connected state, a
        // token alone shows the pending state, and no token shows the unpaired state. The green
        // colour is used only in the connected case.
        val connected = app.identity.hasToken && app.identity.approved
        binding.tvStoreStatus.text = when {
            connected              -> "● เชื่อมต่อแล้ว"
            app.identity.hasToken  -> "● รออนุมัติ"
            else                   -> "○ ยังไม่ได้จับคู่"
        }
        binding.tvStoreStatus.setTextColor(
            ContextCompat.getColor(this, if (connected) R.color.success_green else R.color.ink_muted)
        )

        // ── Expandable advanced ────────────────────────────────────────
        binding.llAdvancedHeader.setOnClickListener { toggleAdvanced() }

        binding.btnTest.setOnClickListener { runTest() }
        binding.btnSave.setOnClickListener { save() }

        // Finishing this screen after opening setup means Back from setup does not return to the
        // values loaded here.
        binding.btnRepair.setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
        }
        binding.btnMaintenance.setOnClickListener {
            startActivity(Intent(this, MaintenanceActivity::class.java))
        }
        binding.btnLogs.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
        binding.btnUnpair.setOnClickListener { confirmUnpair() }
        binding.btnDiscover.setOnClickListener {
            startActivity(Intent(this, DiscoveryActivity::class.java))
        }
        binding.btnPrinters.setOnClickListener {
            startActivity(Intent(this, PrintersListActivity::class.java))
        }
    }

    private fun toggleAdvanced() {
        // Any visibility other than VISIBLE, including INVISIBLE, counts as hidden, so the tap
        // shows the section and sets the up chevron.
        val show = binding.llAdvancedContent.visibility != View.VISIBLE
        binding.llAdvancedContent.visibility = if (show) View.VISIBLE else View.GONE
        binding.tvAdvancedChevron.text = if (show) "▲" else "▼"
    }

    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle("ยกเลิกการเชื่อม")
            .setMessage("ยกเลิกการจับคู่กับร้านนี้? ต้องจับคู่ใหม่เพื่อใช้งานอีกครั้ง")
            .setPositiveButton("ยืนยัน") { _, _ ->
                val app = GarmeNixApp.from(this)
                // The order is stop, wipe, then relaunch. The service is no longer running when
                // identity and config are wiped. NEW_TASK with CLEAR_TASK starts setup in an empty
                // task, and finishAffinity closes this screen's stack, so Back cannot reach
                // pre-unpair screens.
                PrinterAgentService.stop(this)
                app.identity.wipe()
                app.config.wipe()
                Toast.makeText(this, "ยกเลิกการเชื่อมแล้ว", Toast.LENGTH_SHORT).show()
                startActivity(
                    Intent(this, SetupActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finishAffinity()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun runTest() {
        // A null, empty or whitespace-only URL is rejected before config is touched, so nothing
        // has to be restored.
        val url = binding.etUrl.text?.toString().orEmpty().trim()
        if (url.isEmpty()) {
            Toast.makeText(this, "กรุณากรอก URL", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val app = GarmeNixApp.from(this@SettingsActivity)
            val old = app.config.laravelHost
            app.config.laravelHost = url
            // The connection test reads the host from config, so the typed URL is written there
            // first. It is put back only on failure; on success it stays in config even if the
            // screen is closed without saving. A thrown exception counts as a failure; a test cut
            // short by the screen closing (after Save, say) ends here and leaves config alone.
            val ok = runCatching { app.laravelClient.testConnection() }.getOrDefault(false)
            // If the lifecycle scope was cancelled while the test ran, this throws
            // CancellationException, so neither the host restore nor the toast happens.
            ensureActive()
            if (!ok) app.config.laravelHost = old
            Toast.makeText(
                this@SettingsActivity,
                if (ok) "เชื่อมต่อสำเร็จ ✓" else "เชื่อมต่อไม่สำเร็จ",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun save() {
        val app = GarmeNixApp.from(this)
        val cfg = app.config

        // The host is saved even when blank. The central URL is different: a blank entry keeps the
        // stored value.
        cfg.laravelHost    = binding.etUrl.text?.toString().orEmpty().trim()
        val central        = binding.etCentral.text?.toString()?.trim()
        if (!central.isNullOrBlank()) cfg.centralUrl = central
        // Unparseable input falls back to a fixed default. For example, an empty or "abc" poll
        // field stores 2000, and "1.5" in the retry field fails toIntOrNull and stores 3.
        cfg.pollIntervalMs = binding.etPoll.text?.toString()?.toLongOrNull()    ?: 2000L
        cfg.timeoutMs      = binding.etTimeout.text?.toString()?.toLongOrNull() ?: 8000L
        cfg.pollerEnabled  = binding.swEnabled.isChecked
        cfg.printerEnabled = binding.swPrinter.isChecked
        cfg.retryCount     = binding.etRetry.text?.toString()?.toIntOrNull()    ?: 3
        cfg.retryDelayMs   = binding.etRetryDelay.text?.toString()?.toLongOrNull() ?: 3000L

        // Always stop first, then start fresh if printer is enabled
        PrinterAgentService.stop(this)
        // Stopping is unconditional, so switching the printer off halts a running service, and
        // switching it on gives a service restarted after the new config is written.
        if (cfg.printerEnabled) {
            PrinterAgentService.start(this)
            Toast.makeText(this, "บันทึกแล้ว — เริ่มบริการใหม่", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "บันทึกแล้ว — โหมดไม่มีเครื่องพิมพ์ (ปิดบริการพิมพ์)", Toast.LENGTH_SHORT).show()
        }
        // The screen closes right after saving. A connection test still running then ends at its
        // cancellation check and leaves the saved host in place.
        finish()
    }
}
