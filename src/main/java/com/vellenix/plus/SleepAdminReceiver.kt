/*
 * Device admin receiver with no overrides, relying on the DeviceAdminReceiver defaults.
 */
package com.vellenix.plus

import android.app.admin.DeviceAdminReceiver

class SleepAdminReceiver : DeviceAdminReceiver()
