/*
 * Delivers USSD response text to a listener; the Ussd plugin implements it to forward replies to
 * JavaScript.
 */
package ph.teldanix.ussd;

public interface USSDServiceCallback {
    void onUSSDResponse(String response);
}
