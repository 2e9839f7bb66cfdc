/*
 * Shows the printers cached for the paired store in a list whose rows offer test, probe and manage
 * buttons, under a header that gives the store name and link status. onResume calls refresh, which
 * redraws the header from app.identity and then launches refreshCache with this activity, while
 * the adapter draws rows from items. Row buttons and manage dialogs pass the row to helpers
 * (runTestPrint, probePrinter, sendPrinterUpdate, deletePrinter) launched in lifecycleScope with
 * this activity. Edits and deletes need the row's uuid. The toolbar overflow either repeats
 * resync, opens other screens, or unpairs, which stops the service, wipes identity and config and
 * restarts at SetupActivity in a new task.
 */
package com.garmenix.printer.agent.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityPrintersBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** "เครื่องพิมพ์" dashboard — lists the cached printers with per-row
 *  test / probe / manage buttons. The store header shows the paired shop;
 *  the toolbar overflow carries the advanced actions, including unpair. */
class PrintersListActivity : AppCompatActivity() {

    /**
     * Rows the adapter draws, read by index in onBindViewHolder and sized in getItemCount;
     * internal rather than private, so code in the same module that is handed this activity can
     * reach it.
     */
    internal val items = mutableListOf<PrinterCacheEntity>()
    /**
     * Assigned first thing in onCreate; refresh uses it, and onResume always runs after onCreate,
     * so it is set before that first use.
     */
    internal lateinit var binding: ActivityPrintersBinding
    /**
     * An inner class, so it reads items and calls this activity's row actions directly.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.rvPrinters.layoutManager = LinearLayoutManager(this)
        binding.rvPrinters.adapter = adapter
        // Load + wire the overflow from printer_dashboard_menu —
        // it carries the IDs that onAdvancedMenu's when() dispatches on.
        binding.toolbar.inflateMenu(R.menu.printer_dashboard_menu)
        // Returns whatever onAdvancedMenu returns, so an unknown item ID is reported as not
        // handled.
        binding.toolbar.setOnMenuItemClickListener { onAdvancedMenu(it.itemId) }

        binding.btnResync.setOnClickListener { doResync() }
        binding.btnDiscover.setOnClickListener {
            startActivity(Intent(this, DiscoveryActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including coming back from discovery, settings or
        // setup, so the header and list are rebuilt each time.
        refresh()
    }

    private fun doResync() {
        // The Boolean only picks the toast: a syncing message when true, a service-not-running
        // message when false.
        val sent = PrinterAgentService.requestResync()
        Toast.makeText(
            this,
            if (sent) "กำลังซิงก์…" else "บริการยังไม่ทำงาน",
            Toast.LENGTH_SHORT,
        ).show()
        // Refreshes after a fixed 1500 ms whether or not the request was sent; nothing waits for
        // the resync itself to finish, and the coroutine is cancelled with the activity.
        lifecycleScope.launch {
            delay(1500)
            refresh()
        }
    }

    /** Overflow: advanced items (resync/settings/maintenance/logs/change
     *  store/unpair). */
    private fun onAdvancedMenu(itemId: Int): Boolean = when (itemId) {
        R.id.action_resync -> { doResync(); true }
        R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        R.id.action_maintenance -> { startActivity(Intent(this, MaintenanceActivity::class.java)); true }
        R.id.action_logs -> { startActivity(Intent(this, LogActivity::class.java)); true }
        // Opens setup without wiping anything, unlike the unpair item below.
        R.id.action_change_store -> { startActivity(Intent(this, SetupActivity::class.java)); true }
        R.id.action_unpair -> { confirmUnpair(); true }
        else -> false
    }

    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle("ยกเลิกการเชื่อม")
            .setMessage("ยกเลิกการจับคู่กับร้านนี้? ต้องจับคู่ใหม่เพื่อใช้งานอีกครั้ง")
            .setPositiveButton("ยืนยัน") { _, _ ->
                val app = GarmeNixApp.from(this)
                // Stops the agent service first, then wipes identity and config, and only then
                // leaves the screen.
                PrinterAgentService.stop(this)
                app.identity.wipe()
                app.config.wipe()
                Toast.makeText(this, "ยกเลิกการเชื่อมแล้ว", Toast.LENGTH_SHORT).show()
                // NEW_TASK with CLEAR_TASK makes SetupActivity the root of a fresh task, so Back
                // cannot return to this dashboard.
                startActivity(
                    Intent(this, SetupActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    ),
                )
                // Also finishes every activity below this one with the same affinity.
                finishAffinity()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Updates the header at once, then reloads the list asynchronously.
     */
    internal fun refresh() {
        val app = GarmeNixApp.from(this)
        // Header context row — names the store and shows the link status
        // at a glance.
        val store = app.identity.name.ifBlank { "ร้านของคุณ" }
        // Green only when both checks pass. For example, hasToken true and approved false gives
        // the pending-approval label on the muted colour. With no token, the not-paired label wins
        // whatever approved says.
        val live = app.identity.hasToken && app.identity.approved
        val statusLabel = when {
            !app.identity.hasToken -> "ยังไม่ได้จับคู่"
            !app.identity.approved -> "รออนุมัติ"
            else                   -> "ออนไลน์"
        }
        binding.tvStoreHeader.text = "เชื่อมต่อกับ $store — $statusLabel"
        binding.tvStoreHeader.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (live) R.color.success_green else R.color.ink_muted,
            ),
        )
        // The list reload is handed to refreshCache; this method returns before it finishes.
        lifecycleScope.launch { refreshCache(app, this@PrintersListActivity) }
    }

    /** Test-print directly to this printer. */
    private fun testPrint(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            runTestPrint(app, p, this@PrintersListActivity)
        }
    }

    /** Manage = rename / change type (receipt↔kitchen) / delete. Requires
     *  the uuid on the row; without it, the user is asked to resync first. */
    private fun showManageMenu(p: PrinterCacheEntity) {
        // Null and whitespace-only uuids both stop here with a dialog asking the user to sync
        // first.
        if (p.uuid.isNullOrBlank()) {
            AlertDialog.Builder(this)
                .setTitle("จัดการไม่ได้")
                .setMessage(
                    "เครื่องพิมพ์นี้ยังไม่มีรหัสอ้างอิง (uuid) — กด \"ซิงก์\" ก่อนแล้วลองใหม่",
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }
        val actions = arrayOf<CharSequence>(
            "แก้ไขชื่อ",
            "เปลี่ยนประเภท (ใบเสร็จ/ครัว)",
            "ลบเครื่องพิมพ์",
        )
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(actions) { _, which ->
                when (which) {
                    // These indexes must match the order of the actions array above.
                    0 -> promptRename(p)
                    1 -> promptChangeType(p)
                    2 -> confirmDelete(p)
                }
            }
            .setNegativeButton("ปิด", null)
            .show()
    }

    /** Rename via a one-field dialog; unchanged or blank names are ignored. */
    private fun promptRename(p: PrinterCacheEntity) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(p.name)
            // Puts the cursor after the prefilled name instead of at the start.
            setSelection(text.length)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("แก้ไขชื่อเครื่องพิมพ์")
            .setView(wrap)
            .setPositiveButton("บันทึก") { _, _ ->
                val newName = input.text.toString().trim()
                // The input is trimmed before comparing. For example, "  Bar  " against a stored
                // "Bar" counts as unchanged and sends nothing.
                if (newName.isBlank() || newName == p.name) return@setPositiveButton
                updatePrinter(p, mapOf("name" to newName), "เปลี่ยนชื่อแล้ว")
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /** Change the printer's role (ใบเสร็จ ↔ ครัว). */
    private fun promptChangeType(p: PrinterCacheEntity) {
        val values = arrayOf("receipt", "kitchen")
        val labels = arrayOf<CharSequence>("ใบเสร็จ (Receipt)", "ครัว (Kitchen)")
        // Any role other than "kitchen", including null, preselects receipt (index 0). Taps update
        // picked, which the Save handler reads.
        var picked = if (p.role == "kitchen") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("เปลี่ยนประเภทเครื่องพิมพ์")
            .setSingleChoiceItems(labels, picked) { _, which -> picked = which }
            .setPositiveButton("บันทึก") { _, _ ->
                val newType = values[picked]
                // Compares against the current role. For example, a null role with receipt kept
                // still differs from "receipt", so an update is sent.
                if (newType == p.role) return@setPositiveButton
                // The payload key is "type", while the cached field compared above is role.
                updatePrinter(
                    p,
                    mapOf("type" to newType),
                    if (newType == "kitchen") "เปลี่ยนเป็นเครื่องครัวแล้ว" else "เปลี่ยนเป็นเครื่องใบเสร็จแล้ว",
                )
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /** Destructive confirm before deleting the printer. */
    private fun confirmDelete(p: PrinterCacheEntity) {
        AlertDialog.Builder(this)
            .setTitle("ลบเครื่องพิมพ์")
            .setMessage("ลบ \"${p.name}\" ออกจากร้านนี้? งานพิมพ์จะไม่ส่งไปเครื่องนี้อีก")
            .setPositiveButton("ลบ") { _, _ -> doDelete(p) }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /** Shared update for rename + type-change; skipped when the row has no uuid. */
    private fun updatePrinter(p: PrinterCacheEntity, payload: Map<String, Any?>, okMsg: String) {
        val app = GarmeNixApp.from(this)
        // Only a null uuid returns here; blank ones were already turned away by showManageMenu
        // before any edit dialog opened.
        val uuid = p.uuid ?: return
        lifecycleScope.launch {
            sendPrinterUpdate(app, uuid, payload, this@PrintersListActivity, okMsg)
        }
    }

    /** Delete the printer by uuid; skipped when the row has no uuid. */
    private fun doDelete(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        // Same guard as updatePrinter. A null uuid quietly does nothing.
        val uuid = p.uuid ?: return
        lifecycleScope.launch {
            deletePrinter(app, uuid, this@PrintersListActivity)
        }
    }

    private inner class Adapter :
        RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_printer, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val p = items[pos]
            // Shows name and agentId together on one line.
            h.name.text = "${p.name}  ·  ${p.agentId}"
            // Any type not listed falls to LAN. For example, a null ip and a null port render "LAN
            // ?:9100". A Bluetooth row with no mac is trimmed to just "Bluetooth".
            val target = when (p.type) {
                "sunmi_builtin" -> "เครื่องในตัว"
                "usb" -> "USB ${p.vid ?: "?"}:${p.pid ?: "?"}"
                "bluetooth" -> "Bluetooth ${p.mac ?: ""}".trim()
                else -> "LAN ${p.ip ?: "?"}:${p.port ?: 9100}"
            }
            h.target.text = "$target · ${p.role}"
            h.paperBadge.text = "${p.paperWidth}mm"
            // Neutral status badge — the cached row carries no live state.
            h.statusBadge.text = "●"
            // A fixed grey, the same on every row.
            h.statusBadge.setBackgroundColor(Color.parseColor("#6B7280"))
            // Listeners are set again on every bind, so a recycled holder always acts on the row
            // now at this position.
            h.btnTest.setOnClickListener { testPrint(p) }
            h.btnProbe.setOnClickListener { probeOne(p) }
            h.btnManage.setOnClickListener { showManageMenu(p) }
        }
    }

    /** On-demand reachability check of this row's target. */
    private fun probeOne(p: PrinterCacheEntity) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            probePrinter(app, this@PrintersListActivity, p)
        }
    }

    /**
     * Looks up each child view once per inflated row. Every ID must exist in item_printer, or
     * assigning to these non-null properties throws.
     */
    private class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tv_name)
        val target: TextView = v.findViewById(R.id.tv_target)
        val paperBadge: TextView = v.findViewById(R.id.tv_paper_badge)
        val statusBadge: TextView = v.findViewById(R.id.tv_status_badge)
        val btnTest: MaterialButton = v.findViewById(R.id.btn_test)
        val btnProbe: MaterialButton = v.findViewById(R.id.btn_probe)
        val btnManage: MaterialButton = v.findViewById(R.id.btn_manage)
    }
}
