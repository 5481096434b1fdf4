package com.sytelix.androidmedia

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

// The file path behind a URI that the chooser returns, or null when it has none.
fun getPath(context: Context, uri: Uri): String? {
    if (uri.authority == "com.android.providers.media.documents") {
        // The document id is "<type>:<id>", such as "image:42".
        val id = DocumentsContract.getDocumentId(uri).split(":")[1]
        return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${MediaStore.MediaColumns._ID}=?", arrayOf(id))
    }
    return when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> queryData(context, uri, null, null)
        else -> null
    }
}

private fun queryData(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
    val column = MediaStore.MediaColumns.DATA
    return context.contentResolver.query(uri, arrayOf(column), selection, selectionArgs, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
    }
}

// Decodes the file and scales it down, aspect kept, until its longer side fits maxWidthHeight.
fun resizeBitmap(path: String, maxWidthHeight: Int): Bitmap? {
    val bmp = BitmapFactory.decodeFile(path) ?: return null
    val longerSide = Math.max(bmp.width, bmp.height)
    if (longerSide <= maxWidthHeight) {
        return bmp
    }
    val scale = maxWidthHeight.toFloat() / longerSide
    return Bitmap.createScaledBitmap(bmp, Math.round(bmp.width * scale), Math.round(bmp.height * scale), true)
}

// Turns the bitmap upright by the EXIF orientation of the file at path.
fun rotateImageIfRequired(bmp: Bitmap, path: String): Bitmap {
    val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bmp
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
}
