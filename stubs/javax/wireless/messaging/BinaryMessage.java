/*
 * Stand-in for the JSR-120 Wireless Messaging API (not served by any registry):
 * only the members that PasClient calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}
