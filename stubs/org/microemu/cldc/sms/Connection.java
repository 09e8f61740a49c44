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
    private String address;

    /** For tests only: nothing in the program calls it. */
    public static void setDelivering(boolean deliver) {
        delivering = deliver;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        final String[] fields = {address, null};
        return new TextMessage() {
            public String getAddress() {
                return fields[0];
            }

            public void setAddress(String address) {
                fields[0] = address;
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (message == null || message.getAddress() == null) {
            throw new IllegalArgumentException();
        }
        if (!delivering) {
            throw new IOException("SMS not sent: no payment service");
        }
    }

    public void close() {
    }
}
