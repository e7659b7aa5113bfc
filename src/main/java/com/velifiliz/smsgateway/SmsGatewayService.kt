/*
 * Runs the gateway as a foreground service with one worker thread. A START intent posts a
 * notification and starts pollLoop. Each round posts "poll" with the acks saved from the previous
 * round, sends every SMS the reply lists and saves their results as pending_ack. Status, counters
 * and last error go to the "smsgateway" preferences, the same file GatewayController keeps its
 * config in. A 401 reply records a forced logout and stops the service, and onDestroy interrupts
 * the worker.
 */
package com.velifiliz.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import control.GatewayApiException
import control.GatewayController
import org.json.JSONObject

/** Polls the API in the foreground, sends the SMS it is handed and acks them with the next poll. */
class SmsGatewayService : Service() {
  companion object {
    /**
     * Volatile so other threads see the change; it is set on start and cleared in onDestroy.
     */
    @JvmField @Volatile var running = false
  }

  private var worker: Thread? = null
  private val sp by lazy { getSharedPreferences("smsgateway", MODE_PRIVATE) }

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The worker check makes repeated START commands do nothing while a worker exists; on Android
    // O and later the notification needs a channel first.
    if (intent?.action == "com.example.smsgateway.START" && worker == null) {
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("gateway", "SMS Gateway", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(this, "gateway")
      } else @Suppress("DEPRECATION") Notification.Builder(this)
      startForeground(1, builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("SMS Gateway").build())
      running = true
      worker = Thread(::pollLoop).apply { start() }
    }
    return START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    running = false
    worker?.interrupt()
  }

  private fun pollLoop() {
    while (!Thread.currentThread().isInterrupted) {
      val ack = JSONObject()
      try {
        // The saved acks are removed only after a poll succeeds, so a failed poll sends the same
        // acks again next round.
        val answer = GatewayController.callApi(GatewayController.loadConfig(this), "poll", sp.getString("pending_ack", null))
        sp.edit().remove("pending_ack").putString("status", "Sunucuya bağlı.").commit()
        val messages = answer.getJSONArray("messages")
        for (i in 0 until messages.length()) {
          val sms = messages.getJSONObject(i)
          ack.put(sms.getString("id"), send(sms.getString("phone"), sms.getString("text")))
        }
        // The next poll, which carries these acks, follows at once.
        if (ack.length() > 0 && sp.edit().putString("pending_ack", ack.toString()).commit()) continue
      } catch (e: Exception) {
        if (e is GatewayApiException && e.status == 401) {
          sp.edit().putString("force_logout_reason", e.message).putString("status", "Oturum sonlandırıldı.").commit()
          return stopSelf()
        }
        sp.edit().putString("last_error", e.message ?: e.toString()).putString("status", "Sunucuya ulaşılamadı.").commit()
      }
      try {
        Thread.sleep(15_000)
      } catch (e: InterruptedException) {
        // An interrupt during the sleep ends the loop, because the thrown exception clears the
        // interrupt flag that the while condition checks.
        return
      }
    }
  }

  /**
   * Returns "sent" or "failed" as the ack value for one message and counts it in the matching
   * preference.
   */
  private fun send(phone: String, text: String) = try {
    @Suppress("DEPRECATION") SmsManager.getDefault().sendTextMessage(phone, null, text, null, null)
    sp.edit().putInt("sent_count", sp.getInt("sent_count", 0) + 1).commit()
    "sent"
  } catch (e: Exception) {
    sp.edit().putInt("failed_count", sp.getInt("failed_count", 0) + 1).putString("last_error", e.message ?: e.toString()).commit()
    "failed"
  }
}
