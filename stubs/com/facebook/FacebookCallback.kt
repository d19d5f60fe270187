// Stand-in for the Facebook SDK's result callback (facebook-core), called by the LoginManager
// stand-in when the login's activity result arrives.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
