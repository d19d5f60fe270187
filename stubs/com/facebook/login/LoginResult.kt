// Stand-in for the Facebook SDK's login result (facebook-login): the access token of a completed
// login, given by the LoginManager stand-in.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult internal constructor(val accessToken: AccessToken)
