/*
 * Robolectric tests that drive MainActivity's method handler against a local GatewayServer. They
 * check the replies, the "smsgateway" preferences, and the services and activities the app starts.
 * The test class is itself the MethodResult, so each reply overwrites answer. call() waits for the
 * activity's executor and idles the main looper so that replies posted there arrive before it
 * returns. Service tests build SmsGatewayService from the intent the app started and poll until a
 * condition holds.
 */
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.SEND_SMS
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SmsManager
import app.gateway.GatewayMethodHandler
import channel.MethodCall
import com.velifiliz.smsgateway.MainActivity
import com.velifiliz.smsgateway.SmsGatewayService
import common.MethodResult
import keyevent.KeyEventCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GatewayServer

@RunWith(RobolectricTestRunner::class)
class GatewayTest : MethodResult {
  private var answer: Any? = null
  override fun success(result: Any?) { answer = result }
  override fun failure(code: String, message: String?, details: Any?) { answer = "$code: $message" }
  override fun notImplemented() { answer = "notImplemented" }

  private val server = GatewayServer("a@b.c", "pw")
  private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val sp get() = app.getSharedPreferences("smsgateway", 0)
  private val api get() = server.root + "/api/mobile/sms-api.php"

  @After fun stop() = server.stop()

  private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
    // Reset so that a call that never replies shows as "unanswered", which
    // requestGatewayPermissions relies on.
    answer = "unanswered"
    app.methodCallHandler.onMethodCall(MethodCall(method, mapOf(*args)), this)
    // Waiting on an empty task works because the executor has a single thread: the task finishes
    // only after every earlier one.
    app.executor.submit {}.get()
    shadowOf(app.mainLooper).idle()
    return answer
  }

  private fun start(url: String = server.root) = call("startGateway", "url" to url, "email" to "a@b.c", "password" to "pw")

  private fun stopped() = shadowOf(app).nextStoppedService.component?.shortClassName

  /** Runs the service that startGateway asked for until done(), or 5 s. */
  private fun runService(done: () -> Boolean) {
    val service = Robolectric.buildService(SmsGatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    // Up to 100 checks 50 ms apart, about 5 s; once done() holds, the rest of the loop runs
    // without sleeping.
    for (i in 1..100) if (!done()) Thread.sleep(50)
    service.destroy()
  }

  @Test fun checkDevice() = assertEquals(app.deviceInfo(), call("checkDevice"))

  @Test fun getGatewayStatus() {
    sp.edit().putInt("sent_count", 3).commit()
    // Only sent_count is set, so failed 0, an empty lastError and the stopped state are the
    // expected defaults.
    assertEquals(mapOf("running" to false, "enabled" to false, "message" to "Servis kapalı.", "sent" to 3, "failed" to 0,
        "lastError" to "", "device" to app.deviceInfo()), call("getGatewayStatus"))
  }

  @Test fun startGateway() {
    // A valid start stores the config and the enabled flag and asks for a START service; the
    // stored URL is expected to be server.root plus the API path.
    assertEquals(listOf(true, true, api, "com.example.smsgateway.START"), listOf(start(), sp.all["enabled"],
        JSONObject(sp.getString("config", "")!!).getString("url"), shadowOf(app).nextStartedService.action))
    assertEquals("INVALID_CONFIG: Sunucu adresi veya hesap bilgileri geçersiz.", start("ftp://h"))
    // A URL with a space is expected to fail with START_FAILED (its first 12 characters) and to
    // leave neither enabled nor config stored.
    assertEquals(listOf("START_FAILED", false, null), listOf((start("http://a b") as String).take(12), sp.all["enabled"], sp.all["config"]))
  }

  @Test fun stopGateway() {
    start()
    server.registered = true
    call("stopGateway", "notifyServer" to false)
    // With notifyServer false, the server's registered flag stays true, so no unregister reached
    // it.
    assertEquals(true, server.registered)
    start()
    sp.edit().putString("force_logout_reason", "R").commit()
    call("stopGateway", "clearForceLogout" to false)
    // With clearForceLogout false, the reason survives while the config is removed and enabled
    // turns false.
    assertEquals(mapOf("enabled" to false, "status" to "Servis kapalı.", "force_logout_reason" to "R"), sp.all)
    // The default stop notifies the server, which clears registered, and stops the service.
    assertEquals(listOf(false, ".SmsGatewayService"), listOf(server.registered, stopped()))
  }

  @Test fun openAppSettings() {
    assertEquals(true, call("openAppSettings"))
    assertEquals("package:" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
  }

  @Test fun clearLastError() {
    sp.edit().putString("last_error", "E").commit()
    assertEquals(listOf(true, emptyMap<String, Any>()), listOf(call("clearLastError"), sp.all))
  }

  @Test fun requestGatewayPermissions() {
    call("requestGatewayPermissions")
    val asked = shadowOf(app).lastRequestedPermission
    // The request asks for both permissions and does not answer until the permission result
    // arrives.
    assertEquals(listOf(SEND_SMS, READ_CALL_LOG, "unanswered"), asked.requestedPermissions.toList() + answer)
    shadowOf(app.application).grantPermissions(SEND_SMS, READ_CALL_LOG)
    app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
    // The parked reply is answered with deviceInfo; a second request, with both permissions
    // granted, is expected to answer at once.
    assertEquals(listOf(app.deviceInfo(), app.deviceInfo()), listOf(answer, call("requestGatewayPermissions")))
  }

  @Test fun requestBatteryExemption() {
    val request = { listOf(call("requestBatteryExemption"), shadowOf(app).nextStartedActivity?.action) }
    assertEquals(listOf(true, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), request())
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    // Once the app is exempt, the call still answers true but starts no settings activity.
    assertEquals(listOf(true, null), request())
  }

  @Test fun callGatewayApi() {
    server.sms("1", "A")
    // With no action, the reply is expected to be the server's metrics answer. "send" is unknown
    // to the server, so its 400 error text comes back as API_ERROR.
    assertEquals(listOf(mapOf("ok" to true, "queued" to 1, "sent" to 0, "failed" to 0, "registered" to false), "API_ERROR: Bilinmeyen işlem: send"),
        listOf(null, "send").map { call("callGatewayApi", "url" to api, "email" to "a@b.c", "password" to "pw", "action" to it) })
  }

  @Test fun unknownMethod() = assertEquals("notImplemented", call("reboot"))

  @Test fun keyEventReply() {
    val seen = mutableListOf<Boolean>()
    val handler = GatewayMethodHandler(GatewayMethodHandler(KeyEventCallback { seen.add(it) }))
    handler.onMessage(JSONObject().put("handled", true))
    // {"handled":true} is expected to report true and a null message false.
    handler.onMessage(null)
    assertEquals(listOf(true, false), seen)
  }

  @Test fun servicePollSendsAndAcks() {
    server.sms("+905551112233", "Merhaba")
    server.sms("", "Numarasız")
    start()
    // The loop waits until no message is queued, which happens only after the poll that carries
    // the acks.
    runService { server.queue.none { it.state == "queued" } }
    val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
    // The empty number makes sendTextMessage throw, so the second SMS is acked "failed" with that
    // exception's text as last_error, while the first is the last text that was sent.
    assertEquals(listOf("sent", "failed", 1, 1, "Invalid destinationAddress", "+905551112233", "Merhaba"), server.queue.map { it.state } +
        listOf("sent_count", "failed_count", "last_error").map { sp.all[it] } + sms.destinationAddress + sms.text)
  }

  @Test fun refusedAccountForcesLogoutOnce() {
    server.password = "yeni"
    start()
    runService { sp.contains("force_logout_reason") }
    // A pending ack planted here is expected to be gone afterwards, along with the reason.
    sp.edit().putString("pending_ack", "{}").commit()
    assertEquals(listOf("E-posta veya şifre hatalı.", null, ".SmsGatewayService"),
        listOf(call("consumeForceLogout"), call("consumeForceLogout"), stopped()))
    assertEquals(mapOf("enabled" to false, "status" to "Oturum sonlandırıldı."), sp.all)
  }
}
