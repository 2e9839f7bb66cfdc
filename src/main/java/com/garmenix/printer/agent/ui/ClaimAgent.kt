/*
 * Pairs the device as a printer agent by sending the host, the token and this device's details to
 * laravelClient.claim. Only a non-null response with ok set stores the returned server URL and
 * identity, turns printing on, starts PrinterAgentService and moves to ReadinessActivity. Any
 * other response leaves the user on SetupActivity with an error toast.
 */
package com.garmenix.printer.agent.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.util.NetworkUtil

/** Claims as a printer agent, saves the config and starts the printer service. */
private suspend fun SetupActivity.claimAgent(host: String, token: String) {
    val app = GarmeNixApp.from(this)
    val response = app.laravelClient.claim(
        host,
        token,
        binding.etAgentName.text?.toString()?.takeIf { it.isNotBlank() },
        app.identity.platform,
        BuildConfig.VERSION_NAME,
        NetworkUtil.localIpv4(),
        app.config.serverPort,
        app.identity.uuid,
    )
    binding.progress.visibility = View.GONE
    if (response != null && response.ok) {
        app.config.laravelHost = response.serverUrl
        app.identity.adoptIdentity(response.uuid, response.apiToken, response.isApproved, response.agentName)
        app.config.printerEnabled = true
        PrinterAgentService.start(this)
        Toast.makeText(this, "จับคู่สำเร็จ ✓", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, ReadinessActivity::class.java))
        finish()
    } else {
        Toast.makeText(this, "Pairing failed — token หมดอายุหรือถูกใช้แล้ว", Toast.LENGTH_LONG).show()
    }
}
