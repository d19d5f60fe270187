package com.briverix.theglorioussons.ui.main.live

/**
 * What the player tells the live event chat it shows. MainActivity holds the chat fragment as
 * this controller.
 */
interface LiveEventChatController {
    fun onMediaCollapsed()
    fun onMediaClosed()
    fun onEnterFullScreen()
    fun onExitFullScreen()
    fun onLiveChatExpanded()
    fun onLiveChatCollapsed()
    fun onCloseLiveChat()
}
