package com.briverix.theglorioussons.ui.chat.newchat

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

/**
 * Any edit of the group name clears the empty-name error that Done shows.
 */
class GroupNameTextWatcher(private val groupNameTextInputLayout: TextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        groupNameTextInputLayout.error = null
    }
}
