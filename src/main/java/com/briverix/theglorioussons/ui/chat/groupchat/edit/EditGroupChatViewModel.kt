/*
 * Holds the state for editing a group chat: the Twilio channel, its member list and the current
 * user's id, published to screens through LiveData. setCurrentProfileIdAndName is meant to run
 * before setChannel. setChannel loads the members, fetches their usernames and pictures from the
 * profile repository, and posts them with the current user first. Searches go through the search
 * presenter and drop users already in the group. addNewMembers adds chosen users to the channel by
 * identity, and checkIfIsGroupAdmin posts the channel creator along with whether that creator is
 * the current user.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.SearchUserModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel

class EditGroupChatViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val profileRepository: ProfileRepository,
    private val searchPresenter: SearchPresenter
) : BaseViewModel() {

    private var channel: Channel? = null
    /**
     * Starts empty, becomes null if the repository returns null, and is replaced with the
     * reordered list once member details arrive.
     */
    private var membersList: List<MemberModel>? = mutableListOf()
    /**
     * Stays empty until the profile loads, and stays empty if the profile has no id.
     */
    private var currentUserId = ""

    private val groupChatNameLiveData: MutableLiveData<String> = MutableLiveData()
    fun getGroupChatNameLiveData(): LiveData<String> = groupChatNameLiveData

    private val groupChatMembersLiveData: MutableLiveData<List<MemberModel>> = MutableLiveData()
    fun getGroupChatMembersLiveData(): LiveData<List<MemberModel>> = groupChatMembersLiveData

    private val searchLiveData = MutableLiveData<SingleEvent<List<UserSearchResponse>>>()
    fun getSearchLiveData(): LiveData<SingleEvent<List<UserSearchResponse>>> = searchLiveData

    /**
     * Carries the channel creator's identity and whether it equals currentUserId.
     */
    private val groupAdminLiveData = MutableLiveData<Pair<String?, Boolean>>()
    fun getGroupAdminLiveData(): LiveData<Pair<String?, Boolean>> = groupAdminLiveData

    fun setCurrentProfileIdAndName() {
        profileRepository.getProfile(getRealm(), false) { profile ->
            profile?.let { profileModel ->
                currentUserId = profileModel.id ?: ""
                searchPresenter.setCurrentUsername(profileModel.username)
            }
        }
    }

    /**
     * A null sid or an unknown channel leaves any earlier channel in place; the member list is
     * rebuilt from whichever channel is set.
     */
    fun setChannel(channelSid: String?) {
        channelSid?.let { sid ->
            blackBoxChatClient.getChannelBySid(sid)?.let { channel = it }
        }
        initMembersList()
    }

    /**
     * Posts nothing when there is no channel or the channel has no friendly name.
     */
    fun getGroupChatName() = channel?.friendlyName?.let { friendlyName ->
        groupChatNameLiveData.postValue(friendlyName)
    }

    /**
     * Posts the list as it stands: the initial empty list until member details arrive, or null if
     * the repository returned null.
     */
    fun getGroupChatMembers() = groupChatMembersLiveData.postValue(membersList)

    fun searchProfile(name: String) {
        searchPresenter.search(name) { list: List<UserSearchResponse> ->
            val searchList = mutableListOf<UserSearchResponse>()

            // Keeps only results whose objectId matches no member id; if membersList is null,
            // every result is dropped and an empty list is posted.
            list.forEach { userSearchResponse ->
                membersList?.apply {
                    if (!contains(userSearchResponse.objectId)) {
                        searchList.add(userSearchResponse)
                    }
                }
            }
            searchLiveData.postValue(SingleEvent(searchList))
        }
    }

    /**
     * Adds each chosen user by objectId; the empty callbacks mean success and failure are both
     * ignored here.
     */
    fun addNewMembers(newMembersList: List<SearchUserModel>) =
        channel?.let { channel ->
            channel.members?.let { members ->
                newMembersList.forEach { user ->

                    members.addByIdentity(
                        user.objectId,
                        ChatStatusListener(
                            { },
                            { }
                        )
                    )
                }
            }
        }

    /**
     * Does nothing when the channel, its members or the member list is null, so no member list is
     * posted in that case.
     */
    private fun initMembersList() =
        channel?.let { channel ->
            channel.members?.let { members ->
                members.membersList?.let { membersList ->
                    profileRepository.getUsernameAndProfilePicture(membersList.map { it.identity }) { membersListModel: List<MemberModel>? ->

                        // The current user is moved to the top of the list
                        this.membersList = membersListModel?.let { members ->
                            val list = members.toMutableList()
                            // For example, members [A, B, me] become [me, A, B]; if the current
                            // user is not found, the order is kept.
                            list.find { member -> member.id == currentUserId }?.let { member ->
                                list.remove(member)
                                list.add(0, member)
                            }
                            list
                        }
                        // Posts only after the repository callback has supplied member details.
                        getGroupChatMembers()
                    }
                }
            }
        }

    /**
     * With no channel this posts (null, false), since null never equals currentUserId.
     */
    fun checkIfIsGroupAdmin() {
        groupAdminLiveData.postValue(
            Pair(
                first = channel?.createdBy,
                second = channel?.createdBy == currentUserId
            )
        )
    }

    /**
     * Matches on member id, so search results can be checked against members without converting
     * types.
     */
    private fun List<MemberModel>.contains(id: String?): Boolean =
        any { memberModel -> memberModel.id == id }
}
