package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.remote.response.MediaResponse
import com.google.android.gms.tasks.OnFailureListener

/**
 * A failed media fetch reports null, as a missing snapshot does in [MediaSuccessListener].
 */
internal class MediaFailureListener(private val onResult: (List<MediaResponse>?) -> Unit) :
    OnFailureListener {

    override fun onFailure(exception: Exception) {
        onResult(null)
    }
}
