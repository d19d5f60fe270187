package com.briverix.theglorioussons.ui.profile.passbook

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * The passport: the signed-in user's QR code as a square bitmap.
 */
class PassbookViewModel(private val profileRepository: ProfileRepository) : BaseViewModel() {

    private val _qrGenerationLiveData = MutableLiveData<Bitmap>()
    private val _loginDataNotAvailableLiveData = MutableLiveData<Boolean>()

    val qrGenerationLiveData: LiveData<Bitmap> get() = _qrGenerationLiveData
    /** True when there is no signed-in profile to make the code from. */
    val loginDataNotAvailableLiveData: LiveData<Boolean> get() = _loginDataNotAvailableLiveData

    /**
     * Encodes the profile's QR code, sized size x size pixels. A profile without one carries its
     * id instead, as the remote profile does (FirebaseProfileManager.updateUserAccount).
     */
    fun generateQR(size: Int) {
        profileRepository.getProfile(getRealm(), false) { profile ->
            val qrCode = profile?.qrCode.takeUnless { it.isNullOrEmpty() } ?: profile?.id
            if (qrCode.isNullOrEmpty()) {
                _loginDataNotAvailableLiveData.postValue(true)
            } else {
                _qrGenerationLiveData.postValue(BarcodeEncoder().encodeBitmap(qrCode, BarcodeFormat.QR_CODE, size, size))
            }
        }
    }
}
