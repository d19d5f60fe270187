/*
 * Exercises the chat view models without screens, for two fans whose view models come from two
 * Koin containers built from the same module. Each view model is made from its Koin definition
 * with a container's root scope, and the helpers repeat what the screens wire up. benOpensTheChat
 * passes the chat view model's channel events on to the channels list, avaStartsAChatWithBen
 * searches and creates a channel, and conversation makes the calls a conversation screen makes.
 * Because Firebase Auth is shared, each step signs in the fan about to act, and the main looper is
 * idled after calls so the callbacks set their LiveData values.
 */
package com.briverix.theglorioussons.ui.chat

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.di.ChannelsListViewModelDefinition
import com.briverix.theglorioussons.di.ChatViewModelDefinition
import com.briverix.theglorioussons.di.ConversationViewModelDefinition
import com.briverix.theglorioussons.di.NewChatViewModelDefinition
import com.briverix.theglorioussons.di.appModule
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListViewModel
import com.briverix.theglorioussons.ui.chat.conversation.ConversationViewModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.livedata.Outcome
import com.google.firebase.auth.FirebaseAuth
import com.twilio.chat.Channel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.emptyParametersHolder
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Two fans on the chat stand-in, each on a phone of their own: Ava on the app's Koin, Ben on a
 * second container of the same module. One Firebase Auth serves both, so each acts while signed in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private val app = RuntimeEnvironment.getApplication()
    private val avaPhone: Koin = GlobalContext.get().koin
    /**
     * Ben's container is made with koinApplication and never started globally, so tearDown closes
     * it by hand before stopping the global one.
     */
    private val benPhone: Koin = koinApplication { androidContext(app); modules(appModule) }.koin

    @After
    fun tearDown() {
        benPhone.close()
        stopKoin()
    }

    @Test
    fun oneToOneChatIsFoundFromBothSidesAndReachesTheOtherUnread() {
        // Ben's observers are in place before Ava makes the channel, so the channel's update
        // reaches his list and his unread list.
        val (benChat, benChannels) = benOpensTheChat()
        val channel = avaStartsAChatWithBen()
        val avaConversation = conversation(avaPhone, channel)
        avaConversation.sendMessage("Hi Ben!", openedFromProfile = true)
        idle()
        assertEquals("Ben Reyes", avaConversation.channelNameLiveData.value)
        // messageSentLiveData holds the sent message as a TwilioMessageModel, marked as Ava's own.
        assertEquals(true, (avaConversation.messageSentLiveData.value as TwilioMessageModel).isMyMessage)

        // Ben's list has it on top, unread, and the mark outlives the chat screen.
        assertEquals(channel.sid, benChannels.shownChannels().first().channel.sid)
        assertEquals(listOf(channel.sid), benChat.unconsumedChannelsListLiveData.value)
        // Ava's steps left her signed in, so Ben signs in again before his unread list is saved; a
        // new ChatViewModel then reads it back.
        signIn("ben@fans.test", "ben-pass-1")
        benChat.saveUnconsumedChannelsList()
        val benChatLater = ChatViewModelDefinition(benPhone.rootScope, emptyParametersHolder())
        benChatLater.setUnconsumedChannelsList()
        benChatLater.getUnconsumedChannelsList()
        assertEquals(listOf(channel.sid), benChatLater.unconsumedChannelsListLiveData.value)

        // Starting a chat with Ava from Ben's side finds the same channel, with Ava's message.
        var benChannel: Channel? = null
        // Ben asks for a chat with Ava, with no photo and verified set, and the callback receives
        // the channel.
        NewChatViewModelDefinition(benPhone.rootScope, emptyParametersHolder())
            .createAndJoinChannel("Ava Stone", "fan-ava", null, true) { benChannel = it }
        idle()
        // The same sid shows that the existing channel is found rather than a second one made.
        assertEquals(channel.sid, benChannel!!.sid)
        val benConversation = conversation(benPhone, benChannel!!)
        benChatLater.removeConsumedChannel(benChannel!!)
        // Ben's conversation holds Ava's one message, and it is not marked as his own.
        val received = benConversation.messagesLiveData.value!!.messages.single() as TwilioMessageModel
        assertEquals("Hi Ben!" to false, received.message to received.isMyMessage)
        // Removing the channel as consumed leaves Ben's unread list empty.
        assertEquals(listOf<String>(), benChatLater.unconsumedChannelsListLiveData.value)
    }

    @Test
    fun groupChatMadeFromAConversationTakesAMemberLater() {
        val (_, benChannels) = benOpensTheChat()
        val avaConversation = conversation(avaPhone, avaStartsAChatWithBen())
        avaConversation.sendMessage("Hi Ben!", openedFromProfile = true)
        idle()

        avaConversation.createGroupChat("Road Crew")
        idle()
        // Making the group sets onCloseScreenLiveData, which a conversation screen reads to close.
        assertEquals(true, avaConversation.onCloseScreenLiveData.value)
        // Ben's list is refreshed so it includes the new group, which Ben has already joined.
        benChannels.refreshChannelsList()
        val group = benChannels.shownChannels().single { it.friendlyName == "Road Crew" }
        assertEquals(Channel.ChannelStatus.JOINED, group.channelStatus)

        val avaClient = avaPhone.get<BlackBoxChatClient>()
        // Ava's conversation gets the channel from her own client by sid, not from Ben's list.
        val avaGroup = conversation(avaPhone, avaClient.getChannelBySid(group.channel.sid)!!)
        avaGroup.checkIfIsGroupAdmin()
        // Ava is the group's admin, and the group holds the two fans.
        assertEquals(listOf(true, true), listOf(avaGroup.isGroupChatLiveData.value, avaGroup.isAdminLiveData.value))
        assertEquals("Road Crew" to 2, avaGroup.channelNameLiveData.value to avaGroup.membersCountLiveData.value)

        // A fan added later, as the group's edit screen adds one.
        avaClient.getChannelBySid(group.channel.sid)!!.members
            .addByIdentity("fan-cara", ChatStatusListener())
        // Adding a fan updates the open conversation's member count without another call.
        idle()
        assertEquals(3, avaGroup.membersCountLiveData.value)
    }

    /** Ben signs in and opens the chat: the channels list passes the client's events on as ChannelsListFragment does. */
    private fun benOpensTheChat(): Pair<ChatViewModel, ChannelsListViewModel> {
        signIn("ben@fans.test", "ben-pass-1")
        val chat = ChatViewModelDefinition(benPhone.rootScope, emptyParametersHolder())
        val channels = ChannelsListViewModelDefinition(benPhone.rootScope, emptyParametersHolder())
        // An event is handled only when contentIfNotHandled gives content; otherwise the let skips
        // it.
        chat.onChannelUpdatedLiveData.observeForever { event ->
            event.contentIfNotHandled?.let {
                chat.addUnconsumedChannel(it.channel)
                channels.handleOnChannelUpdated(it.channel, it.reason)
                chat.getUnconsumedChannelsList()
            }
        }
        chat.onChannelJoinedLiveData.observeForever { event -> event.contentIfNotHandled?.let { channels.handleOnChannelJoined(it) } }
        // onViewCreated starts the list loading, and the idle lets the first channels arrive
        // before the pair is returned.
        channels.onViewCreated()
        idle()
        return chat to channels
    }

    /** Ava signs in, searches for fans (never finding herself) and starts a chat with Ben, as NewChatActivity does. */
    private fun avaStartsAChatWithBen(): Channel {
        signIn("ava@fans.test", "ava-pass-1")
        ChatViewModelDefinition(avaPhone.rootScope, emptyParametersHolder())
        val newChat = NewChatViewModelDefinition(avaPhone.rootScope, emptyParametersHolder())
        // The current user's id is fetched and idled before searching; the search then gives Ben
        // alone, as single checks.
        newChat.getCurrentUserId()
        idle()
        newChat.searchProfile("fans.test")
        idle()
        val ben = newChat.searchLiveData.value!!.single()
        assertEquals("benreyes", ben.username)
        var channel: Channel? = null
        // The search result's name, id, photo and verified flag are passed on, and the callback
        // receives the new channel.
        newChat.createAndJoinChannel(ben.name!!, ben.objectId, ben.photo, ben.verified) { channel = it }
        idle()
        return channel!!
    }

    /** A conversation screen opened on the channel, for whoever is signed in. */
    private fun conversation(phone: Koin, channel: Channel): ConversationViewModel =
        ConversationViewModelDefinition(phone.rootScope, emptyParametersHolder()).apply {
            // The channel is set first, then checked for being a group, then loaded, with an idle
            // so its values are ready when the helper returns.
            setChannelInfo(channel)
            verifyIfIsGroupChat()
            onViewCreated()
            idle()
        }

    private fun ChannelsListViewModel.shownChannels() =
        (channelsListLiveData.value!!.contentIfNotHandled as Outcome.Success).data

    private fun signIn(email: String, password: String) {
        // The idle lets the sign-in complete before the next step acts as that fan.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        idle()
    }

    private fun idle() = ShadowLooper.idleMainLooper()
}
