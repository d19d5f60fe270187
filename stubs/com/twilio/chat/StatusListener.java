// Stand-in for Twilio Chat's StatusListener (the Programmable Chat Android SDK, not served here):
// the outcome of an asynchronous call without a result, delivered on the main looper.
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {}
}
