/*
 * Stand-in for the SMS network and the billing centre behind it. MicroEmulator has no SMS;
 * it resolves the "sms" scheme of Connector.open by loading this class. The connection it
 * returns accepts every text message sent (prints it and keeps it in the centre's log) and
 * never answers, so the product stays unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** Every message the centre has accepted, as "address|text". */
    public static final Vector received = new Vector();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new SmsConnection();
    }

    static class SmsConnection implements MessageConnection {

        /**
         * Ignores the type, so every message is a text message.
         */
        public Message newMessage(String type) {
            return new SmsText();
        }

        public void send(Message msg) throws IOException {
            SmsText text = (SmsText) msg;
            received.addElement(text.address + "|" + text.payload);
            System.out.println("SMS centre received for " + text.address + ": " + text.payload);
        }

        public Message receive() throws IOException {
            // JSR-120 receive blocks until a message arrives; this throws at once.
            throw new IOException("no message for this device");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class SmsText implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
