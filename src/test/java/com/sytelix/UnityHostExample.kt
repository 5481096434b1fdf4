/*
 * Runs the plug-in once as Unity would and prints what it reports, steered by system properties.
 * network picks the active network, maxWidthHeight the size limit, deny refuses the permission,
 * and photo names the file the gallery hands back. Without photo, the chooser is cancelled.
 */
package com.sytelix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import com.sytelix.androidmedia.IPluginCallback
import com.sytelix.androidmedia.PhotoPickerFragment
import com.sytelix.calminternet.CalmInternetActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// The README's start: plays Unity's part once. It asserts nothing.
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {

    @Test
    fun run() {
        val activity = unityActivity()
        val networkTypes = mapOf("MOBILE" to 0, "WIFI" to 1, "WIMAX" to 6, "ETHERNET" to 9)
        // A missing or unknown network name looks up null, so no network is active.
        setActiveNetwork(activity, networkTypes[System.getProperty("network")])
        println("IsNetwork: ${CalmInternetActivity.IsNetwork("")}, IsCarrierNetwork: ${CalmInternetActivity.IsCarrierNetwork("")}, " +
            "IsWifiNetwork: ${CalmInternetActivity.IsWifiNetwork("")}")

        // The C# side.
        val callback = object : IPluginCallback {
            // Decodes the delivered file to print its pixel size.
            override fun onMediaPicked(path: String) =
                BitmapFactory.decodeFile(path).let { println("onMediaPicked($path): ${it.width} x ${it.height}") }
            override fun onMediaException(message: String?) = println("onMediaException($message)")
            override fun onMediaCanceled() = println("onMediaCanceled()")
        }
        // The limit defaults to 1024 when the property is unset.
        val maxWidthHeight = System.getProperty("maxWidthHeight", "1024").toInt()
        PhotoPickerFragment.pickPhotoAndResize(activity, "", callback, maxWidthHeight, 100)

        // The user taps Allow, or Deny.
        shadowOf(Looper.getMainLooper()).idle()
        if (System.getProperty("deny") == null) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // If no chooser was started, as after a denial, the next started activity is null and the
        // run ends there.
        answerPermissionRequest(activity, shadowOf(activity).nextStartedActivityForResult.intent)

        // The gallery hands back the photo, or is cancelled.
        val chooser = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
        val photo = System.getProperty("photo")
        // The photo is copied into the media store, so the result carries a content: URI.
        val result = photo?.let { Intent().setData(addToMediaStore(activity, File(it))) }
        shadowOf(activity).receiveResult(chooser, if (photo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }
}
