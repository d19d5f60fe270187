package com.briverix.theglorioussons.util.livedata

import com.briverix.theglorioussons.data.GenericError

/**
 * State of a loading job as a screen observes it: in progress, done with data, or failed.
 */
sealed class Outcome<T> {
    data class Progress<T>(val loading: Boolean) : Outcome<T>()
    data class Success<T>(val data: T) : Outcome<T>()
    data class Failure<T>(val genericError: GenericError) : Outcome<T>()

    companion object {
        fun <T> loading(isLoading: Boolean): Outcome<T> = Progress(isLoading)

        fun <T> success(data: T): Outcome<T> = Success(data)

        fun <T> failure(genericError: GenericError): Outcome<T> = Failure(genericError)
    }
}
