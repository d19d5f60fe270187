/*
 * Holds the current user's id, runs profile searches and creates the group channel on the chat
 * client. setCurrentProfileIdAndName should complete before createGroupChat. Until then
 * currentUserId is empty, and it is used both in the channel's unique name and to leave the
 * current user out of the members added. Search results arrive on a callback and are posted to
 * searchLiveData for the activity to observe.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener
import org.json.JSONObject

class CreateGroupChatViewModel(
    private val searchPresenter: SearchPresenter,
    private val profileRepository: ProfileRepository,
    private val blackBoxChatClient: BlackBoxChatClient
) : BaseViewModel() {

    /**
     * Stays empty until the profile callback delivers a profile, and also when that profile's id
     * is null.
     */
    private var currentUserId: String = ""

    private val _searchLiveData: MutableLiveData<List<UserSearchResponse>> = MutableLiveData()
    val searchLiveData: LiveData<List<UserSearchResponse>>
        get() = _searchLiveData

    fun setCurrentProfileIdAndName() {
        profileRepository.getProfile(getRealm(), false) { profile ->
            if (profile != null) {
                this.currentUserId = profile.id ?: ""
                searchPresenter.setCurrentUsername(profile.username)
            }
        }
    }

    fun searchProfile(name: String) {
        // postValue can be called from any thread, so the search callback does not need to run on
        // the main thread.
        searchPresenter.search(name) { profileSearchResponse ->
            _searchLiveData.postValue(profileSearchResponse)
        }
    }

    fun createGroupChat(
        selectedUsers: List<SearchUserModel>,
        friendlyName: String,
        onJoinedChannel: (channel: Channel?) -> Unit
    ) {
        // When channels is null, or the build or the join fails, onJoinedChannel gets null.
        blackBoxChatClient.channels?.channelBuilder()?.run {
            withFriendlyName(friendlyName)
            withUniqueName(generateGroupChatUniqueName(friendlyName))
            withType(Channel.ChannelType.PRIVATE)
            withAttributes(
                JSONObject().accumulate("isGroupChat", "isGroupChat")
            )
            // Join the new channel, add the selected users, then hand the channel back
            build(object : CallbackListener<Channel>() {
                override fun onSuccess(channel: Channel) {
                    channel.join(object : StatusListener() {
                        override fun onSuccess() {
                            // The creator is skipped because they have just joined. The add
                            // listeners ignore each result, and onJoinedChannel runs without
                            // waiting for them, so the chat can open before every member is added.
                            selectedUsers.filter { it.objectId != currentUserId }.forEach { user ->
                                channel.members.addByIdentity(user.objectId, object : StatusListener() {
                                    override fun onSuccess() {}
                                })
                            }
                            onJoinedChannel(channel)
                        }

                        override fun onError(errorInfo: ErrorInfo) = onJoinedChannel(null)
                    })
                }

                override fun onError(errorInfo: ErrorInfo) = onJoinedChannel(null)
            })
        } ?: onJoinedChannel(null)
    }

    private fun generateGroupChatUniqueName(friendlyName: String): String {
        // Whitespace runs are removed and a millisecond timestamp is appended. For example, id
        // "u1" and name "Weekend Plans" give "u1-WeekendPlans-" followed by the current millis, so
        // the same creator reusing a name still gets different unique names.
        return "$currentUserId-${friendlyName.replace("\\s+".toRegex(), "")}-${System.currentTimeMillis()}"
    }
}
