/* Stand-ins for the platform channel's handler types (the UI's engine is not in this project). */
package handler

import channel.MethodCall
import common.MethodResult

interface MethodCallHandler {
  fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface MessageHandler {
  fun onMessage(message: Any?)
}
