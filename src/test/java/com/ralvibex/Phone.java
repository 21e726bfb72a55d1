package com.ralvibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host of one MainActivity under Robolectric, as the page and the device see it: the stand-in
 * Play Store is served for Store's intent, commands go in through the page's interface, permission
 * requests and purchases are answered, and the page's JavaScript calls are kept in calls.
 */
public class Phone {
    /**
     * This executor is static, so all Phones in the process share it. Once it is set as the
     * AsyncTask executor, tasks run only inside settle().
     */
    private static final PausedExecutorService TASKS = new PausedExecutorService();

    public final PlayStore playStore;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<String> calls;
    private final MainActivity.Commands _page;
    private ShadowActivity.PermissionsRequest _answeredPermissions;
    private ShadowActivity.IntentSenderRequest _answeredPurchase;

    /** The activity comes up; Store's service connection arrives with the next settle(). */
    public Phone() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        playStore = new PlayStore(application);
        // This intent is matched by action and package, so Store's bind gets the in-process
        // PlayStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStore"), playStore);
        ShadowPausedAsyncTask.overrideExecutor(TASKS);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // This is the object that MainActivity added as "app", so send runs Commands.send directly
        // on the test thread.
        _page = (MainActivity.Commands)shadowOf(webView).getJavascriptInterface("app");
        // The cast holds only while PageWebView is configured as WebView's shadow.
        calls = ((PageWebView)Shadow.extract(webView)).calls;
    }

    public boolean send(String command, String json) throws Exception {
        return _page.send(command, json);
    }

    public String lastCall() {
        return calls.get(calls.size() - 1);
    }

    /** Answers the pending camera/microphone request; false when there is none. */
    public boolean answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow keeps the last request after it is answered; comparing by identity stops the
        // same request being answered twice.
        if (request == null || request == _answeredPermissions) {
            return false;
        }
        _answeredPermissions = request;
        if (grant) {
            // The permissions are granted on the application before the callback, so checks made
            // inside the callback already see them.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // All results are granted or all denied; there are no partial answers.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Runs what is queued on the main thread and in AsyncTasks, and closes a started purchase. */
    public void settle() {
        boolean busy;
        // Loops until nothing ran, since looper work, AsyncTasks and a purchase answer can each
        // queue work for the others.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = TASKS.runAll() > 0 || answerPurchase();
        } while (busy);
    }

    // The purchase screen closes with the stand-in Play Store's answer.
    private boolean answerPurchase() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == _answeredPurchase) {
            return false;
        }
        _answeredPurchase = request;
        // The saved intent is the one PlayStore built, carrying the answer extras.
        Intent answer = shadowOf(((RoboIntentSender)request.intentSender).getPendingIntent()).getSavedIntent();
        // RESPONSE_CODE 0 gives RESULT_OK; a missing or other code gives RESULT_CANCELED. For
        // example, an unpaid purchase carries 1 and is cancelled.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        activity.onActivityResult(request.requestCode, resultCode, answer);
        return true;
    }
}
