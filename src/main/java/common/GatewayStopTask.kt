package common

import android.content.Context
import app.gateway.GatewayConfig
import control.GatewayController

/** Tells the server that the gateway stopped (action "unregister"), trying up to attempts times. */
class GatewayStopTask(
    private val attempts: Int,
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val config: GatewayConfig
) : Runnable {

  override fun run() {
    for (i in 1..attempts) {
      try {
        GatewayController.callApi(config, "unregister")
        return
      } catch (e: Exception) {
        // The next attempt, if any, follows.
      }
    }
  }
}
