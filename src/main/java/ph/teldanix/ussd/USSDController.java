/*
 * Dials a USSD code as an ACTION_CALL intent, optionally routed to one call-capable phone account,
 * and keeps the keyword map and callback of the latest send in one shared instance that
 * USSDService reads while it classifies reply dialogs. getInstance must run before callUSSDInvoke,
 * because it sets the context used to dial.
 */
package ph.teldanix.ussd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Dials USSD codes; USSDService reads the replies with the map and callback of the last send.
 */
public class USSDController implements USSDApi {

    /**
     * Read directly by USSDService; while it is null, every accessibility event is ignored.
     */
    static USSDController instance;
    protected Context context;
    protected HashMap<String, HashSet<String>> map;
    protected CallbackInvoke callbackInvoke;

    public static USSDController getInstance(Context context) {
        if (instance == null) {
            instance = new USSDController();
        }
        // Replaced on each call, so the most recent caller's context is used to dial.
        instance.context = context;
        return instance;
    }

    @Override
    public void callUSSDInvoke(String ussdPhoneNumber, int simSlot, HashMap<String, HashSet<String>> map, CallbackInvoke callbackInvoke) {
        // Stored before dialing so replies can find them; each send overwrites the previous map
        // and callback.
        this.map = map;
        this.callbackInvoke = callbackInvoke;
        // Encoding keeps '#' out of the URI fragment: "*123#" becomes tel:*123%23.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussdPhoneNumber)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
        // An out-of-range slot, such as -1, or 2 with two accounts, adds no account extra, so the
        // system chooses the account.
        if (simSlot >= 0 && simSlot < accounts.size()) {
            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(simSlot));
        }
        context.startActivity(intent);
    }

    public static boolean isAccessibilitySettingsOn(Context context, String service) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // String.valueOf turns an unset setting into "null" rather than failing; entries are
        // colon-separated and compared ignoring case.
        for (String id : String.valueOf(enabled).split(":")) {
            if (id.equalsIgnoreCase(service)) {
                return true;
            }
        }
        return false;
    }

    public interface CallbackInvoke {
        void responseInvoke(String message);

        void over(String message);
    }
}
