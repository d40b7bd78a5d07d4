/*
 * Runs an in-app self-update. check fetches settings rows from api, and applySettings decides
 * whether to offer an update and builds the APK URL. The UI observes ui as it moves through Phase.
 * start checks the install permission, then downloadAndInstall fetches the APK on the IO
 * dispatcher, verifies it and commits it through a PackageInstaller session. That session reports
 * to InstallResultReceiver, and handleInstallResult interprets such result intents. When the
 * session cannot be used, an ACTION_VIEW install through FileProvider is tried instead. apkUrl,
 * apkFile and continueAfterPermission carry state between these calls, so start only works after
 * applySettings has set a URL.
 */
package com.fenneria.update

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.fenneria.data.Api
import com.fenneria.ui.AppSettings
import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppUpdate(
    private val app: Application,
    private val api: Api,
) {
    enum class Phase { Hidden, Ready, NeedPermission, Downloading, Installing, Failed }

    data class Ui(
        val phase: Phase = Phase.Hidden,
        val versionName: String = "",
        val notes: String = "",
        val force: Boolean = false,
        val progress: Float = 0f,
        val error: String? = null,
        val remoteCode: Int = 0,
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * launched bodies on the main thread, and only the download block moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes downloadAndInstall, so two quick start calls cannot write the same destination
     * file at once.
     */
    private val mutex = Mutex()
    private val prefs = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private var apkUrl: String = ""
    private var apkFile: File? = null
    /**
     * Set by openInstallPermission and cleared by onActivityResume once the permission is granted,
     * so returning from the settings screen resumes the update.
     */
    private var continueAfterPermission = false

    fun check() {
        scope.launch {
            // A failed or null settings call ends the check quietly and leaves ui unchanged.
            val rows = runCatching { api.settings() }.getOrNull() ?: return@launch
            AppSettings.applyPublic(rows)
            applySettings(rows)
        }
    }

    fun onActivityResume(context: Context) {
        // If the permission is still missing, the flag stays set, so the next resume checks again.
        if (!continueAfterPermission) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) return
        continueAfterPermission = false
        start(context)
    }

    fun dismiss() {
        // A forced update cannot be dismissed. Otherwise the remote code is stored, and
        // applySettings then skips that code and any lower one. For example, after dismissing 30,
        // a remote 30 stays hidden but 31 shows again.
        if (_ui.value.force) return
        val code = _ui.value.remoteCode
        if (code > 0) prefs.edit().putInt(PREF_DISMISSED, code).apply()
        _ui.value = Ui()
    }

    fun openInstallPermission(context: Context) {
        continueAfterPermission = true
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun start(context: Context) {
        val s = _ui.value
        // Ignores repeat taps while a download or install is running.
        if (s.phase == Phase.Downloading || s.phase == Phase.Installing) return
        if (apkUrl.isBlank()) {
            _ui.update { it.copy(phase = Phase.Failed, error = "no_url") }
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            _ui.update { it.copy(phase = Phase.NeedPermission) }
            return
        }
        scope.launch { downloadAndInstall() }
    }

    fun handleInstallResult(context: Context, intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // A missing status extra defaults to STATUS_FAILURE and goes to the fallback branch.
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> relaunch(context)
            // The system needs the user to confirm. It supplies the confirmation activity in
            // EXTRA_INTENT, which is launched as a new task because context may not be an
            // activity.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val ui = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (ui != null) {
                    ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(ui) }
                } else {
                    fallbackViewInstall(context)
                }
            }
            // When the user cancels, the phase goes back to Ready so the update can be started
            // again.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                _ui.update { it.copy(phase = Phase.Ready, progress = 0f, error = null) }
            }
            else -> fallbackViewInstall(context)
        }
    }

    private fun applySettings(rows: List<com.fenneria.data.AppSetting>) {
        val kv = rows.associate { it.key to it.value }
        // A missing or non-numeric code becomes 0 and falls into the branch below.
        val remoteCode = kv["android_version_code"]?.trim()?.toIntOrNull() ?: 0
        if (remoteCode <= 25) {
            // Only an idle prompt is cleared. Downloading, Installing, Failed and NeedPermission
            // states are left as they are.
            if (_ui.value.phase == Phase.Hidden || _ui.value.phase == Phase.Ready) {
                _ui.value = Ui()
            }
            return
        }
        val force = kv["android_force_update"]?.trim() == "1"
        val dismissed = prefs.getInt(PREF_DISMISSED, 0)
        if (!force && dismissed >= remoteCode) return

        // Falls back to the numeric code when no name is given, so 31 displays as "31".
        val name = kv["android_version_name"]?.trim().orEmpty().ifBlank { remoteCode.toString() }
        apkUrl = resolveUrl(kv["android_apk_url"].orEmpty(), remoteCode)
        _ui.update {
            it.copy(
                phase = if (it.phase == Phase.Downloading || it.phase == Phase.Installing) it.phase else Phase.Ready,
                versionName = name,
                notes = kv["android_update_notes"].orEmpty().trim(),
                force = force,
                error = null,
                remoteCode = remoteCode,
            )
        }
    }

    private suspend fun downloadAndInstall() {
        mutex.withLock {
            _ui.update { it.copy(phase = Phase.Downloading, progress = 0f, error = null) }
            val dir = File(app.cacheDir, "update").apply { mkdirs() }
            val dest = File(dir, "true-update.apk")
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Removes any earlier APK so a stale file is never validated or installed.
                    if (dest.exists()) dest.delete()
                    downloadTo(apkUrl, dest) { p ->
                        _ui.update { it.copy(progress = p.toFloat()) }
                    }
                    // Both checks report the same "not_apk" error, so the UI cannot tell a non-APK
                    // from an APK for another package.
                    if (!looksLikeApk(dest)) throw java.io.IOException("not_apk")
                    if (!isOwnPackage(dest)) throw java.io.IOException("not_apk")
                }
            }
            // The partial or rejected file is deleted. The error is the exception message, or
            // "fail" when there is none.
            if (result.isFailure) {
                dest.delete()
                _ui.update {
                    it.copy(
                        phase = Phase.Failed,
                        error = result.exceptionOrNull()?.message ?: "fail",
                    )
                }
                return@withLock
            }
            // Remembered so fallbackViewInstall can reuse the verified file.
            apkFile = dest
            _ui.update { it.copy(phase = Phase.Installing, progress = 1f) }
            val installed = runCatching {
                withContext(Dispatchers.IO) { commitSession(dest) }
            }
            // Only an exception from commitSession leads to the fallback. A successful commit
            // reports its result later, as a broadcast.
            if (installed.isFailure) {
                fallbackViewInstall(app)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isOwnPackage(apk: File): Boolean {
        // An archive the package manager cannot parse yields null and is rejected.
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return false
        return info.packageName == app.packageName
    }

    private fun commitSession(apk: File) {
        val installer = app.packageManager.packageInstaller
        // USER_ACTION_NOT_REQUIRED asks the platform to update without a prompt where it allows
        // this. setDontKillApp asks that the running process be left alive during the install.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setInstallReason(PackageManager.INSTALL_REASON_USER)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                setDontKillApp(true)
            }
        }
        val sessionId = installer.createSession(params)
        // The APK is streamed into the session and fsynced before commit, so the installer reads
        // the complete bytes.
        installer.openSession(sessionId).use { session ->
            session.openWrite("app", 0, apk.length()).use { out ->
                FileInputStream(apk).use { input -> input.copyTo(out) }
                session.fsync(out)
            }
            val intent = Intent(app, InstallResultReceiver::class.java).apply {
                action = ACTION_INSTALL_RESULT
            }
            // FLAG_MUTABLE lets the installer add status extras to the broadcast. Using sessionId
            // as the request code keeps each session's PendingIntent separate.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(app, sessionId, intent, flags)
            session.commit(pi.intentSender)
        }
    }

    private fun fallbackViewInstall(context: Context) {
        val file = apkFile
        // Without a downloaded file there is nothing to hand to a viewer, so this reports
        // "install" as the error.
        if (file == null || !file.exists()) {
            _ui.update { it.copy(phase = Phase.Failed, error = "install") }
            return
        }
        // The authority must match the FileProvider declared as packageName plus ".fileprovider",
        // or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { context.startActivity(intent) }.onFailure {
            _ui.update { it.copy(phase = Phase.Failed, error = "install") }
        }
    }

    private fun relaunch(context: Context) {
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            runCatching { context.startActivity(launch) }
        }
        // The process exits even if no launch intent was found. CLEAR_TASK makes the relaunch
        // start fresh.
        exitProcess(0)
    }

    private fun resolveUrl(raw: String, versionCode: Int): String {
        val trimmed = raw.trim()
        val base = when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> api.apiBase.trimEnd('/') + trimmed
            trimmed.isNotEmpty() -> api.apiBase.trimEnd('/') + "/" + trimmed
            else -> api.apiBase.trimEnd('/') + "/downloads/true-latest.apk"
        }
        // Appends the code with "&" when the URL already has a query, for example "x.apk?v=1&31".
        val sep = if (base.contains("?")) "&" else "?"
        return "$base$sep$versionCode"
    }

    companion object {
        /**
         * Action set on the install result broadcast sent to InstallResultReceiver.
         */
        const val ACTION_INSTALL_RESULT = "com.fenneria.UPDATE_INSTALL_RESULT"
        private const val PREF_DISMISSED = "dismissed_code"
    }
}
