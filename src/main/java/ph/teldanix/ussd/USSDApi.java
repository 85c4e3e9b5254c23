package ph.teldanix.ussd;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Sends a USSD code; replies go to the given CallbackInvoke.
 */
public interface USSDApi {
    void callUSSDInvoke(String ussdPhoneNumber, int simSlot, HashMap<String, HashSet<String>> map, USSDController.CallbackInvoke callbackInvoke);
}
