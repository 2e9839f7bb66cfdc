/*
 * Checks once per app launch whether a newer build exists and, depending on the update's mandatory
 * flag, quiet hours and the user's settings, either offers to install an already-downloaded APK,
 * downloads it at once, asks the user first, or defers. A background coroutine fetches the version
 * info and then switches to the main thread for dialogs and the download request. A one-shot
 * broadcast receiver waits for that download, checks its SHA-256 against the expected value and
 * opens the system installer. Every step reads or writes the same fixed file in the app's external
 * downloads folder, so only one update file exists at a time.
 */
package com.garmenix.printer.agent.update

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.poller.LatestVersionResponse

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * OTA "check-on-launch" updater
 *
 * Flow:
 *   1. UpdateChecker.checkInBackground(context)
 *   2. laravelClient.latestVersion("android", <versionName>, "viewer")
 *   3. ถ้า LatestVersionResponse.isNewer() = true → handleUpdateFound
 *   4. กด "อัพเดท" → DownloadManager.enqueue(downloadUrl) โหลด APK ลง getExternalFilesDir(DOWNLOADS)
 *   5. BroadcastReceiver ของ DOWNLOAD_COMPLETE ส่ง intent ACTION_VIEW
 *      ด้วย FileProvider URI → user เห็น installer dialog ของ Android
 */
object UpdateChecker {

    /**
     * Used both as the download's MIME type and as the installer intent's data type.
     */
    private const val MIME = "application/vnd.android.package-archive"

    /**
     * Lives in the singleton, so it stays set until the process dies or resetCheckedFlag runs.
     */
    @Volatile private var checkedThisLaunch = false
    /**
     * Written by startDownload just before enqueue and copied into the receiver when it is
     * registered, so a later download replaces it only for receivers registered after it.
     */
    @Volatile private var pendingSha256: String? = null
    /**
     * Uses the IO dispatcher, and is never cancelled, so launched work outlives the calling
     * screen; dialog work is relaunched from it onto Dispatchers.Main.
     */
    private val checkScope = CoroutineScope(Dispatchers.IO)

    /**
     * เรียกแค่ครั้งเดียวต่อ cold start.
     * force = true → bypass cold-start gate
     */
    fun checkInBackground(context: Context, force: Boolean = false) {
        // force skips only this gate; the version check itself always runs again.
        if (!force && checkedThisLaunch) return
        // Set before the request, so a null or failed response still counts as checked for this
        // launch.
        checkedThisLaunch = true
        checkScope.launch {
            val app = GarmeNixApp.from(context)
            // A null response ends the check quietly, with no retry.
            val info = app.laravelClient.latestVersion(
                "android",
                BuildConfig.VERSION_NAME,
                "viewer"
            ) ?: return@launch
            // Both ok and isNewer must be true; a reply without a download URL is also dropped
            // below.
            if (!info.ok || !info.isNewer) return@launch
            if (info.downloadUrl.isNullOrBlank()) return@launch
            handleUpdateFound(context, info)
        }
    }

    /**
     * Auto-download flow helper:
     *   1. **ไฟล์มีใน cache + SHA-256 verify ผ่าน + prompt ได้** → ป็อปอัพ confirm installer
     *   2. **ไม่มี cache + opt-in + (quiet hours หรือ mandatory)** → startDownload
     *   3. **ไม่มี cache + prompt ได้** → promptInstall แบบเดิม; นอกนั้น defer
     */
    private fun handleUpdateFound(context: Context, info: LatestVersionResponse) {
        // Case example: business hours, not mandatory, prompting during business off,
        // auto-download on, no cached file gives quiet=false and canPromptNow=false, so cases 2
        // and 3 both fail and the update is deferred.
        val app = GarmeNixApp.from(context)
        val cached = cachedApkFor(context, info)
        val quiet = app.config.isInQuietHours()
        val canPromptNow = info.mandatory
            || quiet
            || app.config.updatePromptDuringBusiness

        // Checked first, so a valid cached file is never downloaded again while prompting is
        // allowed.
        if (cached != null && canPromptNow) {
            // กรณี (1): ไฟล์พร้อม + อนุญาต prompt → "ดาวน์โหลดเสร็จแล้ว ติดตั้ง?"
            checkScope.launch(Dispatchers.Main) { promptInstallCached(context, info, cached) }
        } else if (cached == null && app.config.updateAutoDownload && (quiet || info.mandatory)) {
            // กรณี (2): ไม่มี cache + opt-in + quiet/mandatory → download ทันที
            checkScope.launch(Dispatchers.Main) { startDownload(context, info) }
        } else if (cached == null && canPromptNow) {
            // กรณี (3): ไม่มี cache + แต่ allow prompt → ปกติแบบเดิม
            checkScope.launch(Dispatchers.Main) { promptInstall(context, info) }
        }
        // else: defer — เช่น business hours + auto-dl ปิด + ไม่ mandatory → รอ user เอง
        else {
            // Nothing is stored for later; the next chance is another checkInBackground call.
            Timber.i("[UpdateChecker] deferring prompt — business hours + no cached file")
        }
    }

    /**
     * เช็ค cache: มี garmenix-viewer-update.apk + SHA-256 match expected.
     * คืน File ของ APK ถ้าพร้อมติดตั้ง, null ถ้าไม่มี, ไม่มี hash ให้ตรวจ หรือ hash mismatch.
     */
    private fun cachedApkFor(
        context: Context,
        info: LatestVersionResponse
    ): File? {
        // Same path as the download destination and launchInstaller, all built from
        // updateFilename.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), updateFilename())
        if (!file.exists()) return null
        val expected = info.sha256
        // When the server sends no hash, the cached file is deleted and never reused, even if
        // intact.
        if (expected == null || !hashMatches(file, expected)) {
            // ไม่มี hash (อาจเป็นไฟล์ของอัพเดทก่อน) หรือ hash mismatch (corrupted/partial) → ลบทิ้ง
            file.delete()
            return null
        }
        return file
    }

    /**
     * Any read error becomes null, which hashMatches treats as a mismatch.
     */
    private fun sha256Hex(file: File): String? = runCatching {
        file.inputStream().use { stream ->
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.read(buf)
                // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur
                // here.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
            // Gives 64 lowercase hex characters; hashMatches compares ignoring case, so an
            // uppercase expected value also matches.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()

    private fun hashMatches(file: File, expected: String): Boolean {
        val actual = sha256Hex(file) ?: return false
        return actual.equals(expected, ignoreCase = true)
    }

    private fun promptInstallCached(
        context: Context,
        info: LatestVersionResponse,
        cachedFile: File
    ) {
        // The cachedFile argument is not used; launchInstaller rebuilds the same path from
        // updateFilename.
        AlertDialog.Builder(context)
            .setTitle("ดาวน์โหลดเสร็จแล้ว: ${info.version}")
            .setMessage("APK พร้อมติดตั้ง — กดเพื่อเริ่ม")
            .setPositiveButton("ติดตั้งเลย") { _, _ ->
                launchInstaller(context)
            }
            .setNegativeButton("ภายหลัง", null)
            .setCancelable(!info.mandatory)
            .show()
    }

    private fun promptInstall(
        context: Context,
        info: LatestVersionResponse
    ) {
        // Release notes are cut to at most 400 characters to keep the dialog short.
        val notes = info.releaseNotes?.take(400) ?: ""
        AlertDialog.Builder(context)
            .setTitle("มีอัพเดทใหม่: ${info.version}")
            .setMessage(
                "เวอร์ชั่นปัจจุบัน: ${BuildConfig.VERSION_NAME}\n" +
                "เวอร์ชั่นใหม่: ${info.version}\n\n" +
                if (notes.isBlank()) "" else "รายละเอียด:\n$notes"
            )
            .setPositiveButton("อัพเดท") { _, _ ->
                startDownload(context, info)
            }
            .setNegativeButton(if (info.mandatory) "ปิดแอป" else "ภายหลัง") { _, _ ->
                if (info.mandatory) (context as? Activity)?.finishAffinity()
            }
            .setCancelable(!info.mandatory)
            .show()
    }

    private fun startDownload(
        context: Context,
        info: LatestVersionResponse
    ) {
        val urlStr = info.downloadUrl ?: return
        val absoluteUrl = if (urlStr.startsWith("http")) urlStr
        else "${GarmeNixApp.from(context).config.laravelHost.trimEnd('/')}$urlStr"

        // An existing file with the same name in that folder may lead DownloadManager to pick a
        // different name, which the receiver would not find.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(absoluteUrl))
            .setTitle("GarmeNix Agent Update ${info.version}")
            .setDescription("กำลังดาวน์โหลด APK ${info.version}")
            .setMimeType(MIME)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                updateFilename()
            )
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

        // Stored before enqueue so registerCompleteReceiver can capture it right after.
        pendingSha256 = info.sha256
        runCatching { dm.enqueue(req) }
            .onSuccess { downloadId ->
                Toast.makeText(context, "กำลังดาวน์โหลด ${info.version}…", Toast.LENGTH_SHORT).show()
                // Registered only after enqueue succeeds, with the id enqueue returned.
                registerCompleteReceiver(context, downloadId)
            }
            .onFailure { e ->
                Toast.makeText(context, "ดาวน์โหลดล้มเหลว: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun registerCompleteReceiver(context: Context, downloadId: Long) {
        // รอ DOWNLOAD_COMPLETE ของ downloadId นี้ แล้วเปิด installer
        val expected = pendingSha256
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // DOWNLOAD_COMPLETE arrives for every download, so other ids are ignored and keep
                // the receiver registered.
                if (completedId != downloadId) return
                // Unregistered before checking, so each receiver fires at most once; a failed
                // unregister is ignored.
                runCatching { receiverContext.unregisterReceiver(this) }
                if (expected != null) {
                    val file = File(
                        receiverContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        updateFilename()
                    )
                    // A missing file skips the hash check here; launchInstaller then logs it and
                    // returns.
                    if (file.exists() && !hashMatches(file, expected)) {
                        Timber.w("[UpdateChecker] SHA-256 mismatch for downloaded file: $file")
                        file.delete()
                        Toast.makeText(receiverContext, "ไฟล์อัพเดทไม่ถูกต้อง", Toast.LENGTH_LONG).show()
                        return
                    }
                }
                launchInstaller(receiverContext)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // On the application context, so a screen closed before the download ends is not held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver for a broadcast not declared as protected needs an export
            // flag.
            context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(receiver, filter)
        }
    }

    private fun launchInstaller(context: Context) {
        val file = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            updateFilename()
        )
        if (!file.exists()) {
            Timber.w("[UpdateChecker] downloaded file missing: $file")
            return
        }
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the file, and nothing here catches it.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME)
            // NEW_TASK is needed because the context may be the application context from the
            // receiver; the read grant lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // A missing installer activity or a refused start shows a toast instead of crashing.
        runCatching { context.startActivity(installIntent) }
            .onFailure { e ->
                Toast.makeText(context, "เปิดตัวติดตั้งไม่ได้: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * A fixed name means a new download overwrites nothing by itself; old files are removed only
     * by cachedApkFor or a hash mismatch.
     */
    private fun updateFilename(): String =
        "garmenix-viewer-update.apk"

    /** Reset cold-start gate */
    fun resetCheckedFlag() { checkedThisLaunch = false }
}
