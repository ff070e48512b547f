/*
 * Runs the purchase client that the MIDlet holds, through the menu's buy row and through its own
 * methods. It watches the emulator's list of sent SMS, the ticker of the Form on the display, and
 * records in the PARECORD store. The second test builds incoming replies with the client's private
 * encryption method and feeds them in through a stub connection. It then restores the records it
 * changed, so later tests again see an unpaid product. The last test plays a trial match until the
 * game ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eltetec.mahjong.Candidate;
import com.eltetec.mahjong.RoundState;
import com.norbelio.pas.client.PasClient;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

/** The buy entry runs the purchase by SMS; the product stays a trial until paid. */
public class PurchaseTest {

    private static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about five seconds. On failure the message
     * names the ticker of what is shown, or its title when it has none.
     */
    private static Form waitForForm(String ticker) throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (d instanceof Form && d.getTicker() != null && d.getTicker().getString().equals(ticker)) {
                return (Form) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no form " + ticker + "; shown: " + (current().getTicker() == null ? current().getTitle() : current().getTicker().getString()));
    }

    /**
     * The bytes are decoded with the platform's default charset.
     */
    private static String record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("PARECORD", false);
        try {
            return new String(rs.getRecord(id));
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void theBuyEntrySendsOneActivationSmsAndStaysUnpaid() throws Exception {
        Host.toMainMenu();
        PasClient client = GameMidlet.instance.client;
        // The count is taken first so that exactly one new message can be checked.
        int sent = org.microemu.cldc.sms.Connection.received.size();
        Host.openMenuRow(1);
        Form terms = waitForForm("Buy the full game");
        // The command is handed to the client directly, as if the OK soft key had been pressed on
        // the terms form.
        client.commandAction(new Command("OK", Command.OK, 1), terms);
        // Waits up to about five seconds for the sent list to grow.
        for (int i = 0; i < 100 && org.microemu.cldc.sms.Connection.received.size() == sent; i++) {
            Thread.sleep(50);
        }
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.received.size());
        String sms = (String) org.microemu.cldc.sms.Connection.received.lastElement();
        assertTrue(sms, sms.startsWith("sms://5550100|MJ____"));
        assertTrue(sms, sms.indexOf("0030MJ000001") > 0);
        // Record 9 holds a status code, which the test compares with the value expected after
        // sending.
        assertEquals("8002", record(9));
        // Sending alone does not activate; only a reply does.
        assertFalse(client.isActivated());
        Host.frames(2);
        assertSame(GameMidlet.instance.canvas, current());

        // Asking again while the purchase is pending shows the waiting form. Its Close command
        // goes back to the canvas, with useExtraItem still set.
        client.showTnc();
        Form waiting = waitForForm("Purchase in progress");
        client.commandAction(new Command("Close", Command.ITEM, 3), waiting);
        Host.frames(2);
        assertSame(GameMidlet.instance.canvas, current());
        assertTrue(GameSession.useExtraItem);
    }

    /** A reply as the centre would send it: the text encrypted with the device's key. */
    private static MessageConnection reply(PasClient client, String text) throws Exception {
        // The method is private, so it is looked up with getDeclaredMethod and opened with
        // setAccessible.
        Method encrypt = PasClient.class.getDeclaredMethod("encryptString", new Class[] {String.class});
        encrypt.setAccessible(true);
        final String payload = (String) encrypt.invoke(client, new Object[] {text});
        // Only getPayloadText matters to the client here; the setters do nothing.
        final TextMessage message = new TextMessage() {
            public String getPayloadText() {
                return payload;
            }

            public void setPayloadText(String t) {
            }

            public void setAddress(String a) {
            }
        };
        // Each receive returns that one message. The other members are no-ops, and newMessage
        // gives null.
        return new MessageConnection() {
            public Message newMessage(String type) {
                return null;
            }

            public void send(Message m) {
            }

            public Message receive() {
                return message;
            }

            public void setMessageListener(MessageListener l) {
            }

            public void close() {
            }
        };
    }

    @Test
    public void aReplyForAnotherDeviceIsIgnoredAndAPaidOneUnlocks() throws Exception {
        Host.toMainMenu();
        PasClient client = GameMidlet.instance.client;
        // Records 1, 5 and 9 are kept as raw bytes so the finally block can put them back exactly.
        RecordStore rs = RecordStore.openRecordStore("PARECORD", false);
        byte[] marker = rs.getRecord(1);
        byte[] fee = rs.getRecord(5);
        byte[] status = rs.getRecord(9);
        rs.closeRecordStore();
        try {
            // This reply is refused: the client stays unactivated and record 5 keeps its saved
            // value.
            client.notifyIncomingMessage(reply(client, "99999999999999999;;x;30"));
            assertFalse(client.isActivated());
            assertEquals(new String(fee), record(5));

            // This reply is accepted. It activates the client, writes "30" to record 5 and "8004"
            // to record 9, and shows the "Already bought" form.
            client.notifyIncomingMessage(reply(client, "01234567890123456;;x;30"));
            assertTrue(client.isActivated());
            assertEquals("30", record(5));
            assertEquals("8004", record(9));
            Form paid = waitForForm("Already bought");
            client.commandAction(new Command("OK", Command.OK, 1), paid);
            Host.frames(2);
            assertSame(GameMidlet.instance.canvas, current());
        } finally {
            // Restoring the three records and useExtraItem returns the product to the trial for
            // the tests that follow. The final check shows the client reads its state back from
            // the store.
            rs = RecordStore.openRecordStore("PARECORD", false);
            rs.setRecord(1, marker, 0, marker.length);
            rs.setRecord(5, fee, 0, fee.length);
            rs.setRecord(9, status, 0, status.length);
            rs.closeRecordStore();
            GameSession.useExtraItem = true;
        }
        assertFalse(client.isActivated());
    }

    @Test
    public void theEleventhConfirmOfTheTrialEndsTheGame() throws Exception {
        Host.toMainMenu();
        Host.openMenuRow(0);
        Host.waitFor(16);
        GameSession.random = new Random(8);
        Host.press(Host.FIRE);
        Host.waitFor(1);
        GameSession s = Host.session();
        // GameSession.level carries over from earlier tests, so the count of confirms left is
        // taken from it. If level is 3, for example, the game should end after 8 more confirms.
        int left = 11 - GameSession.level;
        int confirms = 0;
        long end = System.currentTimeMillis() + 120000;
        // Outside the match screen, FIRE moves past result screens. On seat 0's own turn (phase 2)
        // each confirm is counted, and any other offer is passed with BACK. The loop runs until
        // mode 42 or two minutes pass.
        while (s.currentMode != 42 && System.currentTimeMillis() < end) {
            RoundState t = s.table;
            if (s.currentMode != 1) {
                Host.press(Host.FIRE);
            } else if (t.actionState == -2 && t.currentCandidates != null && t.currentCandidates.size() > t.candidateIndex
                    && ((Candidate) t.currentCandidates.elementAt(t.candidateIndex)).seat == 0) {
                if (t.phase == 2) {
                    confirms++;
                    Host.press(Host.FIRE);
                } else {
                    Host.press(Host.BACK);
                }
            } else {
                Thread.sleep(20);
            }
        }
        Host.waitFor(42);
        assertEquals(left, confirms);
        // When the trial ends the game, the count is back at 0. BACK then leaves mode 42 for the
        // main menu.
        assertEquals(0, GameSession.level);
        Host.press(Host.BACK);
        Host.waitFor(7);
    }
}
