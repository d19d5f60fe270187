package com.briverix.theglorioussons.data.model

/**
 * Enums cannot be constructed outside their entries; these two are the only instances.
 */
enum class ChatDataType {
    SEARCH_TYPE,
    CONVERSATION_TYPE
}
