package com.briverix.theglorioussons.ui.main.collection.memorabilia

import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.briverix.theglorioussons.data.GenericError
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import io.realm.Realm
import kotlinx.coroutines.isActive

import java.io.ByteArrayOutputStream
import java.util.UUID

class MemorabiliaViewModel(
    private val memorabiliaRepository: MemorabiliaRepository,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    private lateinit var profileModel: ProfileModel
    private var memorabilia: List<MemorabiliaModel> = emptyList()

    val memorabiliaLiveData: LiveData<SingleEvent<Outcome<List<MemorabiliaModel>>>>
        get() = mutableMemorabiliaLiveData
    private val mutableMemorabiliaLiveData = MutableLiveData<SingleEvent<Outcome<List<MemorabiliaModel>>>>()

    fun onInit(profileModel: ProfileModel, refreshCache: Boolean = true) {
        this.profileModel = profileModel
        if (refreshCache) onRefreshMemorabiliaCache()
    }

    fun onRefreshMemorabiliaCache() {
        // Calls made before onInit are ignored, because profileModel is lateinit and reading it
        // would throw; so are calls after onCleared, which closed the realm.
        if (!this::profileModel.isInitialized || !viewModelScope.isActive) return
        mutableMemorabiliaLiveData.postValue(SingleEvent(Outcome.loading(true)))
        // A null flag counts as not public, so the repository is queried.
        if (profileModel.isPublicProfile == true) {
            memorabilia = profileModel.memorabilia
        } else {
            memorabiliaRepository.getMemorabilia(getRealm()) { memorabiliaList ->
                memorabilia = if (memorabiliaList.isNullOrEmpty()) emptyList() else memorabiliaList
            }
        }
        // Posts whatever memorabilia holds at this point, so the repository result appears only if
        // its callback has already assigned it.
        onProvideMemorabilia()
    }

    /**
     * onInit must run first, because profileModel is read here without the initialized check.
     */
    fun onPictureTaken(bitmap: Bitmap, description: String) {
        mutableMemorabiliaLiveData.postValue(SingleEvent(Outcome.loading(true)))
        val storageRef = FirebaseStorage.getInstance().reference
        // One file per capture, named by profile id and capture time in milliseconds.
        val imageRef = storageRef.child("memorabilia/${profileModel.id}/${System.currentTimeMillis()}.jpg")
        val outputStream = ByteArrayOutputStream()
        // JPEG quality 70 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
        val data = outputStream.toByteArray()
        val uploadTask: UploadTask = imageRef.putBytes(data)
        // The record is created only after the bytes are stored, so it never points at a file that
        // was not uploaded. It is written through a realm of its own, as the screen may have been
        // left and this view model's realm closed by then.
        uploadTask.addOnSuccessListener {
            val memorabilia = MemorabiliaModel(UUID.randomUUID().toString(), imageRef.path, description, profileModel.id)
            profileRepository.updateMemorabilia(memorabilia)
            val realm = Realm.getDefaultInstance()
            memorabiliaRepository.addMemorabilia(realm, memorabilia) { onRefreshMemorabiliaCache() }
            realm.close()
        }.addOnFailureListener {
            // A failed upload ends the loading state with a failure.
            mutableMemorabiliaLiveData.postValue(SingleEvent(Outcome.failure(object : GenericError {})))
        }
    }

    /** ************************************************************************************************
     * Private method(s)
     *************************************************************************************************** */

    private fun onProvideMemorabilia() {
        mutableMemorabiliaLiveData.postValue(SingleEvent(Outcome.success(memorabilia)))
    }

    /** ************************************************************************************************
     * Protected method(s)
     *************************************************************************************************** */

    override fun onCleared() {
        super.onCleared()
        // realm is closed with the ViewModel, so repository calls must not use it after this.
        getRealm().close()
    }
}
