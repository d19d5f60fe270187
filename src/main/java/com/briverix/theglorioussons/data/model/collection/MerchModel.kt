package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

/**
 * count is how many of this item the profile owns; it is 0 until copied from the profile.
 */
data class MerchModel(
    val id: String?,
    val image: String?,
    val order: Long?,
    val title: String?,
    var count: Long = 0
) : BaseModel()
