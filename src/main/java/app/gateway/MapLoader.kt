/*
 * Calls one API action and hands the reply back on the host's UI thread. run builds a
 * GatewayConfig from its fields and calls GatewayController.callApi. It turns the JSONObject reply
 * into nested maps and lists with toValue and posts success. Any exception posts failure with code
 * API_ERROR instead.
 */
package app.gateway

import android.app.Activity
import common.MethodResult
import control.GatewayController
import org.json.JSONArray
import org.json.JSONObject

/** Runs one API action and answers result on the main thread, with the reply as a map. */
class MapLoader(
    private val host: Activity,
    private val url: String,
    private val email: String,
    private val password: String,
    private val action: String,
    private val result: MethodResult
) : Runnable {

  override fun run() {
    try {
      val answer = toValue(GatewayController.callApi(GatewayConfig(url, email, password), action))
      host.runOnUiThread { result.success(answer) }
    } catch (e: Exception) {
      host.runOnUiThread { result.failure("API_ERROR", e.message ?: "Sunucuya ulaşılamadı.", null) }
    }
  }

  /**
   * Converts recursively, so {"a":[1,{"b":2}]} becomes mapOf("a" to listOf(1, mapOf("b" to 2)));
   * any other value is returned as it is.
   */
  private fun toValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
    is JSONArray -> List(value.length()) { toValue(value.get(it)) }
    else -> value
  }
}
