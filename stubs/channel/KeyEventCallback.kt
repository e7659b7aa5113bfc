/* Stand-in for the UI engine's key event callback. */
package keyevent

fun interface KeyEventCallback {
  fun onKeyEvent(handled: Boolean)
}
