/*
 * Hosts the channel's method handler and answers device checks. onCreate installs
 * GatewayMethodHandler, so calls can reach methodCallHandler only after creation. A permission
 * request parks its MethodResult in pendingPermissionResult. onRequestPermissionsResult answers it
 * with deviceInfo when the matching request code comes back.
 */
package com.velifiliz.smsgateway

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import app.gateway.GatewayMethodHandler
import common.MethodResult
import handler.MethodCallHandler
import java.util.concurrent.Executors

/** The start: GatewayMethodHandler serves its channel's calls. */
class MainActivity : Activity() {
  @JvmField val executor = Executors.newSingleThreadExecutor()
  @JvmField var pendingPermissionResult: MethodResult? = null
  @JvmField val permissionRequestCode = 4101
  lateinit var methodCallHandler: MethodCallHandler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    methodCallHandler = GatewayMethodHandler(this)
  }

  /**
   * Only results for permissionRequestCode are answered. Clearing the field afterwards makes a
   * second result for the same code reply to nothing.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode == permissionRequestCode) {
      pendingPermissionResult?.success(deviceInfo())
      pendingPermissionResult = null
    }
  }

  /**
   * batteryExempt is false when PowerManager is unavailable, because null == true is false.
   */
  fun deviceInfo() = mapOf(
      "model" to Build.MODEL,
      "manufacturer" to Build.MANUFACTURER,
      "sdk" to Build.VERSION.SDK_INT,
      "smsPermission" to (checkSelfPermission(SEND_SMS) == PERMISSION_GRANTED),
      "callLogPermission" to (checkSelfPermission(READ_CALL_LOG) == PERMISSION_GRANTED),
      "batteryExempt" to (getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true)
  )
}
