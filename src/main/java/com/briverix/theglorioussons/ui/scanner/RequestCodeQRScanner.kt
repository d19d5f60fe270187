/*
 * Gives each scanner launch purpose its own request code for startActivityForResult.
 */
package com.briverix.theglorioussons.ui.scanner

enum class RequestCodeQRScanner {

    PASSBOOK {
        override fun value(): Int = 101
    },
    MERCH {
        override fun value(): Int = 102
    };

    abstract fun value(): Int
}
