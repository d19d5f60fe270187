package com.briverix.theglorioussons.ui.chat.newchat

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Done in the group name dialog: a name that is empty after trimming keeps the dialog open and
 * shows the error; any other name closes it and opens the member picker for a group of that name.
 */
class DialogDoneClickListener(
    private val dialog: Dialog,
    private val groupNameEditText: TextInputEditText,
    private val groupNameTextInputLayout: TextInputLayout,
    private val activity: NewChatActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val groupName = groupNameEditText.text?.toString()?.trim() ?: ""
        if (groupName.isEmpty()) {
            groupNameTextInputLayout.error = activity.getString(R.string.group_name_empty_error)
        } else {
            dialog.dismiss()
            activity.startActivity(
                Intent(activity, CreateGroupChatActivity::class.java)
                    .putExtra(CreateGroupChatActivity.CREATE_GROUP_CHAT_NAME_EXTRA, groupName)
            )
        }
    }
}
