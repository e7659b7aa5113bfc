/* Stand-in for the platform channel's method call. */
package channel

import org.json.JSONObject

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {

  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = when (arguments) {
    is Map<*, *> -> arguments[key]
    is JSONObject -> arguments.opt(key)
    else -> null
  } as T?
}
