/*
 * Checks a scanned merchandise code and publishes the outcome as a single-event LiveData for the
 * scanner screen. Blank text, or text that doesn't split into exactly two parts, posts FAILURE at
 * once. Otherwise the repository checks the id and code pair; on SUCCESS the profile's merch count
 * is updated before the result is posted.
 */
package com.briverix.theglorioussons.ui.scanner

import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.SingleEvent

class QRScannerViewModel(
        private val merchandiseRepository: MerchandiseRepository,
        private val profileRepository: ProfileRepository
) : BaseViewModel(), QRScannerContract.Event, QRScannerContract.Observable {

    /**
     * Written with postValue, which accepts updates from any thread, including the repository
     * callback.
     */
    private val merchScannerLiveData = MutableLiveData<SingleEvent<MerchQrScannerResult>>()

    override fun getScannerLiveData(): MutableLiveData<SingleEvent<MerchQrScannerResult>> {
        return merchScannerLiveData
    }

    override fun onScannerResult(scannerResult: String?) {
        if (scannerResult.isNullOrEmpty() || scannerResult.isNullOrBlank()) {
            merchScannerLiveData.postValue(SingleEvent(MerchQrScannerResult.FAILURE))
        } else {

            // Expected QR content: <merchId>-<code>
            val splitResult = scannerResult.split("-")
            // For example, "12-ABC" gives ["12", "ABC"] and passes, while "12-A-B" gives three
            // parts and text with no dash gives one, and both post FAILURE.
            if (splitResult.isNotEmpty() && splitResult.size == 2) {
                val merchId = splitResult[0]
                val code = splitResult[1]

                merchandiseRepository.fetchMerchQrData(
                        merchId,
                        code,
                        {
                            // The merch count is updated only on SUCCESS, and that call is made
                            // before the result is posted.
                            if (it == MerchQrScannerResult.SUCCESS)
                                profileRepository.updateMerchCount(merchId)
                            merchScannerLiveData.postValue(SingleEvent(it))
                        }
                )
            } else {
                merchScannerLiveData.postValue(SingleEvent(MerchQrScannerResult.FAILURE))
            }
        }
    }
}
