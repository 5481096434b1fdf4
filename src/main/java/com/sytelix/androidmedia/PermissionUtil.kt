/*
 * True only when the context holds every listed permission; an empty array gives true.
 */
package com.sytelix.androidmedia

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {

    fun isPermissionGranted(context: Context, permissions: Array<String>): Boolean {
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
