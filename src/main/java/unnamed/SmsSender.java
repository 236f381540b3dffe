package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase SMS through the Wireless Messaging API on its own thread and reports the
 * outcome to the scene through onSendResult. Without a connection or a message the send fails.
 */
public final class SmsSender implements Runnable {

    private final SmsScene scene;
    private MessageConnection connection;
    private String address;
    private String text;

    public SmsSender(SmsScene scene) {
        this.scene = scene;
    }

    /** Fails with ClassNotFoundException where the phone has no WMA; the connection may stay null. */
    public void open(String url) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
        try {
            connection = (MessageConnection) Connector.open(url);
        } catch (Exception e) {
            connection = null;
        }
    }

    /** port may be null; the result comes later through scene.onSendResult. */
    public void send(String number, String text, String port) {
        address = port == null ? "sms://" + number : "sms://" + number + ":" + port;
        this.text = text;
        new Thread(this).start();
    }

    public void run() {
        boolean sent = false;
        try {
            if (connection != null) {
                TextMessage message = (TextMessage) connection.newMessage(
                        MessageConnection.TEXT_MESSAGE, address);
                if (message != null) {
                    message.setPayloadText(text);
                    connection.send(message);
                    sent = true;
                }
            }
        } catch (Exception e) {
            sent = false;
        }
        scene.onSendResult(sent);
    }
}
