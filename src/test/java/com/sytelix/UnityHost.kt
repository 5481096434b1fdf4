package com.sytelix

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

// Unity's currentActivity, on a device with Robolectric's media store.
fun unityActivity(): Activity {
    Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    return UnityPlayer.currentActivity
}

// Makes a network of this ConnectivityManager type the active one, or none for null.
fun setActiveNetwork(activity: Activity, type: Int?) {
    val info = type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) }
    shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
}

// Copies the file into Robolectric's media store and gives its content: URI.
fun addToMediaStore(activity: Activity, file: File): Uri {
    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, file.name) }
    val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    activity.contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) }
    return uri
}

// Answers the permission request with the permission's current state.
fun answerPermissionRequest(activity: Activity, request: Intent) {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(activity.checkSelfPermission(permission))))
}
