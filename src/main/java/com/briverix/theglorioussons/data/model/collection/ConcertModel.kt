package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

/**
 * active marks a concert the profile has attended, as chosen on the selection screen.
 */
data class ConcertModel(
    var id: String,
    var date: String?,
    var venue: String?,
    var city: String?,
    var country: String?,
    var notes: String?,
    var active: Boolean = false
) : BaseModel()
