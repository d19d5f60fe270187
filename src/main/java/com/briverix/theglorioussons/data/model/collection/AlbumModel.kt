package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

/**
 * isActive marks an album chosen on the selection screen; placeholders fill empty album slots and
 * carry their drawable in imageDrawableRes.
 */
data class AlbumModel(
    var id: String,
    var title: String?,
    var subtitle: String?,
    var order: Long?,
    var image: String?,
    var isActive: Boolean = false,
    var isPlaceholder: Boolean = false,
    var imageDrawableRes: Int? = null
) : BaseModel()
