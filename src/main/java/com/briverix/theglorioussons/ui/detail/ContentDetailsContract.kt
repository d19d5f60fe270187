/*
 * Callbacks that memorabilia fragments use to ask their host to show the add, list or detail
 * screen.
 */
package com.briverix.theglorioussons.ui.detail

import android.view.View
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel

interface ContentDetailsContract {

    interface Memorabilia {
        fun onAddMemorabiliaClicked()
        fun onMemorabiliaAdded()
        fun onMemorabiliaClicked(memorabilia: MemorabiliaModel, view: View)
    }
}
