package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

/**
 * type is a ContentType value telling what content holds (a photo reference, a video or a URL);
 * description is shown while the reward is locked and unlocked once it is AVAILABLE.
 */
data class RewardModel(
    val id: String?,
    val description: String?,
    val image: String?,
    val order: Long?,
    val requiredStamps: Long?,
    val title: String?,
    val content: String?,
    val type: String?,
    val unlocked: String?,
    var status: RewardStatus = RewardStatus.LOCKED
) : BaseModel()
