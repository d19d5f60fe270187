/*
 * Gives each content kind a string code through value(); the codes equal the *_TYPE constants in
 * AppConstant.
 */
package com.briverix.theglorioussons.util

enum class ContentType {
    PHOTO {
        override fun value(): String = "2"
    },
    AUDIO {
        override fun value(): String = "4"
    },
    VIDEO {
        override fun value(): String = "3"
    },
    URL {
        override fun value(): String = "5"
    };

    abstract fun value(): String
}
