/*
 * Exposes USSD dialing, plus checks for permissions and the accessibility service, to the Cordova
 * JavaScript layer. execute dispatches on the action name. For "send", it checks for CALL_PHONE
 * and READ_PHONE_STATE and confirms that one of this app's accessibility services is on, then
 * passes the code and SIM slot to USSDController. Replies do not come back through the invoke
 * callback: execute registers this plugin with USSDService as its USSDServiceCallback. Permission
 * prompts are answered later in onRequestPermissionResult, which reports through the same stored
 * callbackContext that USSD replies use.
 */
package ph.teldanix.ussd;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Ussd extends CordovaPlugin implements USSDServiceCallback {

    private static final String TAG = "Ussd";
    private Context context;
    /**
     * Request codes are passed to cordova.requestPermissions and come back in
     * onRequestPermissionResult; execute only ever requests with REQUEST_PERMISSION_REQ_CODE.
     */
    private static final int SEND_USSD_REQ_CODE = 0;
    private static final int REQUEST_PERMISSION_REQ_CODE = 1;
    /**
     * Keyword sets keyed by category; they are rebuilt on each execute call and passed with every
     * send to USSDController.
     */
    private HashMap<String, HashSet<String>> responseMap;
    private USSDApi ussdApi;
    /**
     * Callback of the latest send or requestPermission call; it stays null until one of them runs,
     * which is why onUSSDResponse checks it first.
     */
    private CallbackContext callbackContext;
    private JSONArray inputArgs;
    
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Refreshed on every call, because the accessibility check reads the package name and the
        // system service from this context.
        context = this.cordova.getActivity();
        // Only send and requestPermission keep their callback open, so only they replace the stored
        // one; later USSD responses and permission results go to the most recent of them.
        if (action.equals("send") || action.equals("requestPermission")) {
            this.callbackContext = callbackContext;
        }

        // Built anew on each call, so every send starts from the same two keyword sets.
        responseMap = new HashMap<>();
        responseMap.put("KEY_LOGIN", new HashSet<>(Arrays.asList("espere", "waiting", "loading", "esperando")));
        responseMap.put("KEY_ERROR", new HashSet<>(Arrays.asList("problema", "problem", "error", "null")));
        ussdApi = USSDController.getInstance(context);

        // Registered before any action is handled, so a reply that arrives after a send reaches
        // this plugin instance.
        USSDService.setUSSDServiceCallback(this);

        if (action.equals("send")) {
            // args[0] is the USSD string and args[1] the SIM slot index; if either is missing,
            // getString or getInt throws JSONException, which propagates out of execute.
            String ussdCode = args.getString(0);
            int simSlot = args.getInt(1);

            // Check for permissions and the accessibility service before sending
            if (hasUSSDPermissions() && isAccessiblityServicesEnabled(callbackContext)) {
                sendUssdRequest(ussdCode, simSlot, callbackContext);
                return true;
            } else {
                callbackContext.error("No permission to send USSD request");
                return false;
            }
        } else if (action.equals("hasPermission")) {
            if (hasUSSDPermissions()) {
                callbackContext.success("Permission granted");
            } else {
                callbackContext.error("Permission denied");
            }
            return false;
        } else if (action.equals("requestPermission")) {
            // One system dialog asks for READ_PHONE_STATE and CALL_PHONE together, and the user's
            // answer arrives later in onRequestPermissionResult.
            requestUSSDPermissions(REQUEST_PERMISSION_REQ_CODE);
            // Kept open so the user's answer from onRequestPermissionResult reaches this call.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Permission request sent");
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        } else if (action.equals("setDefaultDialer")) {
            openDefaultDialerChooser();
            callbackContext.success("Default dialer chooser opened");
            return false;
        } else if (action.equals("hasAccessibilityPermission")) {
            if (isAccessiblityServicesEnabled(callbackContext)) {
                callbackContext.success("Accessibility permission granted");
            } else {
                callbackContext.error("Accessibility permission denied");
            }
            return false;
        } else if (action.equals("requestAccessibilityPermission")) {
            openAccessibilitySettings(callbackContext);
            callbackContext.success("Accessibility request sent");
            return false;
        }

        return false;
    }

    @Override
    public void onUSSDResponse(String response) { 
        // Replies that arrive before any send or requestPermission call are dropped. keepCallback
        // lets several replies, such as the steps of one session, reach the same JavaScript
        // callback.
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
            pluginResult.setKeepCallback(true); // Keep the callback active
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    // When user is prompted the permission request alert dialog, handle the response
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Iterating through the results of permissions, to see if any denied.
        // If at least one is denied, the callback will get an error.
        for (int i = 0; i < grantResults.length; i++) {
            // If permission denied, return an error
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("User has denied permission");
                return;
            }
        }

        // Reached only when no result is denied, which includes an empty grantResults array.
        // Requests made by this plugin carry REQUEST_PERMISSION_REQ_CODE, so they land in the
        // success branch.
        if (requestCode == SEND_USSD_REQ_CODE) {
            callbackContext.error("User has denied permission");
        } else {
            callbackContext.success("Permission has been granted");
        }
    }

    private void sendUssdRequest(String ussdCode, int simSlot, CallbackContext callbackContext) {
        // Responses reach the plugin through onUSSDResponse
        ussdApi.callUSSDInvoke(ussdCode, simSlot, responseMap, new USSDController.CallbackInvoke() {
            @Override
            public void responseInvoke(String message) {
            }

            @Override
            public void over(String message) {
            }
        });
    }

    private boolean hasUSSDPermissions() {
 
        // Both permissions must be granted; CALL_PHONE alone or READ_PHONE_STATE alone gives
        // false.
        boolean hasCallPhonePermission = cordova.hasPermission(android.Manifest.permission.CALL_PHONE);
        boolean hasReadPhoneStatePermission = cordova.hasPermission(android.Manifest.permission.READ_PHONE_STATE);
        
        return hasCallPhonePermission && hasReadPhoneStatePermission;
    }

    private void requestUSSDPermissions(int requestCode) {
        this.cordova.requestPermissions(this, requestCode, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE});
    }

    private void openDefaultDialerChooser() {
        // ACTION_DIAL with no number, wrapped in a chooser, lists the installed dialer apps for
        // the user to pick from.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_DIAL), "Select default dialer app");
        try {
            this.cordova.getActivity().startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            // No activity can handle the chooser; ignored
        }
    }

    private boolean isAccessiblityServicesEnabled(CallbackContext callbackContext) {
        // The first installed service whose id contains this app's package name decides the result
        // through USSDController.isAccessibilitySettingsOn. Any later matching service is never
        // checked.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            List<AccessibilityServiceInfo> services = accessibilityManager.getInstalledAccessibilityServiceList();
            for (AccessibilityServiceInfo service : services) {
                if (service.getId().contains(context.getPackageName())) {
                    return USSDController.isAccessibilitySettingsOn(context, service.getId());
                }
            }
        }
        // A missing AccessibilityManager, or no installed service from this package, counts as not
        // enabled.
        return false;
    }

    private void openAccessibilitySettings(CallbackContext callbackContext) {
        // Any exception while starting the settings screen is reported as an error on the callback
        // rather than thrown out of execute.
        try {
            Intent accessibilityIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            this.cordova.getActivity().startActivity(accessibilityIntent);
            // Success is reported as soon as startActivity returns, which is before the user
            // changes any setting.
            callbackContext.success("Accessibility settings opened.");
        } catch (Exception e) {
            callbackContext.error("Error opening Accessibility settings: " + e.getMessage());
        }
    }    
}
