/* Plays the UI's engine, which this project lacks; see the README. */
import channel.MethodCall
import com.velifiliz.smsgateway.MainActivity
import com.velifiliz.smsgateway.SmsGatewayService
import common.MethodResult
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import server.GatewayServer

/**
 * Reads the file named by the "calls" system property and plays each non-blank line against one
 * local GatewayServer and one MainActivity. A line is either "account email password", "sms phone
 * text", or a channel method name followed by optional JSON arguments.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayExample {
  @Test fun run() {
    val server = GatewayServer()
    val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var service: ServiceController<SmsGatewayService>? = null
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      // Appending "" guarantees a second element, so a line holding only a method name gives rest
      // "" (for example "checkDevice" gives method "checkDevice" and rest "").
      val (method, rest) = line.trim().split(" ", limit = 2) + ""
      when (method) {
        "account" -> rest.split(" ").let { server.email = it[0]; server.password = it[1] }
        "sms" -> server.sms(rest.substringBefore(" "), rest.substringAfter(" ", ""))
        else -> {
          // SERVER in the arguments is replaced by the server's root address, so a script can name
          // the server before its port is known; empty arguments become an empty object.
          val args = JSONObject(rest.ifEmpty { "{}" }.replace("SERVER", server.root))
          app.methodCallHandler.onMethodCall(MethodCall(method, args), object : MethodResult {
            override fun success(result: Any?) = println("$method -> $result")
            // Failures and notImplemented are printed through success, as "method -> code:
            // message".
            override fun failure(code: String, message: String?, details: Any?) = success("$code: $message")
            override fun notImplemented() = success("notImplemented")
          })
          // Android's part: a service the app asks for starts or stops.
          shadowOf(app).nextStoppedService?.let { service?.destroy() }
          // The started service is built from the intent the app passed and given one start
          // command; the controller is kept so that a later stop request can destroy it.
          shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(SmsGatewayService::class.java, it).create().startCommand(0, 1) }
          // The pause gives background work started by the call time to finish. Idling the main
          // looper then delivers replies that were posted to the UI thread.
          Thread.sleep(1000)
          shadowOf(app.mainLooper).idle()
        }
      }
    }
  }
}
