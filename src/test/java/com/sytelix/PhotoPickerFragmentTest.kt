/*
 * Drives PhotoPickerFragment and the MediaUtil functions under Robolectric, with a callback that
 * records every answer in calls. Each flow starts a request, idles the main looper, takes the next
 * activity started for result, and feeds it a result. Photos are real JPEG temp files with a
 * chosen EXIF orientation, so decoding, scaling and rotation work on real bytes.
 */
package com.sytelix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.sytelix.androidmedia.IPluginCallback
import com.sytelix.androidmedia.PhotoPickerFragment
import com.sytelix.androidmedia.getPath
import com.sytelix.androidmedia.resizeBitmap
import com.sytelix.androidmedia.rotateImageIfRequired
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoPickerFragmentTest {

    /**
     * Paths are stored as they are and the other callbacks as "exception <message>" and
     * "canceled", so one list asserts the whole sequence in order.
     */
    private val calls = mutableListOf<String>()
    private val callback = object : IPluginCallback {
        override fun onMediaPicked(path: String) { calls += path }
        override fun onMediaException(message: String?) { calls += "exception $message" }
        override fun onMediaCanceled() { calls += "canceled" }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = unityActivity()
        // Clears the fragment's static instance so that no fragment from an earlier test carries
        // over.
        PhotoPickerFragment.instance = null
    }

    private fun photo(width: Int, height: Int, orientation: Int): File {
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun nextRequest(): Intent {
        // Pending main-looper work runs first, so a request posted by the fragment has been
        // started; the shadow then returns and removes the oldest intent started for result.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun pickPhotoGivesThePickedFilePath() {
        grant()
        PhotoPickerFragment.pickPhoto(activity, "", callback)
        val chooser = nextRequest()
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val file = photo(40, 20, ExifInterface.ORIENTATION_NORMAL)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // A recreated host activity, and a result with no photo.
        activity = unityActivity()
        PhotoPickerFragment.pickPhoto(activity, "", callback)
        // A result with no data is expected to give an exception rather than a path.
        shadowOf(activity).receiveResult(nextRequest(), Activity.RESULT_OK, Intent())
        assertEquals(listOf(file.path, "exception Picked photo could not be read."), calls)
    }

    @Test
    fun attachToActivitySavesAResizedUprightJpeg() {
        grant()
        PhotoPickerFragment.attachToActivity(activity, callback, 100, 90)
        val uri = addToMediaStore(activity, photo(400, 200, ExifInterface.ORIENTATION_ROTATE_90))
        shadowOf(activity).receiveResult(nextRequest(), Activity.RESULT_OK, Intent().setData(uri))
        // single() also checks that exactly one callback arrived.
        val saved = File(calls.single())
        assertEquals(activity.getExternalFilesDir("Pictures"), saved.parentFile)
        val bmp = BitmapFactory.decodeFile(saved.path)
        // The 400 x 200 photo tagged ROTATE_90 is 200 x 400 when upright; scaling its longer side
        // from 400 to 100 (a factor of 0.25) gives 50 x 100.
        assertEquals(listOf(50, 100), listOf(bmp.width, bmp.height))
        // A save that fails gives an exception.
        saved.parentFile.run { deleteRecursively(); createNewFile() }
        PhotoPickerFragment.attachToActivity(activity, callback, 100, 90)
        shadowOf(activity).receiveResult(nextRequest(), Activity.RESULT_OK, Intent().setData(uri))
        // Only the first word is checked, so the exception's message is not pinned.
        assertEquals("exception", calls[1].split(" ")[0])
    }

    @Test
    fun deniedPermissionReportsAnExceptionAndGrantedOpensTheChooser() {
        PhotoPickerFragment.pickPhoto(activity, "", callback)
        // Nothing was granted, so this answer reports the permission as denied.
        answerPermissionRequest(activity, nextRequest())
        assertEquals(listOf("exception Gallery permissons denied."), calls)
        PhotoPickerFragment.pickPhoto(activity, "", callback)
        val request = nextRequest()
        // The grant comes after the request starts but before it is answered, so the answer
        // reports the permission as granted.
        grant()
        answerPermissionRequest(activity, request)
        assertEquals(Intent.ACTION_CHOOSER, nextRequest().action)
    }

    @Test
    fun cancelledChooserReportsCanceled() {
        grant()
        PhotoPickerFragment.pickPhoto(activity, "", callback)
        shadowOf(activity).receiveResult(nextRequest(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf("canceled"), calls)
    }

    @Test
    fun getPathReadsFileContentAndMediaDocumentUris() {
        val file = photo(4, 2, ExifInterface.ORIENTATION_NORMAL)
        val uri = addToMediaStore(activity, file)
        val stored = getPath(activity, uri)!!
        // The media store keeps its own copy, so the test compares lengths, not paths.
        assertEquals(file.length(), File(stored).length())
        // The "image:<id>" document id sends getPath down its media-documents branch, which looks
        // up the row by _ID.
        val document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:${uri.lastPathSegment}")
        assertEquals(stored, getPath(activity, document))
        assertEquals(file.path, getPath(activity, Uri.fromFile(file)))
        assertNull(getPath(activity, Uri.parse("https://example.com/photo.jpg")))
    }

    @Test
    fun resizeKeepsAspectAndRotateTurnsByExif() {
        val small = photo(30, 60, ExifInterface.ORIENTATION_ROTATE_270)
        val kept = resizeBitmap(small.path, 100)!!
        // The longer side, 60, is within 100, so the bitmap comes back unscaled.
        assertEquals(listOf(30, 60), listOf(kept.width, kept.height))
        val scaled = resizeBitmap(small.path, 20)!!
        // The scale is 20/60, so round(10.0) = 10 and round(20.0) = 20.
        assertEquals(listOf(10, 20), listOf(scaled.width, scaled.height))
        val rotated = rotateImageIfRequired(kept, small.path)
        // The ROTATE_270 tag is read from the file, so the 30 x 60 bitmap turns to 60 x 30.
        assertEquals(listOf(60, 30), listOf(rotated.width, rotated.height))
        // An empty file does not decode, so resizeBitmap returns null.
        assertNull(resizeBitmap(File.createTempFile("empty", ".jpg").path, 100))
    }
}
