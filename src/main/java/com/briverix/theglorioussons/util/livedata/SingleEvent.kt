package com.briverix.theglorioussons.util.livedata

/**
 * LiveData content that is handled once: a second observer, or the same one after a
 * configuration change, gets null.
 */
class SingleEvent<out T>(private val content: T) {
    private var hasBeenHandled = false

    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
