/* Stand-in for the platform channel's reply. */
package common

interface MethodResult {
  fun success(result: Any?)
  fun failure(code: String, message: String?, details: Any?)
  fun notImplemented()
}
