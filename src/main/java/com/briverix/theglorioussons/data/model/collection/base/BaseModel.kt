package com.briverix.theglorioussons.data.model.collection.base

/**
 * Common supertype of the collection items (albums, concerts, stamps, rewards, merch,
 * memorabilia), so a category or a selection list can hold any of them.
 */
abstract class BaseModel {
}
