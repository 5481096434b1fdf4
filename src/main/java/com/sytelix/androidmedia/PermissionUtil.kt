package com.sytelix.androidmedia

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {

    // True only when every permission is granted.
    fun isPermissionGranted(context: Context, permissions: Array<String>): Boolean {
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
