/*
 * Lists the two kinds of items SelectionAdapter can show rows for.
 */
package com.briverix.theglorioussons.ui.selection

enum class SelectionType {
    ALBUMS,
    CONCERTS
}
