/* Stand-in for the gateway server on loopback: the API for one account and a queue of SMS. */
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class GatewayServer(@JvmField var email: String = "", @JvmField var password: String = "") {
  class Sms(val id: Int, val phone: String, val text: String, var state: String = "queued")

  @JvmField val queue = mutableListOf<Sms>()
  @Volatile @JvmField var registered = false
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val root get() = "http://" + http.address.address.hostAddress + ":" + http.address.port

  init {
    http.createContext("/api/mobile/sms-api.php") { exchange ->
      val form = exchange.requestBody.reader().readText().split("&")
          .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val (status, json) = answer(form)
      val bytes = json.toString().toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    http.start()
  }

  @Synchronized fun sms(phone: String, text: String) = queue.add(Sms(queue.size + 1, phone, text))

  fun stop() = http.stop(0)

  private fun count(state: String) = queue.count { it.state == state }

  @Synchronized private fun answer(form: Map<String, String>): Pair<Int, JSONObject> {
    if (form["email"] != email || form["password"] != password) {
      return 401 to JSONObject().put("ok", false).put("error", "E-posta veya şifre hatalı.")
    }
    val out = JSONObject().put("ok", true)
    when (form["action"]) {
      "metrics" -> out.put("queued", count("queued")).put("sent", count("sent")).put("failed", count("failed")).put("registered", registered)
      "poll" -> {
        val ack = JSONObject(form["ack"] ?: "{}")
        queue.forEach { it.state = ack.optString("" + it.id, it.state) }
        registered = true
        out.put("messages", JSONArray(queue.filter { it.state == "queued" }
            .map { JSONObject().put("id", it.id).put("phone", it.phone).put("text", it.text) }))
      }
      "unregister" -> registered = false
      else -> return 400 to JSONObject().put("ok", false).put("error", "Bilinmeyen işlem: " + form["action"])
    }
    return 200 to out
  }
}
