/*
 * Drives MainActivity under Robolectric the way a user would. Each test sets the device's flash
 * feature and CAMERA permission through launch, then taps the flash button, flips mode toggles,
 * sends broadcasts or sensor events, or clicks settings controls. It checks the torch through the
 * shadow camera, the views through the drawable resource ids they were built from, and private
 * fields read by reflection. Main-looper work runs only when idle advances the shadow clock. Blink
 * and SOS timings are measured in wall-clock time with millisUntil while the test thread sleeps.
 * endBlinkAndSos runs after every test so no loop keeps running.
 */
package net.taldedor.smartflashlight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shadow settings made on this application persist across launch calls within one test, which
     * the relaunch checks depend on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches MainActivity as Android does, on a device with or without a flash and CAMERA. */
    private void launch(boolean flash, boolean cameraGranted) {
        // The feature flag is set before the activity is built, so anything it checks while
        // starting up already sees it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (cameraGranted) {
            // When cameraGranted is false nothing is granted, so CAMERA is still to be requested
            // at the first tap.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // setup runs the activity through create, start and resume. A second launch replaces both
        // fields with a new instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets main-looper work posted during start-up run before the test begins.
        idle(100);
    }

    @After
    public void endBlinkAndSos() {
        // A blink or SOS loop left running would go on past the test.
        if (activity != null) {
            // Clearing the flag lets a running SOS loop stop.
            ReflectionHelpers.setField(activity, "isSOSEnabled", false);
            ExecutorService blink = ReflectionHelpers.getField(activity, "mScheduledExecutor");
            if (blink != null) {
                // shutdownNow interrupts any blink task still running.
                blink.shutdownNow();
            }
        }
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap() {
        // The button is driven by a lone ACTION_UP touch event at time 0 and position 0,0, not by
        // a click, so these tests exercise the activity's touch handling.
        activity.findViewById(R.id.btnShader).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private Camera camera() {
        return ReflectionHelpers.getField(activity, "camera");
    }

    private boolean lit() {
        // The torch counts as lit only if a camera is open, previewing, and set to torch mode; any
        // one of these failing reads as dark.
        return camera() != null && shadowOf(camera()).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode());
    }

    private ToggleButton toggle(int id) {
        return activity.findViewById(id);
    }

    private int backgroundOf(int id) {
        // getCreatedFromResId returns the resource the drawable was inflated from, so assertions
        // can compare it with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private int settingsIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.btnSettings)).getDrawable()).getCreatedFromResId();
    }

    /** Milliseconds until the torch is lit, or dark; gives up after 3000. */
    private long millisUntil(boolean lit) throws InterruptedException {
        // Polls every 5 ms. It returns 0 if the torch is already in the wanted state, and about
        // 3000 on timeout, so upper-bound assertions fail rather than hang. Only the preview state
        // is checked, not the flash mode.
        long start = System.nanoTime();
        long elapsed = 0;
        while (shadowOf(camera()).isPreviewing() != lit && elapsed < 3000) {
            Thread.sleep(5);
            elapsed = (System.nanoTime() - start) / 1000000;
        }
        return elapsed;
    }

    @Test
    public void startsInNormalModeAndOpensSettings() {
        launch(true, true);
        assertTrue(toggle(R.id.normalFlash).isChecked());
        Dialog dialog = openSettings();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.cbSound));
    }

    @Test
    public void flashButtonTurnsSteadyTorchOnAndOff() {
        launch(true, true);
        tap();
        assertTrue(lit());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLight).getVisibility());
        // Lighting the torch swaps the screen background and the settings icon to their light
        // variants.
        assertEquals(R.drawable.light_background, backgroundOf(R.id.mainLayout));
        assertEquals(R.drawable.ic_settings_black, settingsIcon());
        tap();
        assertFalse(lit());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgLight).getVisibility());
        assertEquals(R.drawable.background, backgroundOf(R.id.mainLayout));
        assertEquals(R.drawable.ic_settings, settingsIcon());
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswersFollowed() {
        launch(true, false);
        tap();
        // With no grant, the first tap asks for CAMERA instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        // A denial and an empty result array both leave the camera unopened.
        activity.onRequestPermissionsResult(44, camera, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(44, camera, new int[0]);
        idle(300);
        assertNull(camera());
        // The permission dialog pauses the activity, and its answer arrives before onResume.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A granted answer opens the camera at once, even while the activity is paused.
        activity.onRequestPermissionsResult(44, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera opened = camera();
        assertNotNull(opened);
        controller.resume();
        idle(150);
        // Resuming keeps the camera that was opened on the grant. The torch is still dark 150 ms
        // after resume and lit by 200 ms.
        assertSame(opened, camera());
        assertFalse(lit());
        idle(50);
        assertTrue(lit());
    }

    @Test
    public void withoutFlashTapShowsErrorAndTouchesNoCamera() {
        launch(false, true);
        tap();
        assertEquals(activity.getString(R.string.no_flash_error), ShadowToast.getTextOfLatestToast());
        assertNull(camera());
    }

    @Test
    public void blinkingModesUseTheirHalfPeriods() throws InterruptedException {
        launch(true, true);
        toggle(R.id.slowFlashing).setChecked(true);
        // Choosing a blink mode alone does not light the torch.
        assertFalse(lit());
        tap();
        // The first wait lines up with a switch-on, and the second measures how long the torch
        // stays on, which is half of one blink period.
        millisUntil(true);
        long slow = millisUntil(false);
        // The mode is switched while blinking, so the next on-time should already follow the new
        // speed.
        toggle(R.id.mediumFlashing).setChecked(true);
        millisUntil(true);
        long medium = millisUntil(false);
        toggle(R.id.fastFlashing).setChecked(true);
        millisUntil(true);
        long fast = millisUntil(false);
        // The ranges are wide to absorb thread-timing jitter. Slow should stay on about one
        // second, and medium and fast progressively shorter.
        assertTrue("slow " + slow, slow > 850 && slow < 1300);
        assertTrue("medium " + medium, medium > 400 && medium < 800);
        assertTrue("fast " + fast, fast > 150 && fast < 500);
    }

    @Test
    public void pickingAModeUnchecksTheOthersAndUncheckingFallsBackToNormal() {
        launch(true, true);
        toggle(R.id.fastFlashing).setChecked(true);
        // Mode toggles exclude each other, and each one's background follows its checked state.
        assertFalse(toggle(R.id.normalFlash).isChecked());
        assertEquals(R.drawable.toggle_off, backgroundOf(R.id.normalFlash));
        toggle(R.id.sosFlashing).setChecked(true);
        assertFalse(toggle(R.id.fastFlashing).isChecked());
        assertEquals(R.drawable.sos_on, backgroundOf(R.id.sosFlashing));
        assertFalse(lit());
        toggle(R.id.sosFlashing).setChecked(false);
        // Unchecking the only checked mode checks normal again.
        assertTrue(toggle(R.id.normalFlash).isChecked());
        assertFalse(lit());

        tap();
        toggle(R.id.slowFlashing).setChecked(true);
        assertTrue(toggle(R.id.slowFlashing).isChecked());
        assertFalse(toggle(R.id.normalFlash).isChecked());
        toggle(R.id.slowFlashing).setChecked(false);
        assertTrue(toggle(R.id.normalFlash).isChecked());
        assertEquals(R.drawable.toggle_on, backgroundOf(R.id.normalFlash));
        // Going from a blink mode back to normal while lit leaves a steady torch and shuts the
        // blink executor down.
        assertTrue(lit());
        assertTrue(((ExecutorService) ReflectionHelpers.getField(activity, "mScheduledExecutor")).isShutdown());
    }

    @Test
    public void sosRunsThreeShortThreeLongThreeShortAndStops() throws InterruptedException {
        launch(true, true);
        toggle(R.id.sosFlashing).setChecked(true);
        tap();
        // While SOS runs, the screen shows the SOS background.
        assertEquals(R.drawable.sos_background, backgroundOf(R.id.mainLayout));
        List<Long> flashes = new ArrayList<>();
        // Collects the on-time of nine successive flashes.
        for (int i = 0; i < 9; i++) {
            millisUntil(true);
            flashes.add(millisUntil(false));
        }
        for (int i = 0; i < 9; i++) {
            // Only flashes 3 to 5 may last over 500 ms. For example, if the on-times are 200, 200,
            // 200, 800, and so on, index 3 expects long and 800 > 500 passes.
            assertEquals("flash " + i + " of " + flashes, i >= 3 && i < 6, flashes.get(i) > 500);
        }
        // Tapping during SOS stops it and returns to normal mode with the plain background.
        tap();
        assertTrue(toggle(R.id.normalFlash).isChecked());
        assertEquals(R.drawable.background, backgroundOf(R.id.mainLayout));
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isSOSEnabled"));

        toggle(R.id.sosFlashing).setChecked(true);
        tap();
        toggle(R.id.sosFlashing).setChecked(false);
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isSOSEnabled"));
        // Unchecking SOS while it runs stops the loop but leaves a steady torch.
        assertTrue(lit());

        // Leaving the app ends a running SOS loop, so SOS runs again in the next launch.
        toggle(R.id.sosFlashing).setChecked(true);
        // Waiting for an off-then-on makes sure the loop is mid-run when the activity is
        // destroyed.
        millisUntil(false);
        millisUntil(true);
        controller.pause().stop().destroy();
        launch(true, true);
        toggle(R.id.sosFlashing).setChecked(true);
        tap();
        // SOS starts within 2 s in the new activity, so the destroyed activity's loop does not
        // hold it back.
        assertTrue(millisUntil(true) < 2000);
    }

    @Test
    public void pauseTurnsTheTorchOffAndResumeRelightsIt() throws InterruptedException {
        launch(true, true);
        toggle(R.id.fastFlashing).setChecked(true);
        tap();
        Camera before = camera();
        controller.pause();
        // Pausing releases the camera, clears the field and hides the light image.
        assertTrue(shadowOf(before).isReleased());
        assertNull(camera());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgLight).getVisibility());
        controller.resume();
        idle(50);
        assertNotNull(camera());
        assertTrue(toggle(R.id.fastFlashing).isChecked());
        // Resume reopens the camera, keeps the mode and resumes blinking, with the first flash in
        // under 700 ms.
        assertTrue(millisUntil(true) < 700);
    }

    private Intent battery(int level) {
        // Only EXTRA_LEVEL is set, and the assertions expect that number shown directly as a
        // percent, such as 57 giving "57%".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
    }

    @Test
    public void batteryShowsItsLevelWhileStarted() {
        launch(true, true);
        // The battery receiver exists while the activity is started and is gone after stop.
        assertTrue(shadowOf(app).hasReceiverForIntent(battery(57)));
        app.sendBroadcast(battery(57));
        idle(10);
        TextView tvBattery = activity.findViewById(R.id.tvBattery);
        assertEquals("57%", tvBattery.getText().toString());
        assertEquals(R.drawable.ic_battery_60,
                shadowOf(tvBattery.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        controller.pause().stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(battery(57)));
    }

    @Test
    public void batteryIconsFollowTheirRanges() {
        launch(true, true);
        TextView tvBattery = activity.findViewById(R.id.tvBattery);
        // The pairs sit on range edges: 5 gets the low icon, 6 to 20 share the 20 icon, 21 moves
        // to the 30 icon, 99 shows 90 and only 100 shows full.
        int[][] levelsAndIcons = {{5, R.drawable.ic_battery_low}, {6, R.drawable.ic_battery_20},
                {20, R.drawable.ic_battery_20}, {21, R.drawable.ic_battery_30}, {50, R.drawable.ic_battery_50},
                {80, R.drawable.ic_battery_80}, {99, R.drawable.ic_battery_90}, {100, R.drawable.ic_battery_100}};
        for (int[] levelAndIcon : levelsAndIcons) {
            app.sendBroadcast(battery(levelAndIcon[0]));
            idle(10);
            assertEquals("level " + levelAndIcon[0], levelAndIcon[1],
                    shadowOf(tvBattery.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        }
    }

    @Test
    public void clockShowsTheTime() {
        launch(true, true);
        TextClock clock = activity.findViewById(R.id.tvTime);
        // Tells the clock it is visible, which TextClock needs before it refreshes its text.
        clock.onVisibilityAggregated(true);
        // The pattern accepts h:mm or hh:mm anywhere in the text, so both 12- and 24-hour formats
        // pass.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches(".*\\d{1,2}:\\d{2}.*"));
    }

    @Test
    public void compassTurnsTheArrowToTheAzimuth() {
        PackageManager packageManager = app.getPackageManager();
        // Features and sensors are added before launch so the activity finds them when it starts.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        launch(true, true);
        // Resuming registers a sensor listener.
        assertTrue(shadowOf(sensors).getListeners().size() > 0);
        // Lying flat, with magnetic north to the device's right: its top points west.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{20, 0, -40}).build());
        RotateAnimation arrow = (RotateAnimation) activity.findViewById(R.id.imgCompass).getAnimation();
        // The readings give an azimuth of 270, and the arrow's animation is expected to end at its
        // negative, within half a degree.
        assertEquals(-270f, ReflectionHelpers.<Float>getField(arrow, "mToDegrees"), 0.5f);
        controller.pause();
        // Pausing unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private Dialog openSettings() {
        activity.findViewById(R.id.btnSettings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsAreSavedShowOrHideToolsAndAreReadOnRelaunch() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        launch(true, true);
        // The saved file is read directly to prove that each click is persisted.
        SharedPreferences settings = activity.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        Dialog dialog = openSettings();
        dialog.findViewById(R.id.cbSound).performClick();
        dialog.findViewById(R.id.cbClock).performClick();
        // Each checkbox click flips and saves its setting at once. With a default of true, reading
        // false shows the value was written.
        assertFalse(settings.getBoolean("sound_enabled", true));
        assertFalse(settings.getBoolean("clock_enabled", true));
        // While the dialog is open, turned-off items are only INVISIBLE; closing it at 429 turns
        // them GONE. The compass goes GONE at once.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvTime).getVisibility());
        dialog.findViewById(R.id.cbBattery).performClick();
        assertFalse(settings.getBoolean("battery_enabled", true));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvBattery).getVisibility());
        dialog.findViewById(R.id.cbCompass).performClick();
        assertFalse(settings.getBoolean("compass_enabled", true));
        assertEquals(View.GONE, activity.findViewById(R.id.imgCompass).getVisibility());
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.tvTime).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvBattery).getVisibility());

        // Relaunching reads the saved settings back into the checkboxes and the views.
        launch(true, true);
        dialog = openSettings();
        assertFalse(((CheckBox) dialog.findViewById(R.id.cbSound)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.cbCompass)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.tvBattery).getVisibility());
        dialog.findViewById(R.id.cbClock).performClick();
        assertTrue(settings.getBoolean("clock_enabled", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTime).getVisibility());
        // Turning the clock back on shows it, and while the dialog is open the hidden battery view
        // returns to INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvBattery).getVisibility());
    }

    @Test
    public void soundsPlayOnceLoadedAndNotWhileSoundIsOff() {
        launch(true, true);
        SoundPool pool = ReflectionHelpers.getField(activity, "mSoundPool");
        toggle(R.id.slowFlashing).performClick();
        // No click plays until the pool reports the sound as loaded.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
        shadowOf(pool).notifyResourceLoaded(R.raw.click, true);
        toggle(R.id.normalFlash).performClick();
        // After the load, a mode click plays the click sound and a tap plays the light sound.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
        tap();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.light));

        openSettings().findViewById(R.id.cbSound).performClick();
        shadowOf(pool).clearPlayed();
        toggle(R.id.slowFlashing).performClick();
        tap();
        // With sound turned off, neither sound plays.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.light));
    }

    private String startedBy(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pairs the intent's action with its data, so one string comparison checks both.
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void rateShareAndPrivacyStartTheirIntents() {
        launch(true, true);
        Dialog dialog = openSettings();
        String store = "https://play.google.com/store/apps/details?id=net.taldedor.smartflashlight";
        assertEquals(Intent.ACTION_VIEW + " " + store, startedBy(dialog, R.id.btnRateMe));
        dialog.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share opens a chooser with a title. The wrapped intent's text is the app name, " : " and
        // the store link.
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.app_name) + " : " + store, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(startedBy(dialog, R.id.btnPrivacy).endsWith("/privacy-policy"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void privacyPageFollowsTheArabicLocale() {
        launch(true, true);
        // The ar qualifier switches the locale, and the privacy link gets its Arabic suffix.
        assertTrue(startedBy(openSettings(), R.id.btnPrivacy).endsWith("/privacy-policy-ar"));
    }

    @Test
    public void adIsRequestedFourSecondsAfterTheFirstLayout() {
        launch(true, true);
        AdView adView = activity.findViewById(R.id.adView);
        idle(3800);
        // launch already idled 100 ms, so there is no request at 3900 ms and there is one by 4100
        // ms, bracketing the four-second delay.
        assertNull(ReflectionHelpers.getField(adView, "request"));
        idle(200);
        assertNotNull(ReflectionHelpers.getField(adView, "request"));
    }
}
