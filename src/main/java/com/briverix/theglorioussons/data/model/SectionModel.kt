package com.briverix.theglorioussons.data.model

/**
 * A section of the premium screen: which one it is, and its title.
 */
data class SectionModel(
    val id: String,
    val name: String
)
