/*
 * Drives MainActivity through a scripted session and prints what the screen shows after each step.
 * run mounts the card, builds the activity and reads the session file. Each non-blank line,
 * trimmed, goes to play to act and then to report to print. play and report fetch the activity
 * from controller on every call, because rotate replaces it. dialogsSeen and toastsSeen last
 * across report calls, so each report prints only the alerts and toasts that appeared since the
 * one before.
 */
package com.elnevio.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's part for MainActivity under Robolectric. It mounts the SD card,
 * launches the screen and, with -Dsession=FILE, plays one command a line (see README.md),
 * printing the screen, the new alerts and toasts after each, and the inventory folder's files at
 * the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Buttons whose enabled state report lists, in this order.
     */
    private static final int[] BUTTONS = {R.id.btnStart, R.id.btnPause, R.id.btnResume,
            R.id.btnAddInventory, R.id.btnFinish, R.id.btnExit};

    private ActivityController<MainActivity> controller;
    /**
     * Index in ShadowDialog's shown-dialog list of the first dialog not yet printed; it only
     * grows.
     */
    private int dialogsSeen = 0;
    /**
     * Toast count at the previous report; a higher count means a new toast appeared.
     */
    private int toastsSeen = 0;

    @Test
    public void run() throws Exception {
        // Set before setup, since MainActivityTest expects launch to fail with alerts on an
        // unmounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        report("launch");
        String session = System.getProperty("session");
        if (session != null && !session.isEmpty()) {
            // Blank lines are skipped without a report, and a line such as "  fix 52 4 " is
            // trimmed before both play and report.
            for (String line : Files.readAllLines(Paths.get(session), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    play(line.trim());
                    report(line.trim());
                }
            }
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "inventory");
        // list returns null when the folder does not exist, and then nothing is printed.
        String[] names = folder.list();
        if (names == null) {
            return;
        }
        // File.list gives no fixed order, so sorting keeps the output stable.
        Arrays.sort(names);
        for (String name : names) {
            System.out.println("== " + name + " ==");
            // print rather than println, so each file's own line endings are kept.
            System.out.print(new String(Files.readAllBytes(new File(folder, name).toPath()),
                    StandardCharsets.UTF_8));
        }
    }

    private void play(String line) {
        MainActivity activity = controller.get();
        // Splits off the command word at the first run of whitespace: "inventory big pothole"
        // gives "inventory" and rest "big pothole".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        switch (words[0]) {
            case "road":
                ((EditText) activity.findViewById(R.id.edtRoadId)).setText(rest);
                break;
            case "fix":
                // fix needs two numbers, such as "52.0 4.0"; with fewer, latLon[1] throws and the
                // run stops.
                String[] latLon = rest.split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLon[0]));
                fix.setLongitude(Double.parseDouble(latLon[1]));
                fix.setTime(System.currentTimeMillis());
                shadowOf(locations).simulateLocation(fix);
                break;
            case "gps":
                // Any rest other than exactly "off" enables the provider, including an empty one.
                shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, !rest.equals("off"));
                break;
            case "start": tap(activity, R.id.btnStart); break;
            case "pause": tap(activity, R.id.btnPause); break;
            case "resume": tap(activity, R.id.btnResume); break;
            case "finish": tap(activity, R.id.btnFinish); break;
            case "exit": tap(activity, R.id.btnExit); break;
            case "inventory":
            // Both type rest into the dialog first; "cancel" then presses the negative button and
            // "inventory" the positive one. When Add Inventory is disabled, no dialog is opened.
            case "cancel":
                if (tap(activity, R.id.btnAddInventory)) {
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    ((EditText) dialog.findViewById(R.id.edtInvDialogInput)).setText(rest);
                    dialog.getButton(words[0].equals("cancel")
                            ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                }
                break;
            case "rotate":
                // recreate rebuilds the activity, so later controller.get() calls return the new
                // instance.
                controller.recreate();
                break;
            default:
                System.out.println("unknown command: " + line);
        }
        // Runs posted work, such as dialogs and location callbacks, before report reads the state;
        // this also happens for unknown commands.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whether the click happened; a disabled button prints "<text> is disabled" instead,
     * so the script shows refused taps.
     */
    private boolean tap(MainActivity activity, int id) {
        Button button = (Button) activity.findViewById(id);
        if (!button.isEnabled()) {
            System.out.println(button.getText() + " is disabled");
            return false;
        }
        button.performClick();
        return true;
    }

    private void report(String command) {
        MainActivity activity = controller.get();
        // Builds "> cmd | status | road x | lat y | long z | enabled: [Start] ..." on one line.
        StringBuilder line = new StringBuilder("> " + command + " | ");
        line.append(((TextView) activity.findViewById(R.id.status)).getText());
        line.append(" | road ").append(((EditText) activity.findViewById(R.id.edtRoadId)).getText());
        line.append(" | lat ").append(((EditText) activity.findViewById(R.id.edtLat)).getText());
        line.append(" | long ").append(((EditText) activity.findViewById(R.id.edtLong)).getText());
        line.append(" | enabled:");
        for (int id : BUTTONS) {
            Button button = (Button) activity.findViewById(id);
            if (button.isEnabled()) {
                line.append(" [").append(button.getText()).append("]");
            }
        }
        // Shows when exit or a failed launch has finished the activity.
        if (activity.isFinishing()) {
            line.append(" | finishing");
        }
        System.out.println(line);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs with no message, such as the inventory input dialog, are counted past but not
        // printed.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            CharSequence message = shadowOf((AlertDialog) dialogs.get(dialogsSeen)).getMessage();
            if (message != null && message.length() > 0) {
                System.out.println("  alert: " + message);
            }
        }
        // Only the latest toast's text is printed, so if several appeared in one step, only the
        // last shows.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
