// Stand-in for Twilio Chat's ErrorInfo (the Programmable Chat Android SDK, not served here): why a
// call to the in-process ChatService failed (ChatService lists the codes it gives).
package com.twilio.chat;

public class ErrorInfo {
    private final int status;
    private final int code;
    private final String message;

    public ErrorInfo(int status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public int getStatus() { return status; }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return status + " " + code + " " + message; }
}
