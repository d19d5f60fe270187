/*
 * Divides the scanner view model's surface into the event the screen sends with the scanned text
 * and the LiveData it watches for the outcome.
 */
package com.briverix.theglorioussons.ui.scanner

import androidx.lifecycle.LiveData
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface QRScannerContract {

    interface Observable {
        fun getScannerLiveData(): LiveData<SingleEvent<MerchQrScannerResult>>
    }

    interface Event {
        fun onScannerResult(scannerResult: String?)
    }
}
