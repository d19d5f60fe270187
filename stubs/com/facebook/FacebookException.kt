// Stand-in for the Facebook SDK's exceptions (facebook-core): the errors the LoginManager stand-in
// reports to the callback.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)

/** The login answered for another Facebook user than the one whose token is current. */
class FacebookAuthorizationException(message: String?) : FacebookException(message)
