package com.garmenix.printer.agent.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityReadinessBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shown after an agent claim: the link to the store, this agent's config and its first printer. */
class ReadinessActivity : AppCompatActivity() {
    private lateinit var binding: ActivityReadinessBinding
    private var printer: PrinterCacheEntity? = null
    private var loader: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadinessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val app = GarmeNixApp.from(this)

        binding.tvStep.text = "ขั้นตอนสุดท้าย"
        binding.tvSubtitle.text = "เชื่อมต่อกับ ${app.identity.name.ifBlank { "ร้านของคุณ" }} แล้ว — พิมพ์ทดสอบเพื่อตรวจเครื่องพิมพ์"
        val connected = app.identity.hasToken && app.identity.approved
        binding.tvConnected.text = when {
            connected              -> "● เชื่อมต่อแล้ว · ${app.config.laravelHost}"
            app.identity.hasToken  -> "● รออนุมัติ · ${app.config.laravelHost}"
            else                   -> "○ ยังไม่ได้จับคู่"
        }
        binding.tvConnected.setTextColor(
            ContextCompat.getColor(this, if (connected) R.color.success_green else R.color.ink_muted)
        )
        binding.tvConfig.text = "บริการพิมพ์: ${if (app.config.printerEnabled) "เปิด" else "ปิด"} · " +
            "ดึงงานทุก ${app.config.pollIntervalMs} ms · พอร์ต ${app.config.serverPort}"

        binding.btnTest.setOnClickListener {
            val p = printer ?: return@setOnClickListener
            lifecycleScope.launch {
                binding.progress.visibility = View.VISIBLE
                runTestPrint(app, p, this@ReadinessActivity)
                binding.progress.visibility = View.GONE
            }
        }
        binding.btnPrimary.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        binding.btnSecondary.setOnClickListener {
            startActivity(Intent(this, PrintersListActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loader?.cancel()
        loader = lifecycleScope.launch {
            binding.progress.visibility = View.VISIBLE
            // Right after a claim the service is still on its first sync, so the cache is polled
            // for up to 20 s until a printer shows up.
            for (i in 0 until 10) {
                if (showPrinter()) break
                delay(2000)
            }
            binding.progress.visibility = View.GONE
        }
    }

    /** Fills the printer card from the cache; false while the cache is empty. */
    private suspend fun showPrinter(): Boolean {
        val rows = GarmeNixApp.from(this).db.printerCacheDao().all()
        val p = rows.firstOrNull()
        printer = p
        binding.btnTest.isEnabled = p != null
        binding.tvTitle.text = if (p != null) "พร้อมใช้งาน" else "รอข้อมูลเครื่องพิมพ์…"
        if (p == null) {
            binding.tvPrinterName.text = "ยังไม่พบเครื่องพิมพ์"
            binding.tvPrinterDetail.text = "เพิ่มหรือค้นหาเครื่องพิมพ์ได้ที่หน้า เครื่องพิมพ์"
            return false
        }
        binding.tvPrinterName.text = p.name
        val target = when (p.type) {
            "sunmi_builtin" -> "เครื่องในตัว"
            "usb" -> "USB ${p.vid ?: "?"}:${p.pid ?: "?"}"
            "bluetooth" -> "Bluetooth ${p.mac ?: ""}".trim()
            else -> "LAN ${p.ip ?: "?"}:${p.port ?: 9100}"
        }
        binding.tvPrinterDetail.text = "$target · ${p.role} · ${p.paperWidth}mm" +
            if (rows.size > 1) " (+${rows.size - 1} เครื่อง)" else ""
        return true
    }
}
