/*
 * Drives the chat screens through Robolectric as a signed-in fan, while other fans act on chat
 * clients of their own from phoneOf, with channels built through oneToOneWith, group and say. Each
 * test first sets up channels and messages from the other side and idles the main looper so those
 * events arrive. It then opens the chat through openChat and checks what the rows, toolbar,
 * dialogs and started activities show. The private helpers read the view tree: all flattens it,
 * texts keeps the shown non-empty texts, row picks the first laid-out RecyclerView child holding a
 * text, and clickMenuItem taps an item in the latest popup window.
 */
package com.briverix.theglorioussons.ui.chat

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.signInToMain
import com.briverix.theglorioussons.Screens.type
import com.briverix.theglorioussons.Screens.waitFor
import com.briverix.theglorioussons.Screens.phoneOf
import com.briverix.theglorioussons.build
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.oneToOneWith
import com.briverix.theglorioussons.say
import com.briverix.theglorioussons.ui.chat.conversation.ConversationFragment
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.chat.newchat.NewChatActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.storage.FirebaseStorage
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The chat screens as a fan uses them, from the main screen's chat button. The other fans write
 * from phones of their own: chat clients of their own on the same chat stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {

    @After
    fun tearDown() {
        // Koin's global container and the live video server are both stopped here, so the next
        // test's application can start them again from nothing.
        stopKoin()
        LiveVideoServer.stop()
    }

    @Test
    fun channelsListShowsEachChannelAndOpensOrJoinsIt() {
        // Ben's photo goes into storage before the channel names it, so his row later has a real
        // image to load into a BitmapDrawable.
        FirebaseStorage.getInstance().reference.child("profiles/fan-ben.png").putBytes(Screens.png())
        val ben = phoneOf("fan-ben")
        val oneToOne = ben.oneToOneWith("fan-ava", "Ava Stone", benPhoto = "profiles/fan-ben.png")
        oneToOne.say("See you in Kingston")
        // Ben makes the group, so Ava starts out only invited; her row shows it and her tap joins
        // her.
        val crew = ben.group("Road Crew")
        crew.members.inviteByIdentity("fan-ava", ChatStatusListener())
        // Idling lets the invitation and the first message reach Ava's client before her chat
        // screen opens.
        idle()

        val chat = openChat()
        // This message arrives while the list is already open, so Ben's row has to update its last
        // message and its unread mark as it comes in.
        oneToOne.say("Made it to the show?")
        idle()
        val list = chat.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        val benRow = list.row("Ben Reyes")
        assertEquals("Made it to the show?", benRow.text(R.id.lastMessageTextView))
        assertEquals(View.VISIBLE, benRow.findViewById<View>(R.id.channelUnreadIndicator).visibility)
        // The verified badge hides as INVISIBLE, while an unread mark with nothing unread hides as
        // GONE, as the Road Crew row shows next.
        assertEquals(View.INVISIBLE, benRow.findViewById<View>(R.id.channelVerifiedImageView).visibility)
        // The photo is checked through waitFor, while the texts and marks are asserted right after
        // idle.
        waitFor { benRow.findViewById<ImageView>(R.id.profilePictureImageView).drawable is BitmapDrawable }
        assertEquals(View.GONE, list.row("Road Crew").findViewById<View>(R.id.channelUnreadIndicator).visibility)
        // A group row shows the group icon, never a photo meant for a row shown before in its place.
        assertFalse(list.row("The Glorious Sons").findViewById<ImageView>(R.id.profilePictureImageView).drawable is BitmapDrawable)

        // The invitation is taken by a tap, which leaves the list in place.
        list.row("Road Crew").performClick()
        idle()
        // The maker comes first in the members list and Ava second once the tap has joined her,
        // and the toolbar still reads Messages because the list stays on screen.
        assertEquals(listOf("fan-ben", "fan-ava"), crew.members.membersList.map { it.identity })
        assertEquals("Messages", chat.text(R.id.chatToolbarTitle))

        list.row("Ben Reyes").performClick()
        idle()
        // Opening a one-to-one row puts a ConversationFragment in the container; messages gives
        // the texts on screen and the adapter count, here both messages and a count of 2.
        assertTrue(chat.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) is ConversationFragment)
        assertEquals("Ben Reyes", chat.text(R.id.chatToolbarTitle))
        assertEquals(listOf("See you in Kingston", "Made it to the show?") to 2, chat.messages())
    }

    @Test
    fun conversationPagesSendsReportsAndLeadsOnFromItsMenus() {
        val ava = phoneOf("fan-ava")
        // avaVerified makes the verified image show in Ben's toolbar for this conversation.
        val channel = ava.oneToOneWith("fan-ben", "Ben Reyes", avaVerified = true)
        // With 205 messages the conversation opens holding 100, the newest last, so Tour note 204
        // ends the list and 105 older ones wait for scrolling.
        repeat(205) { channel.say("Tour note $it") }
        idle()

        val chat = openChat("ben@fans.test", "ben-pass-1")
        chat.findViewById<RecyclerView>(R.id.channelsRecyclerView).row("Ava Stone").performClick()
        idle()
        assertEquals("Ava Stone", chat.text(R.id.chatToolbarTitle))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.chatToolbarVerifiedImageView).visibility)
        assertEquals("Tour note 204" to 100, chat.messages().let { it.first.last() to it.second })

        // Near the top of the list the older messages come in, a page at a time.
        val messages = chat.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Scrolling to 5 and then to 0, with an idle after each, brings the list near the top
        // twice; afterwards all 205 are held and Tour note 0 leads.
        messages.scrollToPosition(5)
        idle()
        messages.scrollToPosition(0)
        idle()
        assertEquals("Tour note 0" to 205, chat.messages().let { it.first.first() to it.second })

        type(chat, R.id.messageInput, "On my way")
        click(chat, R.id.sendButton)
        // Sending clears the input and appends the text on screen; lastMessageOf then reads it
        // back from Ava's side to show it reached the channel with Ben as author.
        assertEquals("" to "On my way", chat.text(R.id.messageInput) to chat.messages().first.last())
        assertEquals("fan-ben" to "On my way", lastMessageOf(channel).let { it.author to it.messageBody })

        // A long press on Ava's message reports it.
        messages.scrollToPosition(0)
        idle()
        // After scrolling to 0, the first child is the top row, which holds Ava's Tour note 0.
        messages.getChildAt(0).findViewById<View>(R.id.messageView).performLongClick()
        clickMenuItem("Report")
        // single means the report menu stored exactly one report for the long press.
        val report = Screens.reports().single()
        assertEquals(listOf(channel.sid, "fan-ava", "Tour note 0", "fan-ben"),
            listOf(report["channelId"], report["messageAuthor"], report["messageText"], report["reportedBy"]))
        // Ben's own message, in a row that showed Ava's before, offers no report.
        messages.scrollToPosition(205)
        idle()
        // The latest popup is taken before Ben's long press, so the identity check shows that no
        // new popup came up for his own message.
        val popup = shadowOf(app).latestPopupWindow
        messages.getChildAt(messages.childCount - 1).findViewById<View>(R.id.messageView).performLongClick()
        assertTrue(popup === shadowOf(app).latestPopupWindow)

        // The conversation's view made anew, its fragment kept, still opens the profile once.
        val conversation = chat.supportFragmentManager.findFragmentById(R.id.chatFragmentContainer)!!
        // Detaching and attaching with commitNow makes the fragment's view anew at once while the
        // fragment stays; the null check below shows the Profile item started only one activity.
        chat.supportFragmentManager.beginTransaction().detach(conversation).commitNow()
        chat.supportFragmentManager.beginTransaction().attach(conversation).commitNow()
        idle()
        click(chat, R.id.chatToolbarRightImageView)
        clickMenuItem("Profile")
        // nextStartedActivity takes the recorded start off the list, so a second call returning
        // null means there was no further start.
        val profile = shadowOf(chat).nextStartedActivity
        assertEquals(PublicProfileActivity::class.java.name to "fan-ava",
            profile.component?.className to profile.getStringExtra("com.briverix.EXTRA_PUBLIC_PROFILE_ID"))
        assertEquals(null, shadowOf(chat).nextStartedActivity)

        // A group of the two, named in the dialog; the conversation closes to the list that shows it.
        click(chat, R.id.chatToolbarRightImageView)
        clickMenuItem("Group")
        // The Group item shows the name dialog; Done with a name makes the group, and the
        // conversation closes back to the list.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.groupNameEditText).text = "Road Crew"
        dialog.findViewById<View>(R.id.dialogDoneButton).performClick()
        idle()
        val list = chat.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        list.row("Road Crew").performClick()
        idle()
        // The group's toolbar counts Ava and Ben as 2 members.
        assertEquals("Road Crew" to "2 members", chat.text(R.id.chatToolbarTitle) to chat.text(R.id.chatToolbarMembersCount))
        click(chat, R.id.chatToolbarRightImageView)
        clickMenuItem("Edit")
        assertEquals("Road Crew", next(chat, EditGroupChatActivity::class.java).text(R.id.toolbarTitle))
    }

    @Test
    fun newChatListsTheChannelsFindsFansAndStartsAOneToOneChat() {
        val ben = phoneOf("fan-ben")
        // addByIdentity puts Ava straight into the group rather than inviting her, so the new-chat
        // list shows it as one of her channels.
        ben.group("Road Crew").members.addByIdentity("fan-ava", ChatStatusListener())
        idle()

        val chat = openChat()
        click(chat, R.id.chatToolbarRightImageView)
        val newChat = next(chat, NewChatActivity::class.java)
        val list = newChat.findViewById<RecyclerView>(R.id.newChatChannelsRecyclerView)
        assertEquals(View.VISIBLE, list.row("Road Crew").visibility)

        // Both fans' emails share fans.test, yet only Ben comes back, so the signed-in fan is left
        // out; his row shows his name and @username.
        type(newChat, R.id.searchEditText, "fans.test")
        idle()
        assertEquals(listOf("Ben Reyes", "@benreyes"), list.getChildAt(0).texts())
        list.getChildAt(0).performClick()
        idle()
        // Tapping a fan finishes NewChatActivity and starts ChatActivity on the one-to-one channel
        // with him.
        assertTrue(newChat.isFinishing)
        val conversation = next(newChat, ChatActivity::class.java)
        assertEquals("Ben Reyes", conversation.text(R.id.chatToolbarTitle))
    }

    @Test
    fun groupChatIsNamedGivenMembersAndOpened() {
        val chat = openChat()
        click(chat, R.id.chatToolbarRightImageView)
        val newChat = next(chat, NewChatActivity::class.java)
        // Ava has no channels here, and tapping the first row of the new-chat list brings up the
        // group-name dialog.
        newChat.findViewById<RecyclerView>(R.id.newChatChannelsRecyclerView).getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.dialogDoneButton).performClick()
        // Done with an empty name puts this error on the layout and keeps the dialog open; once a
        // name is typed, Done goes on to CreateGroupChatActivity.
        assertEquals("Enter a group name", dialog.findViewById<TextInputLayout>(R.id.groupNameTextInputLayout).error)
        dialog.findViewById<TextView>(R.id.groupNameEditText).text = "Road Crew"
        dialog.findViewById<View>(R.id.dialogDoneButton).performClick()
        idle()

        val create = next(newChat, CreateGroupChatActivity::class.java)
        assertEquals("Road Crew", create.text(R.id.toolbarTitle))
        type(create, R.id.searchEditText, "ben")
        idle()
        create.findViewById<RecyclerView>(R.id.createGroupChatRecyclerView).row("Ben Reyes").performClick()
        // With the chat connection lost, Start gives the screen back; connected again, it makes the group.
        val chatClient = GlobalContext.get().koin.get<BlackBoxChatClient>()
        // With the Twilio client shut down the first Start fails, and the loading layout must be
        // GONE again so the screen can be used.
        chatClient.getChatClient()!!.shutdown()
        click(create, R.id.toolbarTextButton)
        assertEquals(View.GONE, create.findViewById<View>(R.id.createGroupChatLoadingLayout).visibility)
        // The client is shut down through BlackBoxChatClient and made again, and the idle lets it
        // connect before Start is tapped a second time.
        chatClient.unregisterFcmTokenAndShutdown()
        chatClient.createChatClient()
        idle()
        click(create, R.id.toolbarTextButton)
        val group = next(create, ChatActivity::class.java)
        assertEquals("Road Crew" to "2 members", group.text(R.id.chatToolbarTitle) to group.text(R.id.chatToolbarMembersCount))
    }

    @Test
    fun editGroupChatShowsTheMembersAndAddsNewOnes() {
        // Ava makes the group on her own phone, so she is its one member and its admin, which
        // shows as "1 member" in the singular.
        phoneOf("fan-ava").group("Road Crew")
        idle()

        val chat = openChat()
        chat.findViewById<RecyclerView>(R.id.channelsRecyclerView).row("Road Crew").performClick()
        idle()
        click(chat, R.id.chatToolbarRightImageView)
        clickMenuItem("Edit")
        val edit = next(chat, EditGroupChatActivity::class.java)
        assertEquals("Road Crew" to "1 member", edit.text(R.id.toolbarTitle) to edit.text(R.id.groupChatInfoMembersCountTextView))
        // The member row shows the username without the @ and the Admin label.
        assertEquals(listOf("avastone", "Admin"),
            edit.findViewById<RecyclerView>(R.id.groupChatInfoMembersRecyclerView).getChildAt(0).texts())

        click(edit, R.id.groupChatInfoAddMembersTextView)
        // Add members changes the same activity's toolbar title rather than starting another
        // screen.
        assertEquals("Add new members", edit.text(R.id.toolbarTitle))
        type(edit, R.id.searchEditText, "ben")
        idle()
        edit.findViewById<RecyclerView>(R.id.addNewMembersRecyclerView).row("Ben Reyes").performClick()
        click(edit, R.id.toolbarTextButton)
        assertTrue(edit.isFinishing)
        // Once the edit screen finishes, the conversation below it already shows the new count.
        assertEquals("2 members", chat.text(R.id.chatToolbarMembersCount))
    }

    /** Signs in, then takes the main screen's chat button to the channels list. */
    private fun openChat(email: String = "ava@fans.test", password: String = "ava-pass-1"): ChatActivity {
        // The defaults are Ava's credentials, so every test here signs in as Ava.
        val main = signInToMain(email, password)
        click(main, R.id.chatButton)
        return next(main, ChatActivity::class.java)
    }

    /** A group channel, as the group screens make it, with its maker in it. */
    private fun ChatClient.group(name: String): Channel = build("$myIdentity-$name", name, JSONObject().put("isGroupChat", "isGroupChat"))

    /**
     * The channel hands back its last message through a callback, so idle runs it before last is
     * read; the !! fails the test if it never came.
     */
    private fun lastMessageOf(channel: Channel): Message {
        var last: Message? = null
        channel.messages.getLastMessages(1, ChatCallbackListener { last = it.single() })
        idle()
        return last!!
    }

    /** Taps the item with this title in the popup menu shown last. */
    private fun clickMenuItem(title: String) {
        // The popup's views are flattened to find the single ListView that holds the menu.
        val list = shadowOf(app).latestPopupWindow.contentView.all().filterIsInstance<ListView>().single()
        // single fails the test unless exactly one item has this title.
        val position = (0 until list.adapter.count).single { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** The texts of the conversation's message rows on screen, and how many messages it holds. */
    private fun ChatActivity.messages(): Pair<List<String>, Int> {
        val list = findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Only rows currently laid out give texts, while the count comes from the adapter and
        // covers every message it holds.
        return (0 until list.childCount).map { list.getChildAt(it).text(R.id.messageTextView) } to list.adapter!!.itemCount
    }

    /**
     * first throws when no laid-out row shows the text, so the list must have been laid out and
     * scrolled to it.
     */
    private fun RecyclerView.row(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }

    /**
     * Depth-first, with each parent before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else listOf()

    /**
     * isShown also needs every ancestor visible, so the texts of a hidden layout drop out even if
     * their own visibility is VISIBLE.
     */
    private fun View.texts(): List<String> =
        all().filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

}
