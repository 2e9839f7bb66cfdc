package com.garmenix.printer.agent.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garmenix.printer.agent.databinding.ActivityLogsBinding
import com.garmenix.printer.agent.util.LogBuffer

/** "บันทึก (Logs)" — the app's recent Timber lines kept by [LogBuffer], oldest first. */
class LogActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLogsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnRefreshLogs.setOnClickListener { refresh() }
        binding.btnClearLogs.setOnClickListener {
            LogBuffer.clear()
            refresh()
            Toast.makeText(this, "ล้างบันทึกแล้ว", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val lines = LogBuffer.snapshot()
        binding.tvLogs.text = if (lines.isEmpty()) "(ยังไม่มีบันทึก)" else lines.joinToString("\n")
        // Newest lines are at the bottom.
        binding.scroll.post { binding.scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
