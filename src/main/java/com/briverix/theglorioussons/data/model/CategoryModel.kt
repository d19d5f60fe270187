/*
 * Pairs one Category with a replaceable list of items, usable as content.
 */
package com.briverix.theglorioussons.data.model

import com.briverix.theglorioussons.data.model.collection.ContentModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel

data class CategoryModel(
    val category: Category
    , var data: List<BaseModel>
) : ContentModel()
