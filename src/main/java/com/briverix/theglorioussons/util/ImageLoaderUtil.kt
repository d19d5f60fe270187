package com.briverix.theglorioussons.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Loads a picture that the user picked (a content or file Uri) into a bitmap, off the main thread,
 * and posts it to [getBitmapLiveData]. A picture that cannot be read posts nothing.
 */
class ImageLoaderUtil(private val context: Context) {

    private var bitmapLiveData = MutableLiveData<Bitmap>()

    fun getBitmapLiveData(): LiveData<Bitmap> = bitmapLiveData

    fun loadPicture(uri: Uri) {
        val liveData = bitmapLiveData
        thread(isDaemon = true, name = "image-loader") {
            val bitmap = try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            bitmap?.let { liveData.postValue(it) }
        }
    }

    /**
     * Forgets the picture: the next screen gets a new, empty LiveData, and a load still running
     * posts to the old one.
     */
    fun clear() {
        bitmapLiveData = MutableLiveData()
    }
}
