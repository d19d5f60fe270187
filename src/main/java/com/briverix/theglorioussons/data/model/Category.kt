/*
 * Enumerates the content categories, and each entry maps itself to a string resource id through
 * title(), so callers can get a display heading from any category without a when-expression.
 */
package com.briverix.theglorioussons.data.model

import com.briverix.theglorioussons.R

enum class Category {
    ALBUMS {
        override fun title(): Int {
            return R.string.albums
        }
    },
    CONCERTS {
        override fun title(): Int {
            return R.string.concerts
        }
    },
    MEMORABILIA {
        override fun title(): Int {
            return R.string.memorabilia
        }
    },
    /**
     * Returns the same resource as MEMORABILIA, so both entries show an identical heading.
     */
    ADD_MEMORABILIA {
        override fun title(): Int {
            return R.string.memorabilia
        }
    },
    STAMPS {
        override fun title(): Int {
            return R.string.stamps
        }
    },
    REWARDS {
        override fun title(): Int {
            return R.string.rewards
        }
    },
    MERCH {
        override fun title(): Int {
            return R.string.merch
        }
    };

    /**
     * Each entry must override this, so adding an entry forces choosing its title resource.
     */
    abstract fun title(): Int
}
