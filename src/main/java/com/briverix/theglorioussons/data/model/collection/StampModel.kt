/*
 * Holds a stamp record's id, name, date, photo and stamp strings plus an active flag that defaults
 * to false.
 */
package com.briverix.theglorioussons.data.model.collection

import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class StampModel(
    var id: String?,
    var name: String?,
    var date: String?,
    var photo: String?,
    var stamp: String?,
    var isActive: Boolean = false
) : BaseModel() {
}
