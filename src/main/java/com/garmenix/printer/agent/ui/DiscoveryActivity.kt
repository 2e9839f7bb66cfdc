/*
 * Collects candidate printers from attached USB devices, paired Bluetooth devices, a LAN scan and
 * typed-in IP addresses, and lets the user register one as a receipt or kitchen printer on the
 * server. All sources feed one shared `items` list, which the inner `Adapter` reads directly, so
 * every change to it is followed by `notifyDataSetChanged`. Each row's buttons start a chain:
 * `promptAdd` asks for a name, and `preflightAndCreate` probes LAN targets over TCP. `doCreate`
 * then registers the agent, guesses paper width, posts the printer and asks the running service to
 * resync. `binding` must be assigned before any of the list-filling methods run, since they write
 * to its views.
 */
package com.garmenix.printer.agent.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityDiscoveryBinding
import com.garmenix.printer.agent.poller.DiscoveredItem
import com.garmenix.printer.agent.poller.LanDiscovery
import com.garmenix.printer.agent.printer.PaperWidthGuess
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.util.NetworkUtil
import kotlinx.coroutines.launch

class DiscoveryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiscoveryBinding
    /**
     * Backing list for the adapter, in insertion order: USB first, then Bluetooth, then scan
     * results appended, while manual entries are inserted at index 0.
     */
    private val items = mutableListOf<DiscoveredItem>()
    /**
     * Created with the activity; being an inner class, it reads `items` and calls `promptAdd` on
     * this activity.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiscoveryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.rvDevices.layoutManager = LinearLayoutManager(this)
        binding.rvDevices.adapter = adapter

        // USB devices are listed before Bluetooth ones, so they appear above them in the list.
        addUsbDevices()
        addBluetoothDevices()

        binding.btnScan.setOnClickListener { runScan() }
        binding.btnManualAdd.setOnClickListener { promptManualIp() }

        // Each subnet string gets "1..254" appended as is, so the network line shows one host
        // range per subnet, joined with commas.
        val ip = NetworkUtil.localIpv4()
        val subs = NetworkUtil.localSubnet24s()
        binding.tvNetwork.text = if (ip != null && subs.isNotEmpty()) {
            "เครื่องนี้: $ip\nจะค้นหาใน: ${subs.joinToString { "${it}1..254" }} พอร์ต 9100"
        } else "⚠ ไม่พบเครือข่าย LAN — ตรวจ WiFi"
        binding.tvStatus.text = "แตะ \"ค้นหาในเครือข่าย\" เพื่อหาเครื่องพิมพ์"
    }

    private fun addUsbDevices() {
        // Any throwable from the USB driver counts as no devices, so the screen still opens.
        val usb = try { UsbDriver(applicationContext).listDevices() } catch (e: Throwable) { emptyList() }
        for (u in usb) {
            // Label falls back to a generic name when the product is null, followed by the vendor
            // and product IDs separated by a colon.
            val title = (u.product ?: "USB printer") + " " + u.vid + ":" + u.pid
            // USB entries are marked tested without any probe, and `preflightAndCreate` later
            // skips probing for them.
            items += DiscoveredItem(
                connection = "usb",
                vid = u.vid, pid = u.pid,
                manufacturer = u.manufacturer, product = u.product, serial = u.serial,
                testedOk = true, testMessage = title,
            )
        }
        // One refresh after the whole loop, even when nothing was added.
        adapter.notifyDataSetChanged()
        if (usb.isNotEmpty()) {
            binding.tvStatus.text = "พบอุปกรณ์ USB ${usb.size} เครื่อง — แตะค้นหาเพื่อหาใน LAN ด้วย"
        }
    }

    /** Lists the paired Bluetooth devices that look like printers. */
    private fun addBluetoothDevices() {
        // Without a default adapter, or with Bluetooth off, nothing is added.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!bluetoothAdapter.isEnabled) return
        // A throw or a null set ends the method without touching the list.
        val paired = try { bluetoothAdapter.bondedDevices } catch (e: Throwable) { null } ?: return
        var added = 0
        for (dev in paired) {
            // Devices whose name can't be read or is null are skipped, so a nameless Imaging-class
            // device is never listed.
            val name = try { dev.name } catch (e: Throwable) { null } ?: continue
            // `major` stays null on any failure, leaving the name check as the only way to
            // qualify.
            val major = try { dev.bluetoothClass?.majorDeviceClass } catch (e: Throwable) { null }
            // Keep printers: name hints OR the Imaging major device class.
            val isPrinter = name.contains("print", ignoreCase = true) || major == BluetoothClass.Device.Major.IMAGING
            if (!isPrinter) continue
            // A MAC already listed as Bluetooth, compared ignoring case, is not added again.
            if (items.any { it.connection == "bluetooth" && it.mac.equals(dev.address, ignoreCase = true) }) continue
            items += DiscoveredItem(
                connection = "bluetooth",
                mac = dev.address,
                product = name,
                testedOk = true, testMessage = "$name (${dev.address})",
            )
            // `added` counts only new entries, so the refresh and status text below happen only
            // when something was added.
            added++
        }
        if (added > 0) {
            adapter.notifyDataSetChanged()
            binding.tvStatus.text = "พบเครื่องพิมพ์ Bluetooth $added เครื่อง — รวมหัวพิมพ์ในตัว"
        }
    }

    private fun promptManualIp() {
        val ipField = EditText(this).apply {
            hint = "192.168.1.100"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        val portField = EditText(this).apply { hint = "9100"; inputType = android.text.InputType.TYPE_CLASS_NUMBER; setText("9100") }
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(this@DiscoveryActivity).apply { text = "IP และพอร์ตเครื่องพิมพ์:"; textSize = 12f })
            addView(ipField); addView(portField)
        }
        AlertDialog.Builder(this)
            .setTitle("เพิ่มด้วย IP")
            .setView(wrap)
            .setPositiveButton("ถัดไป") { _, _ ->
                val ip = ipField.text.toString().trim()
                // Empty or non-numeric port text falls back to 9100; any other number is kept as
                // typed, with no range check.
                val port = portField.text.toString().toIntOrNull() ?: 9100
                // A blank IP closes the dialog without adding anything; the IP text is not
                // otherwise validated.
                if (ip.isBlank()) return@setPositiveButton
                val discovered = DiscoveredItem(
                    connection = "lan", ipAddress = ip, port = port,
                    testedOk = null, testMessage = "manual entry",
                )
                // Manual entries go to the top. `testedOk = null` marks them as not yet probed,
                // and the probe runs when a role is chosen.
                items.add(0, discovered)
                adapter.notifyDataSetChanged()
                Toast.makeText(this, "เพิ่มแล้ว — เลือกประเภทด้านล่าง", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun runScan() {
        binding.btnScan.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        // With no local subnets, the status shows the generic word "LAN" instead of host ranges.
        val targetHint = NetworkUtil.localSubnet24s().joinToString { "${it}1..254" }.ifBlank { "LAN" }
        binding.tvStatus.text = "กำลังค้นหา $targetHint ..."
        // The scan replaces only earlier LAN scan results; USB, Bluetooth and manual entries stay.
        items.removeAll { it.connection == "lan" && it.testMessage != "manual entry" }
        adapter.notifyDataSetChanged()

        lifecycleScope.launch {
            // A failed scan counts as zero results. The button and progress bar are restored
            // either way, and the coroutine is tied to the activity's lifecycle.
            val results = try { LanDiscovery().scan() } catch (e: Throwable) { emptyList() }
            binding.btnScan.isEnabled = true
            binding.progress.visibility = View.GONE
            binding.tvStatus.text = "พบ ${results.size} อุปกรณ์"
            // Results are appended after the entries kept above, so USB, Bluetooth and manual rows
            // stay on top.
            items.addAll(results)
            adapter.notifyDataSetChanged()

            // Push results to Laravel.
            if (results.isNotEmpty()) {
                // Only non-empty results are sent, and `runCatching` drops any failure, so the
                // list is shown whatever the server does.
                runCatching { GarmeNixApp.from(this@DiscoveryActivity).laravelClient.pushDiscovered(results) }
            }
        }
    }

    /**
     * Asks for a name, then adds the discovered printer with the given role.
     */
    private fun promptAdd(item: DiscoveredItem, role: String) {
        // Every role other than "kitchen" is treated as a receipt printer; the adapter passes only
        // these two values.
        val typeLabel = if (role == "kitchen") "Kitchen Printer" else "Receipt Printer"
        // For example, a LAN item with no product and role "kitchen" gets "Kitchen Printer" as its
        // default name.
        val defaultName = item.product?.takeIf { it.isNotBlank() } ?: typeLabel
        val nameField = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            hint = typeLabel
            setText(defaultName)
            // The default name is selected, so typing replaces it rather than appending to it.
            selectAll()
        }
        val detailsLine = when (item.connection) {
            "usb" -> "อุปกรณ์: USB ${item.vid}:${item.pid}"
            "bluetooth" -> "อุปกรณ์: Bluetooth ${item.product ?: ""} ${item.mac}"
            else -> "อุปกรณ์: LAN ${item.ipAddress}:${item.port ?: 9100}"
        }
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(this@DiscoveryActivity).apply { text = detailsLine; textSize = 12f })
            addView(nameField)
        }
        AlertDialog.Builder(this)
            .setTitle(if (role == "kitchen") "เพิ่มเครื่องพิมพ์ครัว" else "เพิ่มเครื่องพิมพ์ใบเสร็จ")
            .setView(wrap)
            .setPositiveButton("เพิ่ม") { _, _ ->
                val name = nameField.text.toString().ifBlank { nameField.hint.toString() }
                preflightAndCreate(item, role, name)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * LAN printers are probed over TCP before they are created; USB and
     * Bluetooth printers are created directly.
     */
    private fun preflightAndCreate(item: DiscoveredItem, role: String, name: String) {
        // Only "lan" items are probed; every other connection type goes straight to creation.
        if (item.connection != "lan") {
            doCreate(item, role, name)
            return
        }
        val ip = item.ipAddress
        val port = item.port ?: 9100
        if (ip.isNullOrBlank()) {
            // No IP to probe.
            showConnectBlocked("ไม่พบ IP ของเครื่องพิมพ์")
            return
        }
        Toast.makeText(this, "กำลังทดสอบ $ip:$port ...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // A null result or any throwable means the target didn't answer, and the user gets the
            // blocking dialog instead of a created printer.
            val probed = try { LanDiscovery().probeTarget(ip, port) } catch (e: Throwable) { null }
            if (probed == null) {
                showConnectBlocked(
                    "เชื่อมต่อ $ip:$port ไม่ได้\n\n" +
                    "ยังไม่ควรเพิ่มเครื่องนี้ — ตรวจ IP เครื่องพิมพ์, พอร์ต 9100, " +
                    "การแยกวง WiFi/LAN หรือโหมดเครือข่ายของเครื่องพิมพ์"
                )
                return@launch
            }
            // The probe's item, not the row's, is passed on, so its product and address drive the
            // width guess and payload in `doCreate`.
            doCreate(probed, role, name)
        }
    }

    /**
     * Plain message dialog with a single OK button; nothing is created after it.
     */
    private fun showConnectBlocked(message: String) {
        AlertDialog.Builder(this)
            .setTitle("เชื่อมต่อเครื่องพิมพ์ไม่ได้")
            .setMessage(message)
            .setPositiveButton("ตกลง", null)
            .show()
    }

    private fun doCreate(item: DiscoveredItem, role: String, name: String) {
        val app = GarmeNixApp.from(this)
        lifecycleScope.launch {
            val api = app.laravelClient
            // Make sure this agent is registered first.
            api.ensureRegistered(
                NetworkUtil.localIpv4(), app.config.serverPort, BuildConfig.VERSION_NAME
            )
            // Guess the paper width from the detected model name.
            val detectedName = item.product ?: name
            // A Bluetooth device whose product name is recognised as a built-in printer gets the
            // built-in width. Otherwise the name is guessed from, e.g. a USB item with no product
            // uses the name the user typed, and a null guess becomes "80".
            val width = if (item.connection == "bluetooth" && PaperWidthGuess.isBuiltinName(item.product)) {
                PaperWidthGuess.builtinPaperWidth()
            } else {
                PaperWidthGuess.guessFromName(detectedName) ?: "80"
            }
            // Fields differ by connection: USB sends vendor and product IDs, Bluetooth sends the
            // MAC plus a UTF-8 encoding, and LAN sends the address with the port defaulting to
            // 9100. All three use poll mode and the guessed width.
            val payload: Map<String, Any?> = when (item.connection) {
                "usb" -> mapOf(
                    "name" to name, "type" to role, "connection" to "usb",
                    "usb_vid" to item.vid, "usb_pid" to item.pid,
                    "paper_width" to width, "print_mode" to "poll",
                )
                "bluetooth" -> mapOf(
                    "name" to name, "type" to role, "connection" to "bluetooth",
                    "mac" to item.mac, "encoding" to "utf-8",
                    "paper_width" to width, "print_mode" to "poll",
                )
                else -> mapOf(
                    "name" to name, "type" to role, "connection" to "lan",
                    "ip_address" to item.ipAddress, "port" to (item.port ?: 9100),
                    "paper_width" to width, "print_mode" to "poll",
                )
            }
            val result = api.createPrinter(payload)
            if (result.ok) {
                // The returned flag picks the toast; false selects the message telling the user to
                // start the service first.
                val liveResync = PrinterAgentService.requestResync()
                Toast.makeText(
                    this@DiscoveryActivity,
                    if (liveResync) "✓ เพิ่ม \"$name\" แล้ว — กำลังซิงก์" else "✓ เพิ่ม \"$name\" แล้ว — บริการยังไม่ทำงาน (เปิดก่อน)",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // On failure, the HTTP status goes in the title and the server error, or a generic
                // text, in the body.
                AlertDialog.Builder(this@DiscoveryActivity)
                    .setTitle("เพิ่มไม่สำเร็จ (HTTP ${result.status})")
                    .setMessage(result.error ?: "เกิดข้อผิดพลาด")
                    .setPositiveButton("ตกลง", null)
                    .show()
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_discovery, parent, false)
            return Holder(v)
        }
        override fun getItemCount() = items.size
        /**
         * Row text is built per connection type, with the test message shown below it as the meta
         * line.
         */
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = items[pos]
            h.target.text = when (item.connection) {
                "usb" -> "USB ${item.vid}:${item.pid}" + (item.product?.let { " — $it" } ?: "")
                "bluetooth" -> "Bluetooth — " + (item.product ?: item.mac)
                else -> "LAN ${item.ipAddress}:${item.port ?: 9100}"
            }
            h.meta.text = item.testMessage ?: ""
            // Listeners are reset on every bind so a recycled row acts on the item now at that
            // position, not the one it showed before.
            h.btnReceipt.setOnClickListener { promptAdd(item, "receipt") }
            h.btnKitchen.setOnClickListener { promptAdd(item, "kitchen") }
        }
    }

    /**
     * Looks up the row's views once per holder so binding doesn't search the layout again.
     */
    private class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val target: TextView = v.findViewById(R.id.tv_target)
        val meta: TextView = v.findViewById(R.id.tv_meta)
        val btnReceipt: MaterialButton = v.findViewById(R.id.btn_add_receipt)
        val btnKitchen: MaterialButton = v.findViewById(R.id.btn_add_kitchen)
    }
}
