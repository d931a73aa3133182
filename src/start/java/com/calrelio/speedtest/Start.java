/*
 * Drives the app as a user would, within one Robolectric test. Downloads go through a
 * ContentServer set as proxy, and the launcher activity opens first. For each name in the taps
 * property, it taps that view, opens any activities the tap started, lets time pass and records
 * the screen. Controllers are kept on a stack that tracks the back stack, so the top is the screen
 * tapped and shown unless a dialog is showing. Each step prints texts and new toasts, and writes a
 * PNG named by step number and tap name.
 */
package com.calrelio.speedtest;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the launcher activity under Robolectric, its downloads going to the
 * content-server stand-in, taps the views named in -Dtaps in order, and after each step prints the
 * texts of the current screen and writes its picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final int STEP_MILLIS = 4000;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Application app;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        ContentServer server = new ContentServer(0, ContentServer.DEFAULT_RATE_KB);
        server.useAsProxy();
        try {
            app = RuntimeEnvironment.getApplication();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Steps.runFor(STEP_MILLIS, 100);
            show("0-start");
            int step = 1;
            // A missing or blank property splits into one empty string, which the isEmpty check
            // skips, leaving just the start screen.
            for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
                if (name.isEmpty()) {
                    continue;
                }
                tap(name);
                follow();
                Steps.runFor(STEP_MILLIS, 100);
                show(step++ + "-" + name);
            }
        } finally {
            // Runs whichever way the loop ends, so the server is shut down even when a tap throws.
            server.stop();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!screens.isEmpty()) {
            // The covered screen is paused and stopped, as Android does when a new activity comes
            // on top.
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(activity, intent).setup());
    }

    private View currentRoot() {
        // Only a dialog still showing counts; a dismissed one leaves the activity's window as the
        // root.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return screens.peek().get().getWindow().getDecorView();
    }

    private void tap(String name) {
        // Looked up among the app's ids first, then the framework's, so ids of system dialog
        // buttons such as button1 also resolve.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        View view = id == 0 ? null : currentRoot().findViewById(id);
        System.out.println("== tap " + name);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // A list gets an item click at position 0; if no row is laid out yet, the adapter
            // builds one to pass along.
            View row = list.getChildAt(0) != null ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
            list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        } else if (view != null) {
            view.performClick();
        } else if (id != 0) {
            // An id with no view on screen is taken as an options-menu item of the top activity.
            shadowOf(screens.peek().get()).clickMenuItem(id);
        } else {
            throw new IllegalArgumentException("No view or menu item named " + name);
        }
    }

    private void follow() throws ClassNotFoundException {
        Intent next;
        // Drains every start the tap caused. Intents aimed at this package become new screens;
        // others, such as a chooser or store link, are only printed with their extras and any
        // wrapped EXTRA_INTENT.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                open(next);
            } else {
                Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("intent: " + next + " " + next.getExtras() + (inner == null ? "" : " " + inner + " " + inner.getExtras()));
            }
        }
        // At most one finished screen is popped per step, and the bottom one never is; the screen
        // below then goes through restart, start and resume, as on a return.
        if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
        }
    }

    private void show(String label) throws Exception {
        System.out.println("== screen " + label + ": " + screens.peek().get().getClass().getSimpleName());
        // Compared by identity with the last toast printed, so each toast is reported once.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = currentRoot();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + label + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    private void printTexts(View view) {
        // Hidden views and their whole subtrees are skipped, so only what is on screen is listed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
