// Stand-in for the Twilio Video SDK (not served by any registry): the error a room reports.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
