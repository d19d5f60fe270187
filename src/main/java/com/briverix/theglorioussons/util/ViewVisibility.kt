/*
 * Maps each state to its View constant through value() and to a toggle target through opposed();
 * INVISIBLE and GONE both toggle to VISIBLE, while VISIBLE toggles to INVISIBLE.
 */
package com.briverix.theglorioussons.util

import android.view.View

enum class ViewVisibility {
    VISIBLE {
        override fun value(): Int = View.VISIBLE

        override fun opposed(): Int = View.INVISIBLE
    },
    INVISIBLE {
        override fun value(): Int = View.INVISIBLE

        override fun opposed(): Int = View.VISIBLE
    },
    GONE {
        override fun value(): Int = View.GONE

        override fun opposed(): Int = View.VISIBLE
    };

    abstract fun value(): Int

    abstract fun opposed(): Int

}
