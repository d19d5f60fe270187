// Stand-in for Twilio Chat's CallbackListener (the Programmable Chat Android SDK, not served here):
// the result of an asynchronous call, delivered on the main looper by the in-process ChatService.
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {}
}
