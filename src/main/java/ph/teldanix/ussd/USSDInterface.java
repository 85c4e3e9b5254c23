/*
 * Single-method contract that takes one text string; each implementer decides how to send it.
 */
package ph.teldanix.ussd;

public interface USSDInterface {
    void sendData(String text);
}
