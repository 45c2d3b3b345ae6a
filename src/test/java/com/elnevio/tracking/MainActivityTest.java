/*
 * Pins MainActivity's track and inventory files, button states, alerts and toasts under
 * Robolectric. mountCard mounts the card before each test, and launch builds the activity. The
 * helpers tap, fix and inventory drive it, and each idles the main looper so callbacks finish
 * before the assertions. lines reads a file from the inventory folder, alerts collects the
 * messages of every dialog shown since the last reset, and enabled reads the six buttons in a
 * fixed order.
 */
package com.elnevio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected first line of every track file.
     */
    private static final String HEADER = "Road ID\tLat\tLong\tRemark\tTime Stamp";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File folder;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Folder the activity is expected to write; tests pre-fill it or list it.
        folder = new File(Environment.getExternalStorageDirectory(), "inventory");
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The manager comes from the current activity, so after a recreate, activity must be
        // reassigned before calling fix.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void inventory(String text, int button) {
        tap(R.id.btnAddInventory);
        // The latest dialog is the input dialog that tap on Add Inventory just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtInvDialogInput)).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8);
    }

    private List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so the lists compare as plain
            // strings.
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    private boolean[] enabled() {
        // Same order as the expected boolean arrays: Start, Pause, Resume, Add Inventory, Finish,
        // Exit.
        int[] ids = {R.id.btnStart, R.id.btnPause, R.id.btnResume, R.id.btnAddInventory, R.id.btnFinish, R.id.btnExit};
        boolean[] result = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = activity.findViewById(ids[i]).isEnabled();
        }
        return result;
    }

    @Test
    public void launchNamesTempFileAndNeedsCard() {
        launch();
        assertEquals(Arrays.asList("Writing Data to Temp File: track000"), alerts());
        // A fresh launch enables only Start.
        assertTrue(Arrays.equals(new boolean[] {true, false, false, false, false, false}, enabled()));
        assertFalse(activity.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Clears the shown dialogs, so the second launch's alerts are checked on their own.
        ShadowDialog.reset();
        launch();
        assertEquals(Arrays.asList("SD Card Not Available", "Can not create Files on SD Card..."), alerts());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tempFileNameCountsFilesAlreadyThere() throws Exception {
        folder.mkdirs();
        // Two files already in the folder give the name track002, so the index follows the entry
        // count and not the track files alone.
        new File(folder, "track000.txt").createNewFile();
        new File(folder, "track000.bak").createNewFile();
        launch();
        assertEquals(Arrays.asList("Writing Data to Temp File: track002"), alerts());
    }

    @Test
    public void startRecordsEachFixMovedOverOneMetre() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.edtRoadId)).setText("");
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        // A move of 0.000001 degrees of longitude at 52 degrees latitude is about 111320 × cos 52°
        // × 1e-6 ≈ 0.07 m, under one metre, so it is not written; that leaves the header plus two
        // rows.
        fix(52.0, 4.000001);
        fix(52.001, 4.001);
        List<String> track = lines("track000.txt");
        assertEquals(3, track.size());
        assertEquals(HEADER, track.get(0));
        // Track rows are tab-separated, with six decimals and the longitude padded by a leading
        // space.
        assertTrue(track.get(1).startsWith("000\t52.000000\t 4.000000\t"));
        assertTrue(track.get(2).startsWith("000\t52.001000\t 4.001000\t"));
        // The .bak copy must hold the same lines.
        assertEquals(track, lines("track000.bak"));
    }

    @Test
    public void pauseStopsRecordingAndResumeWritesTheMove() throws Exception {
        launch();
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        tap(R.id.btnPause);
        // A fix while paused is not written; resume then writes it as the third row.
        fix(52.001, 4.001);
        assertEquals(2, lines("track000.txt").size());
        tap(R.id.btnResume);
        List<String> track = lines("track000.txt");
        assertEquals(3, track.size());
        assertTrue(track.get(2).startsWith("000\t52.001000\t 4.001000\t"));
    }

    @Test
    public void addInventoryWritesItemOnOkOnly() throws Exception {
        launch();
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        inventory("pothole", AlertDialog.BUTTON_POSITIVE);
        inventory("sign", AlertDialog.BUTTON_NEGATIVE);
        List<String> items = lines("inventory000.txt");
        assertEquals("Road ID\tLat\tLong\tInventory\tTime Stamp", items.get(0));
        // Inventory rows use plain double text ("52.0"), unlike the fixed format in the track.
        assertTrue(items.get(1).startsWith("000\t52.0\t4.0\tpothole\t"));
        // The negative button must leave no trace of its text.
        assertFalse(String.join("\n", items).contains("sign"));
        assertEquals(items, lines("inventory000.bak"));
    }

    @Test
    public void finishRenamesFilesAfterRoadIdAndExitCloses() {
        launch();
        ((EditText) activity.findViewById(R.id.edtRoadId)).setText("A-12");
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        inventory("pothole", AlertDialog.BUTTON_POSITIVE);
        tap(R.id.btnFinish);
        // Road id "A-12" gives files named "A12", without the hyphen, and inventory files gain
        // "inv".
        assertEquals(Arrays.asList("A12.bak", "A12.txt", "A12inv.bak", "A12inv.txt"), sorted(folder.list()));
        assertEquals("Tracking Finished...", ShadowToast.getTextOfLatestToast());
        // After finish, only Start and Exit stay enabled.
        assertTrue(Arrays.equals(new boolean[] {true, false, false, false, false, true}, enabled()));
        tap(R.id.btnExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingGoesOnThroughRecreate() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.edtRoadId)).setText("A-12");
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        controller.recreate();
        // recreate made a new instance, so the field must be refreshed.
        activity = controller.get();
        // Recording state must survive the recreate: Pause, Add Inventory and Finish enabled.
        assertTrue(Arrays.equals(new boolean[] {false, true, false, true, true, false}, enabled()));
        assertEquals("Recording", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        inventory("cone", AlertDialog.BUTTON_POSITIVE);
        fix(52.001, 4.001);
        inventory("sign", AlertDialog.BUTTON_POSITIVE);
        tap(R.id.btnFinish);
        List<String> track = lines("A12.txt");
        assertEquals(3, track.size());
        assertTrue(track.get(1).startsWith("A-12\t52.000000\t"));
        assertTrue(track.get(2).startsWith("A-12\t52.001000\t"));
        assertTrue(lines("A12inv.txt").get(1).startsWith("A-12\t52.0\t4.0\tcone\t"));
        assertTrue(lines("A12inv.txt").get(3).startsWith("A-12\t52.001\t4.001\tsign\t"));
        // Any "Can not Rename" alert would mean finish lost track of the files across the
        // recreate.
        for (String alert : alerts()) {
            assertFalse(alert, alert.startsWith("Can not Rename"));
        }
    }

    @Test
    public void failuresAreReported() {
        launch();
        tap(R.id.btnStart);
        fix(52.0, 4.0);
        tap(R.id.btnFinish);
        // No inventory item was added in this run, and the expected message names the target path
        // built under the card folder.
        assertTrue(alerts().contains("Can not Rename inventory000.txt to " + new File(folder, "000inv.txt")));

        tap(R.id.btnStart);
        // The card is unmounted after Start, so the next fix's write must fail with an alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        fix(52.001, 4.001);
        assertTrue(alerts().contains("Error: Record Not saved: track000.txt"));

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Disable", ShadowToast.getTextOfLatestToast());
    }

    private static List<String> sorted(String[] names) {
        // Sorts the given array in place and returns a list view of that same array.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
