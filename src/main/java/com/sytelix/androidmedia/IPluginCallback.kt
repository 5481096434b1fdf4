package com.sytelix.androidmedia

// Unity implements this (an AndroidJavaProxy) and hands it to PhotoPickerFragment.
interface IPluginCallback {
    fun onMediaPicked(path: String)
    fun onMediaException(message: String?)
    fun onMediaCanceled()
}
