package com.briverix.theglorioussons.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException

/**
 * Saves the bitmap (a stamp's picture) to the device's pictures and gives its content Uri, which
 * other apps can read when it is shared. Throws an IOException when the picture is not saved.
 */
fun Bitmap.getBitmapUriFromStamp(context: Context): Uri {
    val path = MediaStore.Images.Media.insertImage(
        context.contentResolver,
        this,
        "stamp_${System.currentTimeMillis()}",
        null
    ) ?: throw IOException("The picture could not be saved")
    return Uri.parse(path)
}
