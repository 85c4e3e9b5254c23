/*
 * Takes the first text of each accessibility event, drops it when it contains a KEY_LOGIN word,
 * and otherwise passes it to the static callback and then to the controller's callback, calling
 * over() on a KEY_ERROR word and responseInvoke() for anything else. It relies on the map and
 * callback that callUSSDInvoke stored.
 */
package ph.teldanix.ussd;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.List;

/**
 * Hands each USSD reply dialog's text to the plugin and to the last send's callback.
 */
public class USSDService extends AccessibilityService {

    /**
     * Static, so it can be set before the system creates the service.
     */
    private static USSDServiceCallback ussdServiceCallback;

    public static void setUSSDServiceCallback(USSDServiceCallback callback) {
        ussdServiceCallback = callback;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        List<CharSequence> texts = event.getText();
        USSDController controller = USSDController.instance;
        // Events without text, and events before any send, are skipped.
        if (texts.isEmpty() || controller == null || controller.map == null) {
            return;
        }
        String response = texts.get(0).toString();
        // Needs non-null word sets under both KEY_LOGIN and KEY_ERROR, and a non-null callback.
        if (contains(response, controller.map.get("KEY_LOGIN"))) {
            return;
        }
        if (ussdServiceCallback != null) {
            ussdServiceCallback.onUSSDResponse(response);
        }
        if (contains(response, controller.map.get("KEY_ERROR"))) {
            controller.callbackInvoke.over(response);
        } else {
            controller.callbackInvoke.responseInvoke(response);
        }
    }

    private static boolean contains(String response, HashSet<String> words) {
        // Both sides are lower-cased, so the word "balance" matches "Your BALANCE is".
        String lower = response.toLowerCase();
        for (String word : words) {
            if (lower.contains(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInterrupt() {
    }
}
