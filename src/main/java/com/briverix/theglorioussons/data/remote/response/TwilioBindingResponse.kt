package com.briverix.theglorioussons.data.remote.response

/**
 * A device's push binding for a chat identity; the endpoint names the device and is sent again with
 * the next binding.
 */
data class TwilioBindingResponse(val endpoint: String)
