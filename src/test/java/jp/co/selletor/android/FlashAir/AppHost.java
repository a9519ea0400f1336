/*
 * Drives the app under Robolectric with a stack of ActivityController objects mirroring the
 * system's back stack, alongside the request code each was started with. start and launch push an
 * activity through open. settle then runs the looper, opening activities the top one asked for and
 * popping finished ones through finished, which hands results to the caller below. Tests read
 * started and external to check navigation. The static helpers set stored settings, permissions,
 * time zone and locale before a launch.
 */
package jp.co.selletor.android.FlashAir;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.provider.FirebaseInitProvider;

import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part under Robolectric: what the phone's system does for the app. It installs the
 * manifest's content providers, starts the launcher activity as a launcher would, starts each
 * activity the app asks for, hands results back to the caller, and lets the main looper run.
 */
public class AppHost {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * mStack and mRequestCodes share indexes and are always added to and removed from together; -1
     * means no result is wanted.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    /** Every activity class started, in order. */
    public final List<Class<? extends Activity>> started = new ArrayList<>();
    /** Intents for other apps (choosers, system settings), which the host does not open. */
    public final List<Intent> external = new ArrayList<>();

    public AppHost() {
        // In the manifest's initOrder, as the system installs them before Application.onCreate.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                mContext.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                mContext.getPackageName() + ".lifecycle-process");
    }

    /** A user who has passed the licence and the walkthrough of this version, as the app stores it. */
    public static void returningUser() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The versionCode comes from the package manager so it matches what the app compares
            // at start.
            ApplicationSettingManager.setCurrentApplicationVersion(context,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ApplicationSettingManager.setDisplayEULA(context, true);
        ApplicationSettingManager.setWalkThroughHasBeenShown(context, true);
    }

    /** A phone set up in Japan, its time zone and language; the test's own are back when it ends. */
    public static TestRule inJapan() {
        return new ExternalResource() {
            // Captured when the rule is created, not in before(), so those defaults are what
            // after() puts back.
            private final TimeZone mZone = TimeZone.getDefault();
            private final Locale mLocale = Locale.getDefault();

            @Override
            protected void before() {
                TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
                Locale.setDefault(Locale.JAPAN);
            }

            @Override
            protected void after() {
                TimeZone.setDefault(mZone);
                Locale.setDefault(mLocale);
            }
        };
    }

    /** The user allows the app to read the phone's photos, videos and music. */
    public static void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and returns the activity showing once settled. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mContext.getPackageName());
        // The first match is used; with no MAIN/LAUNCHER activity, get(0) throws
        // IndexOutOfBoundsException.
        List<ResolveInfo> found = mContext.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(mContext, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts an activity as the system would for an intent, and returns the one showing once settled. */
    public Activity start(Intent intent) {
        // -1 marks a plain start, so its finishing delivers no result.
        open(intent, -1);
        return settle();
    }

    /** The activity on top. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /**
     * Runs the main looper and the app's background work until no new activity starts or ends and
     * no AsyncTask is running.
     */
    public Activity settle() {
        // Stops after six rounds in a row with no change and an idle AsyncTask pool, or after 400
        // rounds; each round advances the looper clock by 250 ms, so the cap is 100 s of looper
        // time, and the top is returned either way.
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 6; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            boolean changed = false;
            Activity top = top();
            if (top != null) {
                // One started intent per round, taken from the top activity; a start resets the
                // quiet count, so later ones are taken in later rounds.
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    open(next.intent, next.requestCode);
                    changed = true;
                }
            }
            // Walks from the top down so removing index i leaves lower indexes valid.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity activity = mStack.get(i).get();
                if (activity.isFinishing()) {
                    finished(i);
                    changed = true;
                }
            }
            // Running or queued AsyncTask work counts as activity, since its results post back to
            // the main looper.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            quiet = changed || background.getActiveCount() > 0 || !background.getQueue().isEmpty() ? 0 : quiet + 1;
            try {
                // A real sleep lets background threads run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return top();
    }

    /** Presses the back key on the top activity. */
    public Activity back() {
        // Returns whatever settle leaves on top, e.g. the activity below when back finishes the
        // top one.
        top().onBackPressed();
        return settle();
    }

    /** Answers the permission request of the top activity as the user does at the system's prompt. */
    public Activity answerPermissions(boolean grant) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // A grant leaves the array at zeros, equal to PERMISSION_GRANTED; a denial fills every
        // entry.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting also updates the application's permissions, so later permission checks
            // agree with the answer.
            shadowOf((Application) mContext).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Handed back as the system does, so the activity's pending request ends.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        return settle();
    }

    /**
     * A system window over the app (e.g. Android's prompt for a network the app asked for): the top
     * activity pauses while the system does its part, then resumes when the window closes.
     */
    public Activity systemWindow(Runnable system) {
        // The stack must not be empty; the activity is paused and resumed but never stopped.
        ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
        top.pause();
        system.run();
        top.resume();
        return settle();
    }

    /** Writes a PNG of the top activity's window. */
    public File screenshot(File file) throws IOException {
        View view = top().getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects zero sizes before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file needs a parent directory, as getParentFile is null for a bare name.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void open(Intent intent, int requestCode) {
        // An implicit intent counts as external even when the app could handle it, since no
        // resolution is done.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(mContext.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            // An unknown class name fails the test at once.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = top();
        // A finishing activity below is left as is; finished stops and destroys it later.
        if (below != null && !below.isFinishing()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        started.add(type);
        // setup takes the new activity through create, start and resume, so it is in front when
        // open returns.
        mStack.add(Robolectric.buildActivity(type, intent).setup());
        mRequestCodes.add(requestCode);
    }

    private void finished(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        int requestCode = mRequestCodes.remove(index);
        Activity activity = controller.get();
        // Checked after removal: the removed one was on top when index now equals the size.
        boolean wasTop = index == mStack.size();
        // As the system does, the finishing activity is paused before its caller gets the result.
        controller.pause();
        // A result and a restart go only to a live activity just below a finished top one;
        // finishing lower in the stack only tears it down.
        if (wasTop && index > 0 && !mStack.get(index - 1).get().isFinishing()) {
            ActivityController<? extends Activity> caller = mStack.get(index - 1);
            if (requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                // onActivityResult is protected, so it is called by reflection with the code and
                // intent the finishing activity set.
                ReflectionHelpers.callInstanceMethod(Activity.class, caller.get(), "onActivityResult",
                        ClassParameter.from(int.class, requestCode),
                        ClassParameter.from(int.class, shadow.getResultCode()),
                        ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
            // Brings the caller from the stopped state open left it in back to the front.
            caller.restart().resume();
        }
        // Stop and destroy come last, after the caller has resumed, in the system's order.
        controller.stop().destroy();
    }
}
