/*
 * Reports the platform name as Android plus the device's SDK API level.
 */
package com.cyvilio.galnerel

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
