/*
 * Mutable fields of one device binding sent to the chat repository, where env and app default to
 * null.
 */
package com.briverix.theglorioussons.util.chat.service

class TwilioBinding(
        var identity: String,
        var endpoint: String,
        var address: String,
        var bindingType: String,
        var env: String? = null,
        var app: String? = null
)
