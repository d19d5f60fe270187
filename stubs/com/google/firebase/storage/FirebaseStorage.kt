// Stand-in for Cloud Storage for Firebase (firebase-storage): the package is not served and its
// servers cannot be reached. Objects are files under the application's files folder
// (files/firebase-storage/<path>); uploads store them, downloadUrl gives the stored file's Uri and
// fails for a missing object. Tasks complete on the main looper.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.onMain
import java.io.File
import java.io.FileNotFoundException

/**
 * getReference("") gives the root reference here and child("") gives a reference to the same
 * object, whereas Firebase rejects an empty location or child path with IllegalArgumentException.
 */
class FirebaseStorage private constructor() {

    val reference: StorageReference get() = StorageReference("")

    fun getReference(location: String): StorageReference = StorageReference(normalize(location))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        internal fun normalize(path: String) = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
    }
}

class StorageException internal constructor(message: String, val errorCode: Int, cause: Throwable? = null) :
    Exception(message, cause) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}

class StorageReference internal constructor(private val fullPath: String) {

    val path: String get() = "/$fullPath"

    fun child(pathString: String): StorageReference = StorageReference(FirebaseStorage.normalize("$fullPath/$pathString"))

    fun putFile(uri: Uri): UploadTask = upload {
        if (uri.scheme == "file") File(uri.path!!).readBytes()
        else application().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException("Cannot read $uri")
    }

    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes }

    val downloadUrl: Task<Uri>
        get() = onMain {
            val file = file()
            if (!file.isFile) throw StorageException("Object does not exist at location $path", StorageException.ERROR_OBJECT_NOT_FOUND)
            Uri.fromFile(file)
        }

    private fun upload(read: () -> ByteArray): UploadTask = UploadTask(onMain {
        require(fullPath.isNotEmpty()) { "Cannot upload to the root reference" }
        val bytes = try {
            read()
        } catch (e: Exception) {
            throw StorageException("Cannot read the upload for $path", StorageException.ERROR_UNKNOWN, e)
        }
        file().apply { parentFile?.mkdirs() }.writeBytes(bytes)
        UploadTask.TaskSnapshot(this, bytes.size.toLong())
    })

    private fun file() = File(application().filesDir, "firebase-storage/$fullPath")

    private fun application() =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
