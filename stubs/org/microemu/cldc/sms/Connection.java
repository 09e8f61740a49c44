/*
 * Stand-in for the phone's SMS service, a billing service that is not rebuilt. MicroEmulator
 * opens "sms://" connections through this class. Every send is refused (unpaid); only a test's own
 * call to setDelivering(true) makes sends go through. See README.md, "Stand-ins".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean delivering = false;

    /** For tests only: nothing in the program calls it. */
    public static void setDelivering(boolean deliver) {
        delivering = deliver;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        // Any type gives a text message, unlike JSR-120, which rejects unknown types.
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!delivering) {
            throw new IOException("SMS not sent: no payment service");
        }
    }

    public void close() {
    }
}
