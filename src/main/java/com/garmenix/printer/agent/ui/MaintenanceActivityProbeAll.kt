/*
 * Probes each cached printer, one at a time, with a fresh PrinterManager restored from the cache,
 * then shows one line per printer in a dialog, such as "A1 (—:9100): status" when ip and port are
 * null; an empty cache only shows a toast.
 */
package com.garmenix.printer.agent.ui

import android.app.AlertDialog
import android.widget.Toast
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.printer.PrinterManager

internal suspend fun probeAll(app: GarmeNixApp, activity: MaintenanceActivity) {
    val rows = app.db.printerCacheDao().all()
    if (rows.isEmpty()) {
        Toast.makeText(activity, "No printers in cache", Toast.LENGTH_SHORT).show()
        return
    }
    val pm = PrinterManager(app.db)
    pm.restoreFromCache()
    val sb = StringBuilder()
    rows.forEach { row ->
        val status = pm.probe(row.agentId)
        sb.append("${row.agentId} (${row.ip ?: "—"}:${row.port ?: 9100}): $status\n")
    }
    AlertDialog.Builder(activity)
        .setTitle("Probe results")
        .setMessage(sb.toString())
        .setPositiveButton("OK", null)
        .show()
}
