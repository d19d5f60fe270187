/*
 * Two profile kinds: PRIVATE and PUBLIC.
 */
package com.briverix.theglorioussons.util

enum class ProfileType {
    PRIVATE,
    PUBLIC
}
