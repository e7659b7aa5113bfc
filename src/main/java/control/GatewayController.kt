/*
 * Keeps the gateway's config and makes its API calls. saveConfig and loadConfig share cachedConfig
 * and the "config" JSON in the "smsgateway" preferences, so after the first load, later loads skip
 * storage. callApi posts a form-encoded request. Any reply that is not HTTP 200 with "ok": true
 * becomes a GatewayApiException carrying the status.
 */
package control

import android.content.Context
import app.gateway.GatewayConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** A reply that is not "ok": its HTTP status and error text. */
class GatewayApiException(@JvmField val status: Int, message: String) : IOException(message)

/** The stored config and the API call. */
object GatewayController {
  @JvmField @Volatile var cachedConfig: GatewayConfig? = null

  fun saveConfig(context: Context, config: GatewayConfig) {
    cachedConfig = config
    val json = JSONObject().put("url", config.url).put("email", config.email).put("password", config.password)
    context.getSharedPreferences("smsgateway", Context.MODE_PRIVATE)
        .edit().putString("config", json.toString()).putBoolean("enabled", true).commit()
  }

  /**
   * Throws IllegalStateException when no config was ever saved; a successful read fills the cache.
   */
  fun loadConfig(context: Context): GatewayConfig {
    cachedConfig?.let { return it }
    val json = JSONObject(context.getSharedPreferences("smsgateway", Context.MODE_PRIVATE).getString("config", null)
        ?: throw IllegalStateException("Kayıtlı yapılandırma yok."))
    return GatewayConfig(json.getString("url"), json.getString("email"), json.getString("password")).also { cachedConfig = it }
  }

  /** Posts action (and ack) to the API; answers an "ok" reply, else throws. */
  fun callApi(config: GatewayConfig, action: String, ack: String? = null): JSONObject {
    val form = listOfNotNull("email" to config.email, "password" to config.password, "action" to action, ack?.let { "ack" to it })
        .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    val conn = URL(config.url).openConnection() as HttpURLConnection
    conn.doOutput = true // a form-encoded POST
    conn.outputStream.use { it.write(form.toByteArray()) }
    val status = conn.responseCode
    // Statuses from 400 up read the error stream. A body that is not JSON throws JSONException
    // rather than GatewayApiException, and a reply without "error" gives messages such as "HTTP
    // 500".
    val json = JSONObject((if (status < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() })
    if (status != 200 || !json.optBoolean("ok")) throw GatewayApiException(status, json.optString("error", "HTTP $status"))
    return json
  }
}
