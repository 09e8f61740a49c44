package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through the phone's SMS API on a thread of its own and reports the result
 * to its owner's onSendResult.
 */
public final class SmsSender implements Runnable {
    private final BaseCanvas owner;
    private String url;
    private String number;
    private String text;

    /** Fails with ClassNotFoundException on a device without the SMS API. */
    public SmsSender(BaseCanvas owner) throws ClassNotFoundException {
        // Probes for the API up front, so a device without it fails here rather than on the send
        // thread.
        Class.forName("javax.wireless.messaging.MessageConnection");
        this.owner = owner;
    }

    /** Keeps the scheme, e.g. "sms://", that each number is appended to. */
    public void open(String url) {
        this.url = url;
    }

    /** Starts the send; the port, when not null, is appended to the address. */
    public boolean send(String number, String text, String port) {
        // The address becomes number:port, appended to the kept scheme.
        this.number = port == null ? number : number + ":" + port;
        this.text = text;
        // Returns true at once. The real outcome reaches only onSendResult.
        new Thread(this).start();
        return true;
    }

    public void run() {
        boolean ok = false;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            // Set only once send has returned without throwing.
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failure to close does not change ok.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called on the sender thread. The number reported includes any port.
        owner.onSendResult(number, text, ok);
    }
}
