/*
 * Lists four kinds of grid content as fixed constants.
 */
package com.briverix.theglorioussons.util.ui

enum class GridSpaceType {
    MEDIA,
    ALBUM,
    MERCH,
    MEMORABILIA
}
