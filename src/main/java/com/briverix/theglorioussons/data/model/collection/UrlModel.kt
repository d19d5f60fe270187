package com.briverix.theglorioussons.data.model.collection

/**
 * A reward's web content: the address to open and the title to show with it.
 */
data class UrlModel(
    val data: String,
    val title: String
)
