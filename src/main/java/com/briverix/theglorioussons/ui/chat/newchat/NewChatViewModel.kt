/*
 * Lists the signed-in user's non-public chat channels, forwards profile searches, and opens a
 * one-to-one private channel with another user. It reuses a channel with the same unique name when
 * one exists. Channel creation runs as a chain of callbacks: profile lookup, then a search of
 * subscribed channels, then buildChannel, then the ChannelBuildListener join and attribute write,
 * and finally the caller's onJoinedChannel. channelsMap is the state shared between refreshes, and
 * every refresh posts a sorted snapshot of it. Both users derive the same unique channel name from
 * their two ids.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import com.briverix.theglorioussons.util.livedata.Outcome
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener

import org.json.JSONObject
import timber.log.Timber

class NewChatViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val searchPresenter: SearchPresenter,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    /**
     * Keyed by channel sid and kept between getChannelsList calls, so an entry's isUpdated flag
     * survives when the entry is rebuilt.
     */
    private val channelsMap = mutableMapOf<String, ChannelModel>()

    /** LiveData **/
    private val _currentUserIdLiveData = MutableLiveData<String>()
    private val _channelsListLiveData = MutableLiveData<Outcome<List<ChannelModel>>>()
    private val _searchLiveData = MutableLiveData<List<UserSearchResponse>>()

    val currentUserIdLiveData: LiveData<String> get() = _currentUserIdLiveData
    val channelsListLiveData: LiveData<Outcome<List<ChannelModel>>> get() = _channelsListLiveData
    val searchLiveData: LiveData<List<UserSearchResponse>> get() = _searchLiveData

    /**
     * Does nothing if the profile callback yields null. Otherwise it passes the username to the
     * search presenter and publishes the id.
     */
    fun getCurrentUserId() {
        profileRepository.getProfile(getRealm(), false) {
            it?.let {
                searchPresenter.setCurrentUsername(it.username)
                _currentUserIdLiveData.postValue(it.id)
            }
        }
    }

    /**
     * Posts loading first, then rebuilds the map and posts success. If subscribedChannels is null,
     * orEmpty makes retainAll clear the whole map.
     */
    fun getChannelsList() {
        _channelsListLiveData.postValue(Outcome.loading(true))
        // When the client has no channels object, the map is left as it was but is still posted
        // below.
        blackBoxChatClient.channels?.let { channels ->
            channels.subscribedChannels?.forEach { channel ->
                if(channel.type != Channel.ChannelType.PUBLIC)
                    // Each refresh replaces the entry with a fresh ChannelModel for the current
                    // Channel. New sids start with isUpdated false.
                    channelsMap[channel.sid] = ChannelModel(channel).apply {
                        //In case there is an update for a channel that is currently loaded
                        // we need to persist the isUpdated value
                        this.isUpdated = channelsMap[channel.sid]?.isUpdated ?: false
                    }
            }
            // Channels the user has left or lost leave the list.
            channelsMap.keys.retainAll(channels.subscribedChannels.orEmpty().map { it.sid })
        }
        // Runs even when channels is null, so observers get success with the previous contents.
        notifyChannelListChanged()
    }

    /**
     * The presenter's result list is posted unchanged.
     */
    fun searchProfile(name: String) {
        searchPresenter.search(name) {
            _searchLiveData.postValue(it)
        }
    }

    /**
     * onJoinedChannel receives an existing or newly joined channel, or null when build, join or
     * attribute writing fails. It is never called if the profile, the channels object, the profile
     * name or id, or the channel builder is null.
     */
    fun createAndJoinChannel(
        to: String,
        toId: String,
        toPhoto: String?,
        toVerified: Boolean,
        onJoinedChannel: (channel: Channel?) -> Unit
    ) {
        profileRepository.getProfile(getRealm(), false) { profile ->
            profile?.let {
                blackBoxChatClient.channels?.let { channels ->
                    doesChannelExist(channels.subscribedChannels, profile.id, toId)?.let {
                        // An existing channel is handed back directly, and nothing new is built.
                        onJoinedChannel(it)
                        if (it != null) return@getProfile
                    }
                    val from = profile.name
                    val fromId = profile.id
                    // buildChannel needs non-null strings for the sender name and id.
                    if (from != null && fromId != null)
                        buildChannel(
                            channels,
                            from,
                            fromId,
                            profile.photoPath,
                            profile.verified,
                            to,
                            toId,
                            toPhoto,
                            toVerified,
                            onJoinedChannel
                        )
                }
            }
        }
    }

    /**
     * Copies the map values into a list before sorting, so the posted list is a separate snapshot.
     */
    private fun notifyChannelListChanged() =
        _channelsListLiveData.postValue(Outcome.success(sortChannelsList(channelsMap.values.toList())))

    /**
     * Sorts newest first by last message date. If reading that date throws IllegalStateException
     * during the sort, it retries with the update date. If that also throws, the list keeps map
     * iteration order.
     */
    private fun sortChannelsList(channelsList: List<ChannelModel>): List<ChannelModel> {
        try {
            return channelsList.sortedByDescending { it.channel.lastMessageDate }
        } catch (e: IllegalStateException) {
            try {
                return channelsList.sortedByDescending { it.channel.dateUpdatedAsDate }
            } catch (e: IllegalStateException) {
                // neither date is available, the list stays unsorted
            }
        }
        return channelsList
    }

    /**
     * Completes channel creation. On a successful build it joins the channel, rewrites the
     * recipient's attributes, and only then reports the channel.
     */
    private inner class ChannelBuildListener(
        private val from: String,
        private val to: String,
        private val fromId: String,
        private val toId: String,
        private val fromPhoto: String?,
        private val fromVerified: Boolean,
        private val toPhoto: String?,
        private val toVerified: Boolean,
        private val onJoinedChannel: (channel: Channel?) -> Unit
    ) : CallbackListener<Channel>() {
        override fun onSuccess(channel: Channel) {
            // The creator joins before the channel is reported, so the caller receives a channel
            // it is a member of.
            channel.join(object : StatusListener() {
                override fun onSuccess() {
                    // Uses the same "<id>-photo", "<id>-name" and "<id>-verified" key scheme as
                    // buildChannel.
                    val attr = channel.attributes
                    attr.put("$toId-photo", toPhoto)
                    attr.put("$toId-name", to)
                    // The verified key is written only when true, so its absence means not
                    // verified.
                    if (toVerified)
                        attr.put("$toId-verified", "verified")
                    channel.setAttributes(attr, object : StatusListener() {
                        override fun onSuccess() {
                            onJoinedChannel(channel)
                        }

                        // A channel whose attributes could not be set is destroyed, and the caller
                        // gets null.
                        override fun onError(errorInfo: ErrorInfo) {
                            Timber.e("Set channel attributes error: ${errorInfo.status} ${errorInfo.code} ${errorInfo.message}")
                            channel.destroy(object : StatusListener() {
                                override fun onSuccess() {
                                    Timber.d("Channel destroyed: ${channel.sid}")
                                }

                                override fun onError(errorInfo: ErrorInfo?) {
                                    Timber.e(
                                        "Delete channel error: ${errorInfo?.status} ${errorInfo?.code} ${errorInfo?.message}"
                                    )
                                }
                            })
                            // Null is reported right away, without waiting for destroy to finish.
                            onJoinedChannel(null)
                        }
                    })
                }

                // After a failed join the new channel is destroyed, and the caller gets null
                // immediately.
                override fun onError(errorInfo: ErrorInfo) {
                    Timber.e(
                        "Channel join error: ${errorInfo.status} ${errorInfo.code} ${errorInfo.message}"
                    )
                    channel.destroy(object : StatusListener() {
                        override fun onSuccess() {
                            Timber.d("Deleted channel: ${channel.sid}")
                        }

                        override fun onError(errorInfo: ErrorInfo?) {
                            Timber.e(
                                "Delete channel error: ${errorInfo?.status} ${errorInfo?.code} ${errorInfo?.message}"
                            )
                        }
                    })
                    onJoinedChannel(null)
                }
            })
        }

        /**
         * The build failed, so there is no channel to clean up.
         */
        override fun onError(errorInfo: ErrorInfo?) {
            Timber.e("Channel build error: ${errorInfo?.status} ${errorInfo?.code} ${errorInfo?.message}")
            onJoinedChannel(null)
        }
    }

    /**
     * Builds a private channel whose attributes carry the photo, name and optional verified flag
     * for both users, keyed by user id.
     */
    private fun buildChannel(
        channels: Channels,
        from: String,
        fromId: String,
        fromPhoto: String?,
        fromVerified: Boolean,
        to: String,
        toId: String,
        toPhoto: String?,
        toVerified: Boolean,
        onJoinedChannel: (channel: Channel?) -> Unit
    ) {
        // If no builder is available, it returns silently and onJoinedChannel is never called.
        val builder = channels.channelBuilder() ?: return
        // Names are concatenated without a separator: "Ann" and "Bob" give "AnnBob".
        builder.withFriendlyName(from + to)
        builder.withUniqueName(computeChannelUniqueName(fromId, toId))
        builder.withType(Channel.ChannelType.PRIVATE)
        // accumulate turns a repeated key into a JSON array. If fromId equals toId, the second
        // name write makes "<id>-name" an array of both names.
        val json = JSONObject().apply {
            accumulate("$fromId-photo", fromPhoto)
            accumulate("$fromId-name", from)
            if (fromVerified)
                accumulate("$fromId-verified", "verified")
            accumulate("$toId-photo", toPhoto)
            accumulate("$toId-name", to)
            if (toVerified)
                accumulate("$toId-verified", "verified")
        }
        builder.withAttributes(json)
        builder.build(
            ChannelBuildListener(
                from,
                to,
                fromId,
                toId,
                fromPhoto,
                fromVerified,
                toPhoto,
                toVerified,
                onJoinedChannel
            )
        )
    }

    /**
     * Scans the subscribed channels in order and returns the first whose unique name matches the
     * pair's computed name. A null fromId or a null list yields null.
     */
    private fun doesChannelExist(
        subscribedChannels: List<Channel>?,
        fromId: String?,
        toId: String
    ): Channel? {
        if (fromId == null) return null
        subscribedChannels?.forEach {
            if (it.uniqueName?.equals(computeChannelUniqueName(fromId, toId)) == true)
                return it
        }
        return null
    }

    /**
     * Consistent, short, separator-joined string consisting of the IDs of the users
     */
    private fun computeChannelUniqueName(fromId: String, toId: String) = when {
        // Plain string comparison puts the smaller id first, so ids "b7" and "a3" give "a3-b7"
        // whichever user starts the chat. Equal ids give the id alone.
        fromId < toId ->
            "$fromId-$toId"
        fromId > toId ->
            "$toId-$fromId"
        else ->
            fromId
    }

}
