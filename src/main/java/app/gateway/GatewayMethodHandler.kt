/*
 * Routes platform channel method calls from the host activity to SMS gateway actions. These
 * actions read status from the "smsgateway" SharedPreferences, start or stop SmsGatewayService,
 * open system settings, request permissions and battery exemption, and run API calls on the host
 * executor. Starting, stopping and a forced logout share one cleanup: they drop
 * GatewayController.cachedConfig, set "enabled" to false and remove "config" and "pending_ack"
 * with commit. The same class also serves as a message handler. In that role its target is another
 * GatewayMethodHandler, whose own target receives the key event result.
 */
package app.gateway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import channel.MethodCall
import com.velifiliz.smsgateway.MainActivity
import com.velifiliz.smsgateway.SmsGatewayService
import common.GatewayStopTask
import common.MethodResult
import control.GatewayController
import handler.MessageHandler
import handler.MethodCallHandler
import keyevent.KeyEventCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * MainActivity'nin platform kanalı çağrılarını işler; aynı sınıf KeyEventChannel
 * yanıtını da sarılı geri çağrıya iletir.
 */
class GatewayMethodHandler(@JvmField val target: Any) : MethodCallHandler, MessageHandler {

  /**
   * Each branch either answers result at once or hands it on: to a background task, or to the host
   * until the permission reply arrives.
   */
  override fun onMethodCall(call: MethodCall, result: MethodResult) {
    // In this role target must be the MainActivity instance; any other target throws
    // ClassCastException before a branch runs.
    val host = target as MainActivity
    when (call.method) {
      "checkDevice" ->
        result.success(host.deviceInfo())
      "getGatewayStatus" ->
        result.success(mapOf(
            "running" to SmsGatewayService.running,
            "enabled" to host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getBoolean("enabled", false),
            "message" to (host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getString("status", "Servis kapalı.") ?: "Servis kapalı."),
            "sent" to host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getInt("sent_count", 0),
            "failed" to host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getInt("failed_count", 0),
            "lastError" to (host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getString("last_error", null) ?: ""),
            "device" to host.deviceInfo()
        ))

      "consumeForceLogout" -> {
        // Zorunlu çıkış nedeni tek seferlik okunur; varsa servis durdurulup yerel durum temizlenir.
        val sp = host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
        // The reason is removed with commit right after reading, so only the first call after a
        // forced logout returns it and later calls return null.
        val reason = sp.getString("force_logout_reason", null)
        if (reason != null) sp.edit().remove("force_logout_reason").commit()
        if (reason != null) {
          // The cached config is cleared along with the stored one, so no later load can pick up
          // the old in-memory copy.
          GatewayController.cachedConfig = null
          host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("enabled", false)
              .remove("config")
              .remove("pending_ack")
              .commit()
          host.stopService(Intent(host, SmsGatewayService::class.java))
        }
        // Answers with the reason string, or null when no forced logout was pending.
        result.success(reason)
      }

      "startGateway" -> {
        try {
          // Trimmed arguments default to empty strings, which the check below rejects.
          var baseUrl = call.argument<String>("url")?.trim() ?: ""
          val email = call.argument<String>("email")?.trim() ?: ""
          val password = call.argument<String>("password") ?: ""
          // Yalnızca sunucu kökü verildiyse API yolu eklenir.
          if (!baseUrl.endsWith("/api/mobile/sms-api.php") && !baseUrl.endsWith("/api/sms-api.php")) {
            baseUrl = if (baseUrl.endsWith("/")) baseUrl + "api/mobile/sms-api.php"
            else if (!baseUrl.endsWith(".php")) baseUrl + "/api/mobile/sms-api.php"
            else baseUrl
          }
          // A malformed URL throws here and ends in the START_FAILED branch, which also clears
          // stored state.
          val uri = java.net.URI(baseUrl)
          val pathOk = uri.path.endsWith("/api/mobile/sms-api.php") || uri.path.endsWith("/api/sms-api.php")
          // Requires an http or https scheme, a non-empty host, one of the two API paths, and a
          // non-empty email and password.
          if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty() || !pathOk
            || email.isEmpty() || password.isEmpty()) {
            result.failure("INVALID_CONFIG", "Sunucu adresi veya hesap bilgileri geçersiz.", null)
          } else {
            // Any old forced logout reason is cleared before the new config is saved, so a fresh
            // start is not undone by a stale logout.
            host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
                .edit().remove("force_logout_reason").commit()
            GatewayController.saveConfig(host, GatewayConfig(baseUrl, email, password))
            val intent = Intent(host, SmsGatewayService::class.java).setAction("com.example.smsgateway.START")
            // On Android O and later the start goes through ForegroundStarter; older versions use
            // a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              ForegroundStarter.startForegroundService(host, intent)
            } else {
              host.startService(intent)
            }
            result.success(true)
          }
        } catch (e: Exception) {
          // Başlatma başarısızsa kayıtlı yapılandırma ve bekleyen onay temizlenir.
          GatewayController.cachedConfig = null
          // A failure after saveConfig would otherwise leave an enabled flag and a config behind
          // for a service that never started.
          host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("enabled", false)
              .remove("config")
              .remove("pending_ack")
              .commit()
          result.failure("START_FAILED", e.message ?: "Servis başlatılamadı.", null)
        }
      }
      "stopGateway" -> {
        // When the caller omits these flags, both default to true.
        val notify = call.argument<Boolean>("notifyServer") ?: true
        val clearForceLogout = call.argument<Boolean>("clearForceLogout") ?: true
        var config: GatewayConfig? = null
        try {
          // The config is read before the cleanup below removes "config"; otherwise the server
          // notification would have nothing to send. A failed load only leaves config null.
          config = GatewayController.loadConfig(host)
        } catch (e: Exception) {
          // Kayıtlı config yoksa uzak kayıt kaldırma atlanır; yerel durum yine de temizlenir.
        }
        // Passing false keeps the forced logout reason so that consumeForceLogout can still report
        // it.
        if (clearForceLogout) {
          host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
              .edit().remove("force_logout_reason").commit()
        }
        GatewayController.cachedConfig = null
        host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .remove("config")
            .remove("pending_ack")
            .commit()
        host.stopService(Intent(host, SmsGatewayService::class.java))
        // The status text is written after the service is stopped, so getGatewayStatus reports the
        // service as closed.
        host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
            .edit().putString("status", "Servis kapalı.").apply()
        // The server is told about the stop only when asked and when a config was loaded. The
        // request runs on the executor, so the reply does not wait for the network.
        if (notify && config != null) {
          host.executor.execute(GatewayStopTask(1, host, config))
        }
        result.success(true)
      }

      "openAppSettings" -> {
        try {
          host.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + host.packageName)))
          result.success(true)
        } catch (e: Exception) {
          result.failure("SETTINGS_FAILED", e.message ?: "Ayarlar açılamadı.", null)
        }
      }

      "clearLastError" -> {
        host.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
            .edit().remove("last_error").apply()
        result.success(true)
      }

      "requestGatewayPermissions" -> {
        // Eksik izin yoksa cihaz bilgisi hemen döner; varsa sonuç izin yanıtına kadar saklanır.
        val perms = mutableListOf<String>()
        // Only SEND_SMS and READ_CALL_LOG are checked; the request lists just the ones not yet
        // granted.
        if (host.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
          perms.add(Manifest.permission.SEND_SMS)
        }
        if (host.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
          perms.add(Manifest.permission.READ_CALL_LOG)
        }
        if (perms.isEmpty()) {
          result.success(host.deviceInfo())
        } else {
          try {
            // An earlier pending request is answered with device info before it is replaced, so
            // that caller does not wait forever.
            host.pendingPermissionResult?.success(host.deviceInfo())
          } catch (e: Exception) {
            // Eski istek zaten sonlanmış olabilir.
          }
          // The result stays stored until the permission reply for host.permissionRequestCode
          // completes it.
          host.pendingPermissionResult = result
          host.requestPermissions(perms.toTypedArray(), host.permissionRequestCode)
        }
      }

      "requestBatteryExemption" -> {
        // Doğrudan istek açılamazsa genel pil optimizasyonu ayarlarına düşülür.
        val pm = host.getSystemService(Context.POWER_SERVICE) as PowerManager
        // When the app is already exempt, the answer is true and no screen opens.
        if (pm.isIgnoringBatteryOptimizations(host.packageName)) {
          result.success(true)
        } else {
          val ok = try {
            @Suppress("BatteryLife")
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + host.packageName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            host.startActivity(intent)
            true
          } catch (e: Exception) {
            try {
              // Fallback: the general battery optimization list, without the package data.
              val fb = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
              fb.flags = Intent.FLAG_ACTIVITY_NEW_TASK
              host.startActivity(fb)
              true
            } catch (e2: Exception) {
              false
            }
          }
          // The answer is false only when both screens failed to open. True means a screen opened,
          // not that exemption was granted.
          result.success(ok)
        }
      }

      "callGatewayApi" -> {
        // İstek arka planda yürütülür; sonuç görev içinde yanıtlanır.
        val baseUrl = call.argument<String>("url")?.trim() ?: ""
        val email = call.argument<String>("email")?.trim() ?: ""
        val password = call.argument<String>("password") ?: ""
        // With no action given, "metrics" is used.
        val action = call.argument<String>("action")?.trim() ?: "metrics"
        // MapLoader gets the untouched result and must answer it; this branch returns without
        // replying.
        host.executor.execute(MapLoader(host, baseUrl, email, password, action, result))
      }

      else -> result.notImplemented()
    }
  }

  override fun onMessage(message: Any?) {
    // Here target is a wrapping GatewayMethodHandler, and its own target is the KeyEventCallback.
    val wrapper = target as GatewayMethodHandler
    var handled = false
    // A null message, or JSON whose "handled" flag cannot be read, leaves handled false; the
    // callback is always invoked.
    if (message != null) {
      try {
        val jsonMessage = message as JSONObject
        handled = jsonMessage.getBoolean("handled")
      } catch (e: JSONException) {
        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
      }
    }
    (wrapper.target as KeyEventCallback).onKeyEvent(handled)
  }
}
