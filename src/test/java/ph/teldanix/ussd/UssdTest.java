/*
 * Robolectric tests drive the plugin through Cordova's PluginManager with a proxy web view that
 * records every result sent to JavaScript, then compare the recorded list as a string. setUp
 * registers USSDService as an installed accessibility service so that its id can be written into
 * the enabled-services setting. Each test grants permissions, edits settings or feeds events as
 * needed, then runs actions through exec.
 */
package ph.teldanix.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the plug-in through Cordova's PluginManager and reads what reaches JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class UssdTest {

    /**
     * Holds entries shaped like "OK message (kept)" in the order they were sent; JUnit builds a
     * new instance per test, so it starts empty.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;
    private String serviceId;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        // Returns null from every method, so only sendPluginResult does anything and every other
        // call made on the web view must tolerate null.
        var webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        // The int status indexes the Status enum, so a status of 1 is written as
                        // "OK"; " (kept)" marks a callback left open for further results.
                        results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage()
                                + (result.getKeepCallback() ? " (kept)" : ""));
                    }
                    return null;
                });
        pluginManager = new PluginManager(webView, cordova,
                Collections.singletonList(new PluginEntry("Ussd", "ph.teldanix.ussd.Ussd", false)));
        var info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(activity, USSDService.class));
        // The id in the form the enabled-services setting lists, which isAccessibilitySettingsOn
        // compares against.
        serviceId = info.getId();
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setInstalledAccessibilityServiceList(Collections.singletonList(info));
    }

    private void exec(String action, String args) {
        // Every call uses the same callback id and takes its arguments as a JSON array string.
        pluginManager.exec("Ussd", action, "Ussd1", args);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void enableService(String enabledServices) {
        // Sets both settings that isAccessibilitySettingsOn reads: the master flag must be 1, and
        // the id must appear in the colon-separated list.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
    }

    @Test
    public void sendDialsOnTheChosenSimAndForwardsEachReply() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The leading foreign entry and the upper-cased id check that the list is split on colons
        // and compared ignoring case.
        enableService("other.app/.Service:" + serviceId.toUpperCase());
        var telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
        // Two accounts are registered, so slot 1 must resolve to "sim1".
        for (String sim : new String[]{"sim0", "sim1"}) {
            var handle = new PhoneAccountHandle(new ComponentName(activity, USSDService.class), sim);
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, sim).setIsEnabled(true).build());
        }
        var service = Robolectric.setupService(USSDService.class);

        // The arguments are the code and the SIM slot.
        exec("send", "[\"*123#\", 1]");
        Intent dialled = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialled.getAction());
        assertEquals(Uri.parse("tel:*123%23"), dialled.getData());
        assertEquals("sim1", ((PhoneAccountHandle) dialled.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());

        // The expected list has two entries, so "Loading..." produces no result, and both later
        // texts, including the error text, reach JavaScript as kept OK results.
        for (String text : new String[]{"Loading...", "Your balance is 10.00", "Connection problem or invalid MMI code"}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.getText().add(text);
            service.onAccessibilityEvent(event);
        }
        assertEquals("[OK Your balance is 10.00 (kept), OK Connection problem or invalid MMI code (kept)]", results.toString());
    }

    @Test
    public void sendWithoutEveryPermissionDialsNothing() {
        // READ_PHONE_STATE is withheld, so the send is refused with an error and no call is
        // started.
        grant(Manifest.permission.CALL_PHONE);
        enableService(serviceId);
        exec("send", "[\"*123#\", 0]");
        assertEquals("[ERROR No permission to send USSD request]", results.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hasPermissionNeedsBothPermissions() {
        // Runs first with no permissions granted, then again after granting both.
        exec("hasPermission", "[]");
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        exec("hasPermission", "[]");
        assertEquals("[ERROR Permission denied, OK Permission granted]", results.toString());
    }

    @Test
    public void requestPermissionReportsTheUsersAnswer() throws Exception {
        // The first grant result, for READ_PHONE_STATE, is always 0 (granted); the second, for
        // CALL_PHONE, is 0 and then -1 (denied), which gives the two final outcomes.
        for (int denied : new int[]{0, -1}) {
            exec("requestPermission", "[]");
            var request = shadowOf(activity).getLastRequestedPermission();
            // Both permissions are requested together, in this order.
            assertEquals("[android.permission.READ_PHONE_STATE, android.permission.CALL_PHONE]",
                    List.of(request.requestedPermissions).toString());
            cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[]{0, denied});
        }
        // Each request first sends a kept "request sent" result and then one final result once the
        // answer arrives.
        assertEquals("[OK Permission request sent (kept), OK Permission has been granted, "
                + "OK Permission request sent (kept), ERROR User has denied permission]", results.toString());
    }

    @Test
    public void setDefaultDialerOpensAChooser() {
        exec("setDefaultDialer", "[]");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_DIAL intent, which the test pulls from EXTRA_INTENT.
        assertEquals(Intent.ACTION_DIAL, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("[OK Default dialer chooser opened]", results.toString());
    }

    @Test
    public void hasAccessibilityPermissionNeedsTheServiceEnabled() {
        // Checked once before the service id is enabled and once after.
        exec("hasAccessibilityPermission", "[]");
        enableService(serviceId);
        exec("hasAccessibilityPermission", "[]");
        assertEquals("[ERROR Accessibility permission denied, OK Accessibility permission granted]", results.toString());
    }

    @Test
    public void requestAccessibilityPermissionOpensSettings() {
        exec("requestAccessibilityPermission", "[]");
        // The action only opens the system accessibility settings screen and reports OK.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("[OK Accessibility settings opened.]", results.toString());
    }

    @Test
    public void unknownActionIsInvalid() {
        // An unrecognised action name yields INVALID_ACTION.
        exec("dance", "[]");
        assertEquals("[INVALID_ACTION Invalid action]", results.toString());
    }
}
