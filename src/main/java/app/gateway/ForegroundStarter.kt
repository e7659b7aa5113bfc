package app.gateway

import android.content.Context
import android.content.Intent

/** Starts a foreground service; Android O and later. */
object ForegroundStarter {
  fun startForegroundService(context: Context, intent: Intent) = context.startForegroundService(intent)
}
