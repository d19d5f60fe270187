package com.briverix.theglorioussons.data.model

/**
 * A chat message as the conversation list shows and reports it: a [TwilioMessageModel] in a Twilio
 * channel, a [FirebaseMessageModel] in a live event chat.
 */
interface Message
