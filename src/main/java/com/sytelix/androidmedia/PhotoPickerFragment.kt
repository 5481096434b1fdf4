/*
 * Lets a host activity pick one image from the gallery and hands back a file path through a shared
 * IPluginCallback. A static call stores the settings in the companion, then either reuses the
 * fragment already on that activity or adds a new one, whose onAttach starts the flow. The flow is
 * a storage-permission check, then a content chooser, then onActivityResult. There the picked
 * image is returned as is, or resized, rotated and written as a new JPEG. All settings, the
 * callback and the current instance live in companion statics, so concurrent picks share them.
 */
package com.sytelix.androidmedia

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log

import androidx.legacy.app.FragmentCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class PhotoPickerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // requestPending is set only when the companion adds a new fragment, so attaching starts
        // one pick. Clearing it first keeps a later re-attach from starting another.
        if (requestPending) {
            requestPending = false
            checkPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant is checked again rather than read from grantResults, so a partial or empty
        // result still counts as denied.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (PermissionUtil.isPermissionGranted(activity, REQUIRED_PERMISSIONS)) {
                dispatchPickPhotoIntent()
            } else {
                callback?.onMediaException("Gallery permissons denied.")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_PHOTO) {
            // Result codes other than OK and CANCELED produce no callback at all.
            if (resultCode == Activity.RESULT_OK) {
                // With no URI, no path or no photo to decode, the caller gets an exception.
                data?.data?.let { uri ->
                    getPath(activity, uri)?.let { path ->
                        if (!doResize()) {
                            callback?.onMediaPicked(path)
                            return
                        }
                        try {
                            // If the stream opens as null or resizeBitmap returns null, nothing
                            // inside runs and the caller gets no callback.
                            activity.contentResolver.openInputStream(uri)?.use {
                                resizeBitmap(path, maxWidthHeight)?.let { bmp ->
                                    Log.d(TAG, "Resized. Width: ${bmp.width}, Height: ${bmp.height}")
                                    Log.d(TAG, "Path: $path")
                                    // Rotation runs on the resized bitmap, before it is compressed
                                    // into the new file.
                                    val finalBmp = rotateImageIfRequired(bmp, path)
                                    val newPhotoFile = createImageFile(finalBmp)
                                    callback?.onMediaPicked(newPhotoFile.absolutePath)
                                }
                            }
                        } catch (ex: Exception) {
                            Log.e(TAG, "ex.message")
                            callback?.onMediaException(ex.message)
                        }
                    }
                } ?: callback?.onMediaException("Picked photo could not be read.")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Canceled.")
                callback?.onMediaCanceled()
            }
        }
    }

    fun pickPhoto() {
        checkPermissions()
    }

    private fun saveImageFile(file: File, bmp: Bitmap) {
        try {
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, compressionQuality, out)
            }
        } catch (ex: IOException) {
            Log.e(TAG, "$ex.message")
        }
        bmp.recycle()
    }

    private fun checkPermissions() {
        // Below API 23, permissions are granted at install, so the chooser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.isPermissionGranted(activity, REQUIRED_PERMISSIONS)) {
                // The answer arrives in onRequestPermissionsResult, which opens the chooser on
                // success.
                FragmentCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_PERMISSIONS)
                return
            }
        }
        dispatchPickPhotoIntent()
    }

    private fun dispatchPickPhotoIntent() {
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        // The chosen image comes back to onActivityResult under REQUEST_PICK_PHOTO.
        startActivityForResult(Intent.createChooser(intent, "Choose Picture"), REQUEST_PICK_PHOTO)
    }

    @Throws(IOException::class)
    private fun createImageFile(bmp: Bitmap): File {
        // The timestamp has one-second resolution, so two saves in the same second map to the same
        // file name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // This throws if the fragment is no longer attached; onActivityResult catches it as an
        // exception.
        val storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File(storageDir, "JPEG_${timeStamp}_.jpg")
        try {
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, compressionQuality, out)
            }
        } catch (ex: IOException) {
            Log.e(TAG, "$ex.message")
            // The exception is rethrown so that the caller's catch block reports it.
            throw ex
        }
        return file
    }

    companion object {
        private const val TAG = "PhotoPickerFragment"
        private const val REQUEST_PERMISSIONS = 9001
        private const val REQUEST_PICK_PHOTO = 9002

        /**
         * This one permission gates both the request and the post-request check.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Props
        var filePath: String? = null
        var callback: IPluginCallback? = null
        /**
         * The longest side allowed after resizing; any negative value turns resizing off (see
         * doResize).
         */
        var maxWidthHeight: Int = 1024
        /**
         * The JPEG quality passed to Bitmap.compress, from 0 to 100.
         */
        var compressionQuality: Int = 100

        // Instance
        var instance: PhotoPickerFragment? = null

        // Other
        var requestPending = false

        // A negative maxWidthHeight means the picked image is returned unresized
        private fun doResize(): Boolean {
            return maxWidthHeight > -1
        }

        @JvmStatic
        fun attachToActivity(activity: Activity, callback: IPluginCallback, maxWidthHeight: Int = 1024, compressionQuality: Int = 100) {
            // The file path is stored as an empty string.
            pickPhotoAndResize(activity, "", callback, maxWidthHeight, compressionQuality)
        }

        @JvmStatic
        fun pickPhoto(activity: Activity, filePath: String, callback: IPluginCallback) {
            // Passing -1 makes doResize false, so no file is written and the -1 quality is never
            // used.
            pickPhotoAndResize(activity, filePath, callback, -1, -1)
        }

        @JvmStatic
        fun pickPhotoAndResize(activity: Activity, filePath: String, callback: IPluginCallback, maxWidthHeight: Int = 1024, compressionQuality: Int = 100) {
            Companion.filePath = filePath
            Companion.callback = callback
            Companion.maxWidthHeight = maxWidthHeight
            Companion.compressionQuality = compressionQuality

            // A fragment already on this activity is reused and picks at once; settings are shared
            // statics, so the latest call's callback and sizes win.
            instance?.takeIf { it.activity == activity }?.let {
                it.pickPhoto()
            } ?: run {
                // The fragment transaction commits asynchronously, so picking cannot start here;
                // onAttach sees this flag and starts it.
                requestPending = true
                PhotoPickerFragment().let { instance ->
                    Companion.instance = instance
                    activity.fragmentManager.beginTransaction().run {
                        add(instance, TAG)
                        commit()
                    }
                }
            }
        }
    }
}
