package com.briverix.theglorioussons.ui.premium

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.PremiumRepository
import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.LogoutUtils

/**
 * The subscription screen: what a subscription gives, by section, and the way out (logout) for a
 * user who has none.
 */
class PremiumViewModel(
    private val premiumRepository: PremiumRepository,
    private val logoutUtils: LogoutUtils
) : BaseViewModel() {

    private val _sectionsLiveData = MutableLiveData<Map<SectionModel, List<PurchaseRewardModel>>>()
    private val _sectionsFailureLiveData = MutableLiveData<Boolean>()
    private val _logoutLiveData = MutableLiveData<Boolean>()

    /** Each section with its items, in the order they are shown. */
    val sectionsLiveData: LiveData<Map<SectionModel, List<PurchaseRewardModel>>> get() = _sectionsLiveData
    /** True when the sections could not be read. */
    val sectionsFailureLiveData: LiveData<Boolean> get() = _sectionsFailureLiveData
    val logoutLiveData: LiveData<Boolean> get() = _logoutLiveData

    fun getSections() {
        premiumRepository.getSections { sections ->
            if (sections != null) {
                _sectionsLiveData.postValue(sections)
            } else {
                _sectionsFailureLiveData.postValue(true)
            }
        }
    }

    fun logout() {
        logoutUtils.logOut()
        _logoutLiveData.value = true
    }
}
