/*
 * Runs a single-screen flashlight that lights the camera flash as a steady torch, blinks it at one
 * of three periods, or signals SOS, and shows battery, clock and compass tools chosen in a
 * settings dialog. A touch released on btnShader reaches flashHandler, which stops whatever is lit
 * or starts the mode of the checked toggle; the toggle listeners switch modes while light is on.
 * Modes share isFlashEnabled, isSOSEnabled and mScheduledExecutor, so a new mode usually runs
 * shutDown first. onPause releases the camera and notes in isPaused that light was on, and
 * onResume reopens it and replays flashHandler.
 */
package net.taldedor.smartflashlight;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the touch listener for btnShader itself; onTouch below turns a released touch into one
 * flashHandler call.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener{

    /**
     * The five mode toggles work as a radio group kept by hand: each checked handler unchecks the
     * other four, and unchecking the last blink or SOS toggle falls back to normalFlash through
     * setNormalChecked.
     */
    ToggleButton normalFlash;
    ToggleButton slowFlashing;
    ToggleButton mediumFlashing;
    ToggleButton fastFlashing;
    ToggleButton sosFlashing;
    ImageView imgLight;
    ImageView btnFlash;
    private View btnShader;
    private AdView adView;
    private AlertDialog settingsDialog;
    /**
     * Read once in onCreate; when false, flashHandler only shows a toast and onResume never opens
     * the camera.
     */
    private boolean hasFlash;
    /**
     * When false, the compass checkbox listener is never installed and its settings row is hidden,
     * so the compass can't be turned on.
     */
    private boolean hasCompass;
    /**
     * Guards compass.start and compass.stop so each runs once per pair, whether the call comes
     * from the checkbox, onResume or onPause.
     */
    private boolean hasCompassStarted;
    private View mainLayout;
    private ImageView btnSettings;
    /**
     * Non-null only between iniCamera and pauseFlash; turnOnFlashlight, turnOffFlashlight and
     * SosTask all skip the hardware while it is null.
     */
    private Camera camera;
    /**
     * Fetched once when the camera opens and reused for every flash mode change, written back with
     * setParameters each time.
     */
    private Camera.Parameters parameters;
    /**
     * Set by pauseFlash only when light was on at pause time; onResume's delayed task then calls
     * resumeFlash, which clears it.
     */
    private boolean isPaused;
    /**
     * True while the torch is lit or SOS mode is running; set by fastTurnOnFlashlight and
     * SOSHandler, cleared by fastTurnOffFlashlight, shutDown and pauseFlash. flashHandler uses it
     * to tell whether a tap turns the light off.
     */
    private boolean isFlashEnabled = false;
    /**
     * Phase of the blink executor, flipped on every tick; shutDown resets it so the next blink run
     * starts with an on phase.
     */
    private boolean isFlashingOn;
    /**
     * Request code matched in onRequestPermissionsResult to the CAMERA request made by
     * flashHandler.
     */
    private static final int CAMERA_REQ_CODE = 44;
    /**
     * Each value is the length in milliseconds of one on phase and one off phase, so slow gives a
     * 2000 ms blink cycle and fast a 600 ms cycle.
     */
    private static final int slow = 1000;
    private static final int medium = 550;
    private static final int fast = 300;
    /**
     * Non-null and not shut down means a blink mode is running; every mode handler, shutDown,
     * pauseFlash and flashHandler test exactly this condition.
     */
    private ScheduledExecutorService mScheduledExecutor;
    /**
     * Loop condition of SosTask; cleared when the SOS toggle is unchecked, when flashHandler turns
     * a lit SOS off, and in onDestroy.
     */
    private boolean isSOSEnabled;
    private int lightSoundID;
    private int clickSoundID;
    private SoundPool mSoundPool;
    /**
     * Set by the load callback; startClickSound and startLightSound play nothing until it is true.
     */
    private boolean isSoundLoaded;
    /**
     * Records that the SOS background is showing, so the blink and normal listeners can swap it
     * for the light background when leaving SOS while lit.
     */
    private boolean isSOSBackground;
    private TextView tvBattery;
    private ImageView imgCompass;
    /**
     * Tracks whether the battery receiver is registered so registration and unregistration pair up
     * across the dialog, onResume and onStop.
     */
    private boolean hasRegistered;
    private SharedPreferences mUserSettings;
    private TextView tvClock;
    private CompassClass compass = null;
    /**
     * Last azimuth shown, used as the start angle of the next arrow rotation in adjustArrow.
     */
    private float currentDegree = 0;
    /**
     * True exactly while mSoundPool holds a pool built by soundPoolListener and not yet released.
     */
    private boolean hasSoundPool;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnFlash = findViewById(R.id.btnFlash);
        btnShader = findViewById(R.id.btnShader);
        normalFlash = findViewById(R.id.normalFlash);
        slowFlashing = findViewById(R.id.slowFlashing);
        mediumFlashing = findViewById(R.id.mediumFlashing);
        fastFlashing = findViewById(R.id.fastFlashing);
        sosFlashing = findViewById(R.id.sosFlashing);
        imgLight = findViewById(R.id.imgLight);
        mainLayout = findViewById(R.id.mainLayout);
        adView = findViewById(R.id.adView);
        btnSettings = findViewById(R.id.btnSettings);
        tvBattery = findViewById(R.id.tvBattery);
        tvClock = findViewById(R.id.tvTime);
        imgCompass = findViewById(R.id.imgCompass);
        // Every key in these preferences is read with default true, so on a first run sound and
        // all three tools are on.
        mUserSettings = getSharedPreferences("userSettings", MODE_PRIVATE);

        //whether the device has a camera flash; checked before the camera is ever touched
        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        /**
         * we need to check that the device has both compass sensor and accelerometer, since
         * our compass class depends on both sensors
         */
        hasCompass = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        // Runs after the views are found and hasCompass is known, since it hides views, may build
        // the compass and may build the sound pool.
        iniDefaultSettingsAndSettingsDialog();
        // Touches on btnShader, not on btnFlash, drive the light; btnFlash is only moved by
        // onBtnClickedAnimator.
        btnShader.setOnTouchListener(this);
        setListenersForButtonsAndToggleButtons();
        // The ad request is queued on the main thread behind the layout work and then held back
        // another 4000 ms, so it starts after the screen is up.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adView.loadAd(new AdRequest.Builder().build());
                    }
                }, 4000);
            }
        });
    }

    //wires the settings button and the flash mode toggle buttons
    private void setListenersForButtonsAndToggleButtons() {
        // Only the checked event matters here; normalFlash is unchecked only by the other
        // handlers, which need no reaction from it.
        normalFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startClickSound();
                    onNormalCheckedHandler();
                    // A mode change while lit does not call flashOnUI again, so a leftover SOS
                    // background is replaced with the light background here.
                    if (isFlashEnabled && isSOSBackground) {
                        mainLayout.setBackground(getResources().getDrawable(R.drawable.light_background));
                    }
                }
            }
        });

        slowFlashing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startClickSound();
                    onSlowCheckedHandler();
                    if (isFlashEnabled && isSOSBackground) {
                        mainLayout.setBackground(getResources().getDrawable(R.drawable.light_background));
                    }
                } else {
                    // Reached when the user unchecks this toggle or another handler does;
                    // setNormalChecked acts only if no blink or SOS toggle is left checked, so
                    // switching slow to medium leaves medium checked and changes nothing more.
                    slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
                    setNormalChecked();
                }
            }
        });

        mediumFlashing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startClickSound();
                    onMediumCheckedHandler();
                    if (isFlashEnabled && isSOSBackground) {
                        mainLayout.setBackground(getResources().getDrawable(R.drawable.light_background));
                    }
                } else {
                    mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
                    setNormalChecked();
                }
            }
        });

        fastFlashing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startClickSound();
                    onFastCheckedHandler();
                    if (isFlashEnabled && isSOSBackground) {
                        mainLayout.setBackground(getResources().getDrawable(R.drawable.light_background));
                    }
                } else {
                    fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
                    setNormalChecked();
                }
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClicked();
            }
        });

        // No background swap is needed when SOS is checked, because SOSHandler sets the SOS
        // background itself whenever it starts.
        sosFlashing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startClickSound();
                    onSosCheckedHandler();
                } else {
                    // Clearing the flag ends the SosTask loop at its next check, before any later
                    // mode takes the camera.
                    isSOSEnabled = false;
                    sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
                    setNormalChecked();
                }
            }
        });

    }

    //we remove the top tools if the user has disabled all of them.
    private void removeTopToolsIfDisabled() {
        // The views become GONE only when all three keys are false; otherwise disabled tools stay
        // INVISIBLE and keep their slot in the row. resetTopToolsIfEnabled later turns GONE back
        // into INVISIBLE.
        if (!mUserSettings.getBoolean("battery_enabled", true) &&
                !mUserSettings.getBoolean("clock_enabled", true) &&
                !mUserSettings.getBoolean("compass_enabled", true)) {
            imgCompass.setVisibility(View.GONE);
            tvBattery.setVisibility(View.GONE);
            tvClock.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the default behaviour for features and tools on first run, and initializing the dialog.
     */
    private void iniDefaultSettingsAndSettingsDialog() {
        // The dialog hosts this view, so it is inflated without a parent and handed to the
        // builder.
        View dialogLayout = getLayoutInflater().inflate(R.layout.settings_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);

        final CheckBox soundCheckbox = dialogLayout.findViewById(R.id.cbSound);
        final CheckBox compassCheckbox = dialogLayout.findViewById(R.id.cbCompass);
        final CheckBox batteryCheckbox = dialogLayout.findViewById(R.id.cbBattery);
        final CheckBox clockCheckbox = dialogLayout.findViewById(R.id.cbClock);
        Button closeBtn = dialogLayout.findViewById(R.id.btnClose);
        ImageView btnRateMe = dialogLayout.findViewById(R.id.btnRateMe);
        ImageView btnShare = dialogLayout.findViewById(R.id.btnShare);
        ImageView btnPrivacy = dialogLayout.findViewById(R.id.btnPrivacy);
        // lnInfo belongs to the activity layout, not the dialog; its weight sum is 3 with the
        // compass shown and 2 without it.
        final LinearLayout lnInfo = findViewById(R.id.lnInfo);

        // No checkbox listener is attached yet, so the setChecked(false) calls in this block
        // change only the dialog, not the preferences or the tools.
        if (!mUserSettings.getBoolean("clock_enabled", true)) {
            //the clock InVisibility to easily reset  Visibility without worrying about other tools
            tvClock.setVisibility(View.INVISIBLE);
            clockCheckbox.setChecked(false);
        }

        if (hasCompass) {
            if (!mUserSettings.getBoolean("compass_enabled", true)) {
                compassCheckbox.setChecked(false);
                imgCompass.setVisibility(View.GONE);
                lnInfo.setWeightSum(2);
            } else {
                // The compass is only built here; onResume starts it, since it checks compass !=
                // null and hasCompassStarted.
                setupCompass();
            }
        } else {
            imgCompass.setVisibility(View.GONE);
            lnInfo.setWeightSum(2);
            // Without the sensors the compass settings row is hidden, so the user can never try to
            // enable it.
            dialogLayout.findViewById(R.id.lnCompassSettings).setVisibility(View.GONE);
        }

        if (mUserSettings.getBoolean("sound_enabled", true)) {
            // The pool is built only when sound is enabled; hasSoundPool records that it exists.
            soundPoolListener();
            hasSoundPool = true;
        } else {
            soundCheckbox.setChecked(false);
        }
        //invisible to reset the visibility without worrying if clock was enabled or not (like the clock instance up there)
        if (!mUserSettings.getBoolean("battery_enabled", true)) {
            batteryCheckbox.setChecked(false);
            tvBattery.setVisibility(View.INVISIBLE);
        }

        //in general, we make our tools invisible so that we can easily set them back visible when needed
        //without worrying if another tool is enabled or not
        //and the  Visibility in removeTopToolsIfDisabled must be called at least once, so we call it here
       removeTopToolsIfDisabled();

        // Keeps the pool matched to the checkbox: it is built on enable and released on disable,
        // and hasSoundPool stops a repeated event from building a second pool or releasing a null
        // one.
        soundCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUserSettings.edit().putBoolean("sound_enabled", true).apply();
                    if (!hasSoundPool) {
                        soundPoolListener();
                        hasSoundPool = true;
                    }
                } else {
                    mUserSettings.edit().putBoolean("sound_enabled", false).apply();
                    if (hasSoundPool) {
                        releaseSoundPool();
                        hasSoundPool = false;
                    }
                }
            }
        });

        if (hasCompass) {
            compassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mUserSettings.edit().putBoolean("compass_enabled", true).apply();
                        //we don't wanna start the compass while it is already started
                        if (!hasCompassStarted) {
                            // compass is still null when the compass was disabled at startup,
                            // because setupCompass ran only in the enabled branch above.
                            if (compass == null) {
                                setupCompass();
                            }
                            compass.start();
                            hasCompassStarted = true;
                        }
                        //don't wanna make  Visibility while it is already visible
                        if (imgCompass.getVisibility() != View.VISIBLE) {
                            // If all three tools had been set GONE, clock and battery are turned
                            // back to INVISIBLE so the row regains its slots, and the weight sum
                            // goes back to 3 for the compass.
                            resetTopToolsIfEnabled();
                            lnInfo.setWeightSum(3);
                            imgCompass.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mUserSettings.edit().putBoolean("compass_enabled", false).apply();
                        // The compass is stopped only if it was started, and clearAnimation drops
                        // the rotation held by setFillAfter.
                        if (compass != null && hasCompassStarted) {
                            compass.stop();
                            imgCompass.clearAnimation();
                            hasCompassStarted = false;
                        }
                        imgCompass.setVisibility(View.GONE);
                        lnInfo.setWeightSum(2);
                    }
                }
            });
        }

        batteryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUserSettings.edit().putBoolean("battery_enabled", true).apply();
                    // Registration happens once thanks to hasRegistered; onStop unregisters it and
                    // onResume registers again while the preference stays on.
                    if (!hasRegistered) {
                        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        hasRegistered = true;
                    }
                    if (tvBattery.getVisibility() != View.VISIBLE) {
                        tvBattery.setVisibility(View.VISIBLE);
                        resetTopToolsIfEnabled();
                    }
                } else {
                    mUserSettings.edit().putBoolean("battery_enabled", false).apply();
                    if (hasRegistered) {
                        // If unregistering throws IllegalArgumentException the error is logged and
                        // hasRegistered stays true.
                        try {
                            unregisterReceiver(broadcastReceiver);
                            hasRegistered = false;
                        } catch (IllegalArgumentException ex) {
                            Log.e("BATTERY_RECEIVER", "couldn't unregister the battery receiver from the dialog when user disabled it");
                        }
                    }
                    // INVISIBLE rather than GONE keeps the row's layout; closing the dialog turns
                    // it GONE only if all three tools are off.
                    tvBattery.setVisibility(View.INVISIBLE);
                }
            }
        });

        clockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUserSettings.edit().putBoolean("clock_enabled", true).apply();
                    if (tvClock.getVisibility() != View.VISIBLE) {
                        tvClock.setVisibility(View.VISIBLE);
                        resetTopToolsIfEnabled();
                    }
                } else {
                    mUserSettings.edit().putBoolean("clock_enabled", false).apply();
                    tvClock.setVisibility(View.INVISIBLE);
                }
            }
        });

        // removeTopToolsIfDisabled runs on close, so disabling all three tools collapses the row
        // at dismissal, not at each checkbox change.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsDialog.isShowing()) {
                    settingsDialog.dismiss();
                    removeTopToolsIfDisabled();
                }
            }
        });

        btnRateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateMeClicked();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked();
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivacyClicked();
            }
        });

        // The dialog is built once and reused by onSettingsClicked; the close listener reads
        // settingsDialog only at click time, after this assignment.
        settingsDialog = builder.create();

        //so that we don't see the window background, only our view background
        if (settingsDialog.getWindow() != null) {
            settingsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Releases the sound pool and drops the reference to it.
     */
    private void releaseSoundPool() {
        // Callers check hasSoundPool first, since mSoundPool is null otherwise.
        mSoundPool.release();
        // Both callers, onDestroy and the sound checkbox, clear or check hasSoundPool around this
        // call so the pool is released once.
        mSoundPool = null;
    }

    //turns clock and battery from GONE back to INVISIBLE so they can be made visible again later
    private void resetTopToolsIfEnabled() {
        if (tvClock.getVisibility() == View.GONE) {
            tvClock.setVisibility(View.INVISIBLE);
        }
        if (tvBattery.getVisibility() == View.GONE) {
            tvBattery.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * this method will call normal checked when all flashing toggle buttons are not checked.
     */
    private void setNormalChecked() {
        // If a blink executor is running or the torch is lit, the mode becomes a steady torch:
        // shutDown stops the blinking and turns the torch off, then turnOnFlashlight relights it.
        // With nothing lit only the toggles change. setChecked(true) also fires normalFlash's
        // listener when it was unchecked.
        if (!slowFlashing.isChecked() && !mediumFlashing.isChecked() && !fastFlashing.isChecked() && !sosFlashing.isChecked()) {
            normalFlash.setChecked(true);
            normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_on));
            if ((mScheduledExecutor == null || mScheduledExecutor.isShutdown()) && !isFlashEnabled) {
                return;
            }
            shutDown();
            turnOnFlashlight();
        }
    }

    /**
     * Runs when normalFlash becomes checked and clears every blink and SOS toggle, then switches a
     * lit light to a steady torch in the same way as setNormalChecked.
     */
    private void onNormalCheckedHandler() {
        //we use normalcheckedhandler ,not setNormalchecked because sometimes setNormalChecked will not be called (will not cause any other toggle button to send a false checked event)
        if (slowFlashing.isChecked()) {
            slowFlashing.setChecked(false);
            slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (mediumFlashing.isChecked()) {
            mediumFlashing.setChecked(false);
            mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (fastFlashing.isChecked()) {
            fastFlashing.setChecked(false);
            fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        // Unchecking SOS runs its listener, which clears isSOSEnabled and so ends the SosTask loop
        // before the steady torch is lit below.
        if (sosFlashing.isChecked()) {
            sosFlashing.setChecked(false);
            sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_on));
        // With no executor and the torch off there is nothing to relight; the choice of normal
        // mode waits for the next tap in flashHandler.
        if ((mScheduledExecutor == null || mScheduledExecutor.isShutdown()) && !isFlashEnabled) {
            return;
        }
        shutDown();
        turnOnFlashlight();
    }

    //set sound pool listener if and only if sound is enabled by the user, so that we won't go to play it if it is false
    private void soundPoolListener() {
        // The pool plays at most two streams at once on the music stream; both samples load in the
        // background and the callback sets isSoundLoaded for the play methods.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        lightSoundID = mSoundPool.load(this, R.raw.light, 1);
        clickSoundID = mSoundPool.load(this, R.raw.click, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                isSoundLoaded = true;
            }
        });
    }

    /**
     * Only the first checked toggle in this order is cleared; the handlers keep at most one of
     * them checked. flashHandler calls this after the light is already off, so setNormalChecked,
     * reached through the unchecked listener, checks normalFlash and returns before relighting.
     */
    private void unCheckAll() {
        if (slowFlashing.isChecked()) {
            slowFlashing.setChecked(false);
            slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        } else if (mediumFlashing.isChecked()) {
            mediumFlashing.setChecked(false);
            mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        } else if (fastFlashing.isChecked()) {
            fastFlashing.setChecked(false);
            fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        } else if (sosFlashing.isChecked()) {
            sosFlashing.setChecked(false);
            sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }
    }

    /**
     * The preference check also keeps play away from a released pool, since mSoundPool is null
     * only while sound_enabled is false.
     */
    private void startClickSound() {
        if (isSoundLoaded && mUserSettings.getBoolean("sound_enabled", true)) {
            mSoundPool.play(clickSoundID, 1f, 1f, 0, 0, 1f);
        }
    }

    /**
     * Same conditions as startClickSound; flashHandler plays this sound on every on or off change.
     */
    private void startLightSound() {
        if (isSoundLoaded && mUserSettings.getBoolean("sound_enabled", true)) {
            mSoundPool.play(lightSoundID, 1f, 1f, 0, 0, 1f);
        }
    }

    //simple method to open google play on user's clicked
    private void onRateMeClicked() {
        // Opens the app's store listing through ACTION_VIEW on a fixed web address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.taldedor.smartflashlight"));
        startActivity(intent);
    }

    private void onShareClicked() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);


        // Shared text is the app name, a colon and the store address, sent as plain text through a
        // chooser titled with share_title.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.app_name) + " : " + "https://play.google.com/store/apps/details?id=net.taldedor.smartflashlight");
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
    }

    //to check which app version is currently open, then open the privacy policy link corresponding to the app's lang
    private void onPrivacyClicked() {
        String url;
        // The page is chosen only by whether the localized app_name contains "Flashlight"; any
        // other name opens the second page.
        if (getString(R.string.app_name).contains("Flashlight")) {
            url = "https://sites.example/smart-flashlight/privacy-policy";
        } else {
            url = "https://sites.example/smart-flashlight/privacy-policy-ar";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    //simple override method to be called if we are on marshmallow and above and the user has denied camera access before and
    //we need the camera access to turn on the flash, just turn on the flash
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since flashHandler asks for CAMERA alone. After a grant
        // the camera opens here and flashHandler runs 200 ms later on the main thread, so the tap
        // that asked for access lights the flash; after a denial nothing happens until the next
        // tap asks again.
        if (requestCode == CAMERA_REQ_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iniCamera();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flashHandler();
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Sets isSOSEnabled before anything else so that the SosTask started below by SOSHandler
     * enters its loop.
     */
    private void onSosCheckedHandler() {
        isSOSEnabled = true;
        if (slowFlashing.isChecked()) {
            slowFlashing.setChecked(false);
            slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (mediumFlashing.isChecked()) {
            mediumFlashing.setChecked(false);
            mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (fastFlashing.isChecked()) {
            fastFlashing.setChecked(false);
            fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (normalFlash.isChecked()) {
            normalFlash.setChecked(false);
            normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        sosFlashing.setBackground(getResources().getDrawable(R.drawable.sos_on));
        // Three cases: a running blink executor is stopped and its torch turned off before SOS
        // starts; a steady torch is handed to SosTask without shutDown, and the task turns the
        // same camera on and off; with nothing lit, SOS waits for the next tap.
        if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
            shutDown();
            SOSHandler();
        } else {
            if (isFlashEnabled) {
                SOSHandler();
            }
        }
    }

    /**
     * Mirrors the other blink handlers with the 300 ms period.
     */
    private void onFastCheckedHandler() {
        if (slowFlashing.isChecked()) {
            slowFlashing.setChecked(false);
            slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (mediumFlashing.isChecked()) {
            mediumFlashing.setChecked(false);
            mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (sosFlashing.isChecked()) {
            sosFlashing.setChecked(false);
            sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (normalFlash.isChecked()) {
            normalFlash.setChecked(false);
            normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_on));
        // A running executor is replaced by one at the new period; a steady torch or SOS light
        // switches straight to blinking; with nothing lit only the toggle changes and the next tap
        // starts it.
        if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
            shutDown();
            turnFlashingLights(fast);
        } else if (isFlashEnabled) {
            turnFlashingLights(fast);
        }
    }

    /**
     * Same three cases as onFastCheckedHandler, with the 1000 ms period.
     */
    private void onSlowCheckedHandler() {
        if (fastFlashing.isChecked()) {
            fastFlashing.setChecked(false);
            fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (mediumFlashing.isChecked()) {
            mediumFlashing.setChecked(false);
            mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (sosFlashing.isChecked()) {
            sosFlashing.setChecked(false);
            sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (normalFlash.isChecked()) {
            normalFlash.setChecked(false);
            normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_on));
        if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
            shutDown();
            turnFlashingLights(slow);
        } else if (isFlashEnabled) {
            turnFlashingLights(slow);
        }
    }

    /**
     * Same three cases as onFastCheckedHandler, with the 550 ms period.
     */
    private void onMediumCheckedHandler() {
        if (fastFlashing.isChecked()) {
            fastFlashing.setChecked(false);
            fastFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (slowFlashing.isChecked()) {
            slowFlashing.setChecked(false);
            slowFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (sosFlashing.isChecked()) {
            sosFlashing.setChecked(false);
            sosFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        if (normalFlash.isChecked()) {
            normalFlash.setChecked(false);
            normalFlash.setBackground(getResources().getDrawable(R.drawable.toggle_off));
        }

        mediumFlashing.setBackground(getResources().getDrawable(R.drawable.toggle_on));
        if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
            shutDown();
            turnFlashingLights(medium);
        } else if (isFlashEnabled) {
            turnFlashingLights(medium);
        }
    }

    /**
     * @param speed, see the constants above
     */
    private void turnFlashingLights(int speed) {
        // A fresh executor replaces the field, so callers stop any running one first. Ticks start
        // at once and run on the executor's thread, each flipping isFlashingOn and the torch; with
        // fast = 300 the torch is on 300 ms, off 300 ms, and so on until shutDown.
        mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        mScheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isFlashingOn) {
                    turnOffFlashlight();
                    isFlashingOn = false;
                } else {
                    turnOnFlashlight();
                    isFlashingOn = true;
                }
            }
        }, 0, speed, TimeUnit.MILLISECONDS);
    }

    //shuts down any flashing service which was enabled before so that the flash won't be closed by another executor while we closing a new one with a different speed
    private void shutDown() {
        // Interrupts the executor, then waits up to one second for it to finish before touching
        // the torch.
        if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
            mScheduledExecutor.shutdownNow();
            // A tick already running would otherwise light the torch after it is turned off below.
            try {
                mScheduledExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The torch is turned off only when marked lit; both flags are then cleared even if camera
        // is null, so the next mode starts from a clean off state.
        if (isFlashEnabled) {
            turnOffFlashlight();
        }
        isFlashEnabled = false;
        isFlashingOn = false;
    }

    private void turnOnFlashlight() {
        // camera is null without permission or while paused; the call then does nothing and
        // isFlashEnabled stays false.
        if (camera != null) {
            fastTurnOnFlashlight();
        }
    }

    /**
     * Moves btnFlash up and shows the glow. In SOS, flashHandler has already run SOSHandler, so
     * the SOS background it set is kept instead of the light background.
     */
    private void flashOnUI() {
        onBtnClickedAnimator(true);
        imgLight.setVisibility(View.VISIBLE);
        if (!isSOSEnabled) {
            //outside SOS mode the light background is shown
            mainLayout.setBackground(getResources().getDrawable(R.drawable.light_background));
            isSOSBackground = false;
        }
        btnSettings.setImageResource(R.drawable.ic_settings_black);
    }

    /**
     * Restores the off look: btnFlash back at imgLight's Y, glow hidden, dark background and the
     * light settings icon.
     */
    private void flashOffUI() {
        onBtnClickedAnimator(false);
        imgLight.setVisibility(View.INVISIBLE);
        mainLayout.setBackground(getResources().getDrawable(R.drawable.background));
        btnSettings.setImageResource(R.drawable.ic_settings);
    }

    private void turnOffFlashlight() {
        if (camera != null) {
            fastTurnOffFlashlight();
        }
    }

    private void iniCamera() {
        // Without CAMERA permission camera stays null, and turnOnFlashlight and turnOffFlashlight
        // do nothing. A camera that is already open is kept: after the permission is granted,
        // onRequestPermissionsResult opens it before onResume gets here, and a second open throws.
        if (camera == null && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // parameters is fetched right after opening and reused by every later flash change
            // until pauseFlash releases the camera.
            camera = Camera.open();
            parameters = camera.getParameters();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_LEVEL is used directly as a percent, with 0 when the extra is absent; the
            // digits follow the default locale's formatting.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String battLevel = String.format(Locale.getDefault(), "%d", level);

            //update the text and icon only when the shown value differs
            if (tvBattery.getText().toString().isEmpty()) {
                // The text shows the level followed by a percent sign, so level 57 shows "57%",
                // and the icon is chosen from the same level.
                tvBattery.setText(String.format("%s%%", battLevel));
                setBatteryIcon(level);
            } else {
                if (!tvBattery.getText().toString().equals(battLevel)) {
                    tvBattery.setText(String.format("%s%%", battLevel));
                    setBatteryIcon(level);
                }
            }
        }
    };

    /**
     * @param level, the level from parent method
     * set the battery icon according to the level value
     */
    private void setBatteryIcon(int level) {
        // Bands are inclusive at the top: 0–5 low, 6–20, 21–30, 31–50, 51–60, 61–80, 81–99, and
        // anything above 99 full. For example 45 shows ic_battery_50 and 85 shows ic_battery_90.
        // The icon is placed at the start side of the text.
        if (level <= 5) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_low), null, null, null);
        } else if (level <= 20) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_20), null, null, null);
        } else if (level <= 30) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_30), null, null, null);
        } else if (level <= 50) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_50), null, null, null);
        } else if (level <= 60) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_60), null, null, null);
        } else if (level <= 80) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_80), null, null, null);
        } else if (level <= 99) {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_90), null, null, null);
        } else {
            tvBattery.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_battery_100), null, null, null);
        }
    }

    //since we already opened the camera and set camera parameters and check  null 2 times before running this method
    //we don't need all those checks again, so we do it here.
    private void fastTurnOnFlashlight() {
        // Torch mode plus startPreview lights the flash, and isFlashEnabled is set only after both
        // succeed; fastTurnOffFlashlight reverses the same steps.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.startPreview();
        isFlashEnabled = true;
    }


    /**
     * Reverses fastTurnOnFlashlight and clears isFlashEnabled, which shutDown and flashHandler
     * read next.
     */
    private void fastTurnOffFlashlight() {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();
        isFlashEnabled = false;
    }

    //called both from the settings setup and from the compass enabled checkbox
    private void setupCompass() {
        // Only builds and wires the compass; starting it is left to onResume or the compass
        // checkbox, which also set hasCompassStarted.
        compass = new CompassClass(this);
        CompassClass.CompassListener compassListener = new CompassClass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                adjustArrow(azimuth);
            }
        };
        compass.setListener(compassListener);
    }

    /**
     * Both angles are negated so the arrow turns against the heading, about its centre. For
     * example a move from 30 to 90 animates from -30 to -90 degrees over 500 ms, and fillAfter
     * keeps the final angle until the next azimuth arrives.
     */
    private void adjustArrow(float destinationDegree) {
        //create the rotate animation
        Animation an = new RotateAnimation(-currentDegree, -destinationDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        //to set currentDegree to new destination for next changes to then set that new destination as old degree
        currentDegree = destinationDegree;

        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);
        imgCompass.startAnimation(an);
    }

    private void onSettingsClicked() {
        // Shows the dialog built once in iniDefaultSettingsAndSettingsDialog; its checkboxes keep
        // their state between showings.
        settingsDialog.show();
    }

    //reopens the camera, restarts the compass and registers the battery receiver when enabled
    @Override
    protected void onResume() {
        // Both delayed tasks go to one handler, so the camera opens at 50 ms before the compass
        // starts at 80 ms; resumeFlash runs only when pauseFlash found light on.
        super.onResume();
        Handler handler = new Handler();
        if (hasFlash) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iniCamera();
                    if (isPaused) {
                        resumeFlash();
                    }
                }
            }, 50);
        }
        // The compass starts only if built, not running, enabled in settings and backed by both
        // sensors.
        if (compass != null && !hasCompassStarted && mUserSettings.getBoolean("compass_enabled", true) && hasCompass) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    compass.start();
                    hasCompassStarted = true;
                }
            }, 80);
        }

        // Registration is paired with onStop, which unregisters; hasRegistered keeps a second
        // registration from happening.
        if (!hasRegistered && mUserSettings.getBoolean("battery_enabled", true)) {
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            hasRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // pauseFlash turns the light off and releases the camera on every pause; onResume opens it
        // again.
        super.onPause();
        pauseFlash();
        // The compass is stopped and its held rotation cleared; onResume starts it again if still
        // enabled.
        if (compass != null && hasCompassStarted) {
            compass.stop();
            imgCompass.clearAnimation();
            hasCompassStarted = false;
        }
    }

    //to get sure that the battery receiver is unregistered only when needed at the right time similar to camera to avoid any memory leaks
    @Override
    protected void onStop() {
        super.onStop();
        // hasRegistered is cleared only when unregistering succeeds; a failure is logged.
        if (hasRegistered) {
            try {
                unregisterReceiver(broadcastReceiver);
                hasRegistered = false;
            } catch (IllegalArgumentException ex) {
                Log.e("BATTERY_RECEIVER", "couldn't unregister battery receiver from onStop");
            }
        }
    }

    //the sound pool is released only when the activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a SosTask loop still running, which would otherwise hold this activity and keep
        // the next SosTask waiting in the serial AsyncTask queue.
        isSOSEnabled = false;
        // mSoundPool exists only while hasSoundPool is true.
        if (hasSoundPool) {
            releaseSoundPool();
        }
    }

    //to turn off flashlight when activity gets paused, save its state, and revert whenever onResume was called.
    private void pauseFlash() {
        // Does nothing without CAMERA permission, since the camera was never opened then. A
        // running blink executor is stopped; a steady torch or SOS light is turned off directly.
        // Either way isPaused records that light was on so resumeFlash can restart it.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
                mScheduledExecutor.shutdownNow();
                isPaused = true;
                isFlashEnabled = false;
                flashOffUI();
            } else {
                if (isFlashEnabled && camera != null) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    isPaused = true;
                    isFlashEnabled = false;
                    flashOffUI();
                }
            }
            // The camera is released whenever it is open, even when light was off; SosTask skips
            // the hardware while camera is null.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    //called on reverting to revert back flash state after app pause
    private void resumeFlash() {
        //use flash handler against calling any repeated methods
        flashHandler();
        // flashHandler finds the light off, since pauseFlash cleared isFlashEnabled and stopped
        // the executor, so it restarts the mode still checked, plays the light sound and draws the
        // on look.
        isPaused = false;
    }

    /**
     * A zero result while isFlashing is true means only the SOS toggle is checked, and
     * flashHandler starts SOSHandler instead of blinking.
     */
    private int getFlashingSpeed() {
        if (slowFlashing.isChecked()) {
            return slow;
        } else if (mediumFlashing.isChecked()) {
            return medium;
        } else if (fastFlashing.isChecked()) {
            return fast;
        } else {
            //no fixed speed, as in SOS mode
            return 0;
        }
    }

    private boolean isFlashing() {
        // True when any mode other than the steady torch is selected; flashHandler uses it to pick
        // between blinking or SOS and a plain torch.
        return slowFlashing.isChecked() || mediumFlashing.isChecked() || fastFlashing.isChecked() || sosFlashing.isChecked();
    }

    /**
     * isFlashEnabled is set before the task starts and SosTask never changes it, so the next tap
     * in flashHandler takes the lit branch and ends SOS.
     */
    private void SOSHandler() {
        isFlashEnabled = true;
        mainLayout.setBackground(getResources().getDrawable(R.drawable.sos_background));
        isSOSBackground = true;
        //static inner class holding only a weak reference to the activity
        new SosTask(this).execute();
    }

    /**
     * On moves btnFlash's top above imgLight's Y by a fifth of imgLight's height divided by 4.7
     * over 5, that is height/4.7; with imgLight at y 800 and height 470 it goes to 700. Off
     * returns it to imgLight's Y over the same 105 ms.
     */
    private void onBtnClickedAnimator(boolean isFlashOn) {
        float btnPosition;
        if (isFlashOn) {
            btnPosition = (imgLight.getY() - (imgLight.getHeight() / 4.7f));
        } else {
            btnPosition = imgLight.getY();
        }
        ObjectAnimator mBtnAnimator = ObjectAnimator.ofFloat(btnFlash, "Y", btnPosition);
        mBtnAnimator.setDuration(105);
        mBtnAnimator.start();
    }

    /**
     * Three cases after the light sound: a running blink executor is stopped; otherwise a lit
     * torch or SOS is turned off; otherwise the checked mode is started. unCheckAll in the off
     * cases sends the toggles back to normal.
     */
    private void flashHandler() {
        if (hasFlash) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startLightSound();
                if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
                    shutDown();
                    flashOffUI();
                    unCheckAll();
                } else if (isFlashEnabled) {
                    turnOffFlashlight();
                    flashOffUI();
                    unCheckAll();
                    // SOS has no executor, so this branch ends it, and clearing isSOSEnabled stops
                    // the SosTask loop.
                    isSOSEnabled = false;
                } else {
                    // For example medium checked gives turnFlashingLights(550), SOS checked gives
                    // speed 0 and SOSHandler, and only normal checked gives a steady torch.
                    if (isFlashing()) {
                        if (getFlashingSpeed() > 0) {
                            turnFlashingLights(getFlashingSpeed());
                        } else {
                            SOSHandler();
                        }
                    } else {
                        turnOnFlashlight();
                    }
                    flashOnUI();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer arrives in onRequestPermissionsResult; below API 23 the permission is
                // granted with the install, so no request is made.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQ_CODE);
            }
        } else {
            // The toast is the only reaction on devices without a flash, and the camera is never
            // opened there.
            Toast.makeText(this, getString(R.string.no_flash_error), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event on btnShader, so the light changes once per touch,
        // on release.
        if (v.getId() == btnShader.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            flashHandler();
        }
        return true;
    }

    /**
     * Runs the SOS pattern on a background thread, driving the camera through the activity's
     * fields; holding the activity only weakly keeps the task from keeping it alive by itself.
     */
    private static class SosTask extends AsyncTask<Void, Integer, Void> {
        private WeakReference<MainActivity> mainActivityWeakReference;

        SosTask(MainActivity context) {
            mainActivityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MainActivity mActivity = mainActivityWeakReference.get();
            // count only marks whether the first flash has happened; repeat is the flash's place,
            // 0 to 8, in a group of nine.
            int count = 0;
            int repeat = 0;
            //we will check isSOSEnabled instead of isFlashEnabled as a condition to keep flashing  ON SOS even if user pressed the btnFlash.
            while (mActivity.isSOSEnabled) {
                // Before every flash but the first there is a 700 ms gap, or 1600 ms once nine
                // flashes are done, which also resets repeat. Trace: flashes 0–2 last 100 ms, 3–5
                // last 1000 ms, 6–8 last 100 ms; the tenth pass waits 1600 ms and starts a new
                // group at 0.
                if (count > 0) {
                    int sleepTime;
                    if (repeat == 9) {
                        sleepTime = 1600;
                        repeat = 0;
                    } else {
                        sleepTime = 700;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // isSOSEnabled is checked again after the sleep, so no flash starts once SOS ended
                // during the wait; a null camera while paused skips the hardware. Camera errors
                // are printed and the loop goes on.
                if (mActivity.camera != null && mActivity.isSOSEnabled) {
                    try {
                        mActivity.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mActivity.camera.setParameters(mActivity.parameters);
                        mActivity.camera.startPreview();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // the 4th to 6th flashes are long (O)
                    if(repeat>=3 && repeat<6) {
                        Thread.sleep(1000);
                    } else {// the others are short (S)
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The off step uses the same checks, so the torch is switched off only while SOS
                // is still on and the camera is open.
                if (mActivity.camera != null && mActivity.isSOSEnabled) {
                    try {
                        mActivity.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mActivity.camera.setParameters(mActivity.parameters);
                        mActivity.camera.stopPreview();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                count++;
                repeat++;
            }
            // Returns once isSOSEnabled is false; no onPostExecute is defined, so nothing more
            // runs on the main thread.
            return null;
        }
    }
}
