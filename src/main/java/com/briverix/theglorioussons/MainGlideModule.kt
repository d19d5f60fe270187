package com.briverix.theglorioussons

import android.content.Context
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.StorageReference
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * The app's Glide setup. Glide's annotation processor (kapt, see pom.xml) generates GlideApp in
 * this package from it. It lets Glide load Firebase Storage references, which loadImage passes for
 * stored pictures.
 */
@GlideModule
class MainGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(
            StorageReference::class.java,
            InputStream::class.java,
            StorageReferenceModelLoader.Factory(context.applicationContext)
        )
    }

    // Every part is registered here; no library module is read from the manifest.
    override fun isManifestParsingEnabled(): Boolean = false
}

/**
 * Lets Glide load a Firebase Storage reference: it asks the reference for its download Uri and
 * reads that. References are cached by their path.
 */
class StorageReferenceModelLoader(private val context: Context) :
    ModelLoader<StorageReference, InputStream> {

    override fun buildLoadData(
        model: StorageReference,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> =
        ModelLoader.LoadData(ObjectKey(model.path), StorageReferenceFetcher(context, model))

    override fun handles(model: StorageReference): Boolean = true

    class Factory(private val context: Context) : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> =
            StorageReferenceModelLoader(context)

        override fun teardown() {
        }
    }

    /**
     * The download Uri comes back on the main thread; the stream is opened there and handed to
     * Glide, which reads it on its own threads. A file Uri is read as a file, any other through
     * the content resolver.
     */
    private class StorageReferenceFetcher(
        private val context: Context,
        private val reference: StorageReference
    ) : DataFetcher<InputStream> {

        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            reference.downloadUrl
                .addOnSuccessListener { uri ->
                    val opened = try {
                        open(uri)
                    } catch (e: Exception) {
                        return@addOnSuccessListener callback.onLoadFailed(e)
                    }
                    stream = opened
                    callback.onDataReady(opened)
                }
                .addOnFailureListener { callback.onLoadFailed(it) }
        }

        private fun open(uri: Uri): InputStream =
            if (uri.scheme == "file") FileInputStream(uri.path)
            else context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot read $uri")

        override fun cleanup() {
            stream?.close()
            stream = null
        }

        override fun cancel() {
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
