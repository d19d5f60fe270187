package com.briverix.theglorioussons.ui.chat.newchat

import android.app.Dialog
import android.view.View

/**
 * Cancel closes the group name dialog without creating anything.
 */
class DialogCancelClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) = dialog.dismiss()
}
