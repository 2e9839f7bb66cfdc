package com.garmenix.printer.agent.ui

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Reloads the dashboard rows from the printer cache into the activity's list, which the adapter
 * reads directly, and fills the summary line.
 */
internal suspend fun refreshCache(app: GarmeNixApp, activity: PrintersListActivity) {
    val rows = app.db.printerCacheDao().all()
    activity.items.clear()
    activity.items.addAll(rows)
    activity.binding.rvPrinters.adapter?.notifyDataSetChanged()
    activity.binding.tvSummary.text =
        if (rows.isEmpty()) "ยังไม่มีเครื่องพิมพ์ — กด \"ซิงก์\" หรือเพิ่มเครื่องพิมพ์"
        else "เครื่องพิมพ์ ${rows.size} เครื่อง"
}

/**
 * Prints the test page straight to this printer on a new PrinterManager built from the cache, with
 * the drivers the application context can serve, then reports the outcome.
 */
internal suspend fun runTestPrint(app: GarmeNixApp, printer: PrinterCacheEntity, activity: Activity) {
    Toast.makeText(activity, "กำลังพิมพ์ทดสอบ \"${printer.name}\" …", Toast.LENGTH_SHORT).show()
    val router = BuiltinPrinterRouter(app)
    val pm = PrinterManager(
        app.db,
        usbDriver = UsbDriver(app),
        builtinRouter = router,
        bluetoothDriver = BluetoothDriver(app),
        appContext = app,
    )
    val result = runCatching {
        pm.restoreFromCache()
        // Off the main thread: a built-in printer's service connection is delivered on it.
        withContext(Dispatchers.IO) { pm.print(printer.agentId, "test", buildJsonObject { put("source", "android-test-print") }) }
    }
    router.release()
    result.fold(
        onSuccess = {
            Toast.makeText(activity, "✓ พิมพ์ทดสอบ \"${printer.name}\" แล้ว", Toast.LENGTH_SHORT).show()
        },
        onFailure = { e ->
            Timber.w(e, "[Printers] test print failed for ${printer.agentId}")
            AlertDialog.Builder(activity)
                .setTitle("พิมพ์ทดสอบไม่สำเร็จ")
                .setMessage("${printer.name}: ${e.message ?: e.javaClass.simpleName}")
                .setPositiveButton("OK", null)
                .show()
        },
    )
}

/** Sends rename / type change to the backend; on success resyncs and reloads the list. */
internal suspend fun sendPrinterUpdate(
    app: GarmeNixApp,
    uuid: String,
    payload: Map<String, Any?>,
    activity: PrintersListActivity,
    okMsg: String,
) {
    val result = app.laravelClient.updatePrinter(uuid, payload)
    if (!result.ok) {
        AlertDialog.Builder(activity)
            .setTitle("บันทึกไม่สำเร็จ (HTTP ${result.status})")
            .setMessage(result.error ?: "เกิดข้อผิดพลาด")
            .setPositiveButton("OK", null)
            .show()
        return
    }
    Toast.makeText(activity, okMsg, Toast.LENGTH_SHORT).show()
    resyncAndReload(app, activity)
}

/** Deletes the printer on the backend; on success resyncs and reloads the list. */
internal suspend fun deletePrinter(app: GarmeNixApp, uuid: String, activity: PrintersListActivity) {
    // A network failure reads as a failed delete.
    val ok = runCatching { app.laravelClient.deletePrinter(uuid) }.getOrDefault(false)
    if (!ok) {
        Toast.makeText(activity, "ลบไม่สำเร็จ — ลองใหม่อีกครั้ง", Toast.LENGTH_LONG).show()
        return
    }
    Toast.makeText(activity, "ลบเครื่องพิมพ์แล้ว", Toast.LENGTH_SHORT).show()
    resyncAndReload(app, activity)
}

/**
 * Probes this printer's LAN target on a new PrinterManager (as probeAll does) and shows the
 * result in a dialog.
 */
internal suspend fun probePrinter(app: GarmeNixApp, activity: PrintersListActivity, printer: PrinterCacheEntity) {
    val target = "${printer.ip ?: "—"}:${printer.port ?: 9100}"
    Toast.makeText(activity, "กำลังทดสอบ $target ...", Toast.LENGTH_SHORT).show()
    val pm = PrinterManager(app.db)
    pm.restoreFromCache()
    val status = pm.probe(printer.agentId)
    AlertDialog.Builder(activity)
        .setTitle(if (status.startsWith("OK")) printer.name else "เชื่อมต่อเครื่องพิมพ์ไม่ได้")
        .setMessage("${printer.name} ($target)\n$status")
        .setPositiveButton("OK", null)
        .show()
}

/**
 * The running service syncs me/printers itself and the list is reloaded after 1.5 s, as doResync
 * does. Without the service the cache is synced here, so the list still shows the change.
 */
private suspend fun resyncAndReload(app: GarmeNixApp, activity: PrintersListActivity) {
    if (PrinterAgentService.requestResync()) {
        delay(1500)
    } else {
        runCatching {
            app.laravelClient.fetchMyPrinters()?.let { PrinterManager(app.db).setRemote(it.printers) }
        }.onFailure { Timber.w("[Printers] sync printers: ${it.message}") }
    }
    refreshCache(app, activity)
}
