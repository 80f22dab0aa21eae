/*
 * Runs an accessibility service that draws a floating control panel and a draggable target marker,
 * then either fires taps around the marker in a loop or records the user's taps and swipes through
 * a full-screen capture layer and replays them. onServiceConnected measures the screen, loads
 * per-app profiles from the default SharedPreferences, calls refreshSettings, draws every icon
 * bitmap, builds the hidden capture layer, and creates the gesture callbacks and playback
 * runnables. After that, broadcast commands and touches on the overlays drive showOverlays or
 * refreshOverlays, startPlayback or stopPlayback, and startRecording or stopRecording. All of
 * these read and write one shared set of fields. Profile and recording state is copied into an
 * AppProfile by captureProfileState and persisted under index-suffixed keys.
 */
package com.pelrovik.fastclicker;

import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;
import static android.view.WindowManager.LayoutParams.WRAP_CONTENT;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Most position state exists twice: a portrait field and a Landscape-suffixed copy. Every method
 * picks the pair to use from the landscape flag, and landscape coordinates treat screenHeight as
 * the horizontal extent and screenWidth as the vertical one.
 */
public class AccService extends AccessibilityService {
    /**
     * Mirrors the pref_live preference. refreshSettings acts only when the stored value differs
     * from this field: it shows the overlays when the value turns true and tears them down when it
     * turns false.
     */
    private boolean liveEnabled = false;
    /**
     * True while sequenceGestures matches the current marker position and tap settings. A marker
     * drop, a settings refresh or a rotation clears it, so the next start rebuilds the tap cycle.
     */
    private boolean sequenceBuilt = false;
    /**
     * The activation flags are only copied to and from profiles; refreshSettings resets both to
     * false whenever it selects a profile.
     */
    private boolean activated = false;
    private boolean activatedLandscape = false;
    /**
     * hidden and inRight say whether the portrait panel is tucked against an edge and which one.
     * The Landscape pair does the same for the landscape position.
     */
    private boolean hidden = false;
    private boolean hiddenLandscape = false;
    private boolean inRight;
    private boolean inRightLandscape;
    /**
     * Set from the display size in onServiceConnected and on a configuration_changed command. It
     * decides which position fields, clamps and tab bitmaps apply.
     */
    private boolean landscape = false;
    /**
     * Selects the single-icon panel. Both refreshSettings and the tap handler ignore it while
     * recordingMode is on.
     */
    private boolean miniMode = false;
    private boolean showRecClick;
    private boolean showRecWarning;
    /**
     * True selects the strips whose bottom chevron is drawn as-is. False selects the horizontally
     * mirrored strips built in createOverlayBitmaps.
     */
    private boolean unflippedChevron = true;
    /**
     * When true, a dropped marker is pulled back so it does not extend past the right or bottom
     * screen edge. The left and top edges are always clamped at zero.
     */
    private boolean clampToScreen = true;
    /**
     * The first icons take stroke width iconSize / strokeDivisor. For example, 120 / 14 gives
     * about 8.6 px.
     */
    private float strokeDivisor = 14.0F;
    /**
     * Row counts of the two panel strips: three rows (play or stop, move, chevron) and six rows
     * for recording mode. They set both the bitmap heights and overlayHeight.
     */
    private int shortStripRows = 3;
    private int longStripRows = 6;
    /**
     * Arrow lift in the download and upload icons is size / iconOffsetDivisor in integer pixels,
     * for example 120 / 20 = 6.
     */
    private int iconOffsetDivisor = 20;
    private boolean horizontal;
    /**
     * Six hex digits of RGB and two hex digits of alpha, joined as "#" + alpha + colour into the
     * #AARRGGBB form that Color.parseColor reads, for example "#ff808080".
     */
    private String cursorColorHex = "000000";
    private String cursorAlphaHex = "ff";
    /**
     * Measured on each panel touch-down as the gap between where the panel window really sits on
     * screen and the panelX/panelY it was laid out at. The tap anchor adds this gap so taps land
     * where the marker appears.
     */
    private int offsetX;
    private int offsetY;
    private int offsetLandscapeX;
    private int offsetLandscapeY;
    /**
     * Every delayed step goes through this one handler: playback loops, touch unlocks, the snap
     * unlock and delayed recorded dispatches. stopPlayback removes only the three playback
     * runnables from it.
     */
    private Handler handler = new Handler();
    /**
     * playbackRunnable is the main loop. The secondary and tertiary runnables run only when
     * parallelDispatchers is 2 or 3, and they share sequenceIndex and remainingRepeats with it.
     */
    private Runnable playbackRunnable;
    private Runnable secondaryRunnable;
    private Runnable tertiaryRunnable;
    /**
     * Holds only the most recently posted one-shot runnable. Each new post overwrites the
     * reference, so earlier ones cannot be cancelled through it.
     */
    private Runnable pendingRunnable;
    private CommandReceiver commandReceiver;
    private BroadcastReceiver screenReceiver;
    /**
     * OverlayView.onLayout points this at the single Rect in exclusionRects, so the two always
     * refer to the same object after the first layout.
     */
    private Rect overlayBounds = new Rect();
    /**
     * onServiceConnected adds exactly one Rect. It must exist before any OverlayView lays out,
     * because onLayout reads index 0.
     */
    private ArrayList<Rect> exclusionRects = new ArrayList<>();
    /**
     * Element i is the profile stored under the key suffix _i. appCount tracks the list size and
     * is saved as num_apps.
     */
    private ArrayList<AppProfile> appProfiles;
    private AppProfile currentProfile = new AppProfile();
    /**
     * -1 until refreshSettings picks or creates a profile. saveAppProfile and the recording keys
     * use it as the numeric key suffix.
     */
    private int currentAppIndex = -1;
    private int appCount;
    /**
     * Recording slot of the current profile. Slot 0 uses keys without a slot suffix, and slot n
     * inserts "-n" into the playback and clicks_recorded keys.
     */
    private int currentSlot;
    /**
     * True for 10 ms after snapPanelToEdge. While set, a panel touch-down neither grabs nor stops
     * anything, and a horizontal swipe does not bring the panel back.
     */
    private boolean snapInProgress = false;
    /**
     * Cleared when a primary gesture or a recorded replay is dispatched, and set again by
     * primaryCallback or tapCallback. While false, the loop skips dispatching and the capture
     * layer ignores releases.
     */
    private boolean gestureReady = true;
    private boolean secondGestureReady = true;
    private boolean thirdGestureReady = true;
    /**
     * When true at startPlayback, sequenceIndex and playbackStep are kept instead of reset. Every
     * touch-down on the panel or marker clears it.
     */
    private boolean resumeFlag = false;
    /**
     * Copied from stopRequested at startPlayback. When true, the tap-mode loops stop right after
     * their next tap.
     */
    private boolean stopWhenDone = false;
    private boolean stopRequested = false;
    /**
     * recordingMode comes from pref_record and swaps the panel to the six-row recording strip.
     * isRecording is true only while the capture layer is collecting gestures, and hasRecorded
     * marks that the current slot holds a saved recording.
     */
    private boolean recordingMode = false;
    private boolean isRecording = false;
    private boolean hasRecorded = false;
    /**
     * onServiceConnected stores the shorter display side here and the longer side in screenHeight.
     * The enable_landscape and disable_landscape commands overwrite both from the real display
     * metrics.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Platform scaled touch slop. Movement beyond it turns a panel press into a drag or an edge
     * swipe instead of a tap.
     */
    private int touchSlop;
    /**
     * A captured gesture shorter than this distance counts as a tap, otherwise as a swipe. It is
     * screenWidth / 10, for example 108 px on a 1080 px wide screen.
     */
    private int swipeThreshold;
    /**
     * Multiplies clickRepeatCount when tap playback starts. A product of zero means no limit, as
     * the countdown in the runnables shows.
     */
    private int repeatMultiplier = 1;
    /**
     * Number of actions in one pass of the recording. After jitter expansion, recordedActions
     * holds five times this many, and the playback loop counts passes with it.
     */
    private int recordedCount;
    /**
     * Scatter of expanded recorded actions as a percent of iconSide. For example, 25 percent of
     * 120 gives a 30 px span centred on the original point.
     */
    private int recordedJitterPercent = 25;
    /**
     * Top-left corner of the panel window in portrait. When hidden it becomes 0 or screenWidth
     * minus twice snapMargin.
     */
    private int panelX;
    private int panelY;
    private int panelLandscapeX;
    private int panelLandscapeY;
    /**
     * Side of one panel icon in pixels, kept even by refreshSettings. In mini mode it is scaled by
     * dotScale after iconSide has been copied.
     */
    private int iconSize;
    /**
     * Height used to clamp panel drags: iconSize times the strip's row count, or the single scaled
     * icon in mini mode.
     */
    private int overlayHeight;
    /**
     * iconSize before mini-mode scaling. It sizes the marker and is the base for tap scatter and
     * for centring the tap anchor.
     */
    private int iconSide;
    /**
     * Top-left of the marker window. The tap anchor is this point plus iconSide / 2 plus the
     * measured offset.
     */
    private int clickPosX;
    private int clickPosY;
    private int clickPosLandscapeX;
    private int clickPosLandscapeY;
    /**
     * Scale applied to the single icon in mini mode, chosen from pref_cursor_dot. For example, 1.5
     * turns 120 into 180.
     */
    private float dotScale;
    /**
     * The extra marker flags and positions are copied into the profile by captureProfileState and
     * written by saveAppProfile. refreshSettings does not copy them back when it selects a
     * profile.
     */
    private boolean click2Exists;
    private boolean click3Exists;
    private boolean click2ExistsLandscape;
    private boolean click3ExistsLandscape;
    private boolean click4Exists;
    private boolean click4ExistsLandscape;
    private boolean click5Exists;
    private boolean click5ExistsLandscape;
    private boolean click6Exists;
    private boolean click6ExistsLandscape;
    private boolean click7Exists;
    private boolean click7ExistsLandscape;
    private boolean click8Exists;
    private boolean click8ExistsLandscape;
    private boolean click9Exists;
    private boolean click9ExistsLandscape;
    private int click2PosX;
    private int click2PosY;
    private int click2PosLandscapeX;
    private int click2PosLandscapeY;
    private int click3PosX;
    private int click3PosY;
    private int click3PosLandscapeX;
    private int click3PosLandscapeY;
    private int click4PosX;
    private int click4PosY;
    private int click4PosLandscapeX;
    private int click4PosLandscapeY;
    private int click5PosX;
    private int click5PosY;
    private int click5PosLandscapeX;
    private int click5PosLandscapeY;
    private int click6PosX;
    private int click6PosY;
    private int click6PosLandscapeX;
    private int click6PosLandscapeY;
    private int click7PosX;
    private int click7PosY;
    private int click7PosLandscapeX;
    private int click7PosLandscapeY;
    private int click8PosX;
    private int click8PosY;
    private int click8PosLandscapeX;
    private int click8PosLandscapeY;
    private int click9PosX;
    private int click9PosY;
    private int click9PosLandscapeX;
    private int click9PosLandscapeY;
    /**
     * iconSize / 5 and half the width of an edge tab. For example, 24 px for a 120 px icon gives a
     * 48 px tab, of which 24 px shows.
     */
    private int snapMargin;
    /**
     * Minimum gap to every screen edge when the panel is dropped after a drag.
     */
    private int dragMargin;
    /**
     * Panel x just before it was snapped to an edge. Unhiding restores panelX from it, and
     * profiles persist it as old_x.
     */
    private int savedPanelX;
    private int savedPanelLandscapeX;
    /**
     * Shared by the panel and marker listeners. The marker sets it on touch-down; the panel sets
     * it only after movement passes touchSlop.
     */
    private boolean isDragging = false;
    /**
     * True from startPlayback until stopPlayback. Both return early when it already has the value
     * they would set.
     */
    private boolean isPlaying = false;
    private boolean dispatchPending = false;
    /**
     * Set for 200 ms by lockTouchBriefly after playback stops. A panel release during that time
     * does nothing except end a drag.
     */
    private boolean touchLocked = false;
    private boolean defaultHorizontal = false;
    /**
     * When true, a cancelled playback gesture brings the panel back out of hiding in the current
     * orientation and refreshes the overlays.
     */
    private boolean resyncOnCancel = false;
    /**
     * Loop period copied from tapIntervalMs when playback starts. At 0 the tap loops dispatch
     * without waiting for gestureReady; at 1 or below they repost with no delay.
     */
    private int currentInterval;
    /**
     * Number of tap runnables that startPlayback schedules. refreshSettings sets it back to 1.
     */
    private int parallelDispatchers = 1;
    /**
     * Tap-mode period and stroke length in ms, chosen from the pref_swipe_speed table in
     * refreshSettings.
     */
    private int tapIntervalMs = 100;
    private int tapDurationMs = 20;
    /**
     * Taps before tap-mode playback stops by itself. Zero leads to an unlimited run through the
     * countdown rules in the runnables.
     */
    private int clickRepeatCount = 0;
    /**
     * Countdown of taps or passes. Once it drops to -1 the loops stop decrementing, and because it
     * never equals 0 again the run has no limit.
     */
    private int remainingRepeats;
    /**
     * Next element of sequenceGestures or recordedActions to dispatch. All runnables share it, so
     * each dispatch advances it for every loop.
     */
    private int sequenceIndex;
    /**
     * Position inside the current recorded pass, from 0 up to recordedCount. It returns to 0 at
     * each pass boundary.
     */
    private int playbackStep;
    /**
     * Number of recorded passes to play. Zero runs forever, because the countdown goes straight to
     * -1.
     */
    private int playbackLen = 0;
    /**
     * Playback speed in percent. Recorded intervals are divided by rate / 100, so 200 halves them
     * and 50 doubles them.
     */
    private int playbackRate = 100;
    /**
     * Extra ms added to the delay at the start of every new recorded pass.
     */
    private int playbackDuration = 20;
    /**
     * Stroke length in ms of each tap captured while recording.
     */
    private int clickGestureDuration = 20;
    /**
     * Scatter of tap mode as a percent of iconSide. For example, 25 percent of 120 spreads taps
     * over a 30 px square around the anchor.
     */
    private int randomRatePercent = 25;
    /**
     * Time of the recording start or of the last captured gesture. Each gesture's interval is
     * measured from it, and then it is reset.
     */
    private long recordStartTime;
    /**
     * Moment the finger touched the capture layer. A tap replay waits until at least 50 ms after
     * it.
     */
    private long touchDownTime;
    /**
     * Stroke length in ms of each captured swipe. At 300 it is above the 50 ms floor, so swipes
     * replay at once.
     */
    private long swipeDuration = 300L;
    private WindowManager windowManager;
    /**
     * Panel and marker layout parameters share this field, and each show method replaces it. Every
     * listener writes x and y into it right before updating its own window, so it holds whichever
     * window was positioned last.
     */
    private WindowManager.LayoutParams mainParams;
    /**
     * Its height toggles between MATCH_PARENT, so the layer catches the next touch, and 0, so the
     * replayed gesture reaches the app underneath.
     */
    private WindowManager.LayoutParams captureParams;
    private WindowManager.LayoutParams recCountParams;
    private WindowManager.LayoutParams arrowParams;
    private LinearLayout mainContainer;
    private LinearLayout captureContainer;
    private LinearLayout gripContainer;
    private LinearLayout recCountContainer;
    private LinearLayout arrowContainer;
    private OverlayView mainOverlay = null;
    private OverlayView gripOverlay = null;
    private TextView recCountBadge = null;
    private TextView arrowBadge = null;
    /**
     * createOverlayBitmaps builds all of these from iconSize, iconSide, snapMargin and the colour
     * strings. A size or colour change needs a new call, as the refresh_graphics command does.
     */
    private Bitmap idleStripFlipped;
    private Bitmap idleStrip;
    private Bitmap pausedStripFlipped;
    private Bitmap pausedStrip;
    private Bitmap recordedStrip;
    private Bitmap recordStrip;
    private Bitmap recordActiveStrip;
    private Bitmap idleSingle;
    private Bitmap pausedSingle;
    private Bitmap gripIcon;
    private Bitmap hiddenRightTab;
    private Bitmap hiddenLeftTab;
    private Bitmap hiddenRecordRightTab;
    private Bitmap hiddenRecordLeftTab;
    /**
     * Filled from the blacklist and whitelist string sets by loadPackageLists, on a refresh_lists
     * command.
     */
    private ArrayList<String> blacklistPackages;
    private ArrayList<String> whitelistPackages;
    /**
     * Scratch builder and path, replaced for every gesture that is built. Code that keeps a
     * gesture stores the built GestureDescription instead.
     */
    private GestureDescription.Builder gestureBuilder;
    /**
     * One anchor per tap target, and the prebuilt tap cycle: 20 scattered gestures per anchor,
     * dispatched in order and wrapped.
     */
    private ArrayList<Point> sequenceAnchors = new ArrayList<>();
    private ArrayList<GestureDescription> sequenceGestures = new ArrayList<>();
    /**
     * The current recording in order. handleMainButton may replace it with five jittered copies
     * per action before playback.
     */
    private ArrayList<RecordedAction> recordedActions;
    /**
     * Used only for replays while recording; it re-expands the capture layer when the replay ends.
     */
    private AccessibilityService.GestureResultCallback tapCallback;
    private Path gesturePath;
    /**
     * One callback per tap runnable. Each sets back only the ready flag of its own runnable.
     */
    private AccessibilityService.GestureResultCallback primaryCallback;
    private AccessibilityService.GestureResultCallback secondaryCallback;
    private AccessibilityService.GestureResultCallback tertiaryCallback;
    /**
     * Last gesture captured while recording. A delayed dispatch reads this field when it runs, not
     * when it was scheduled.
     */
    private GestureDescription builtGesture;
    /**
     * saveAppProfile, saveRecordedActions and the commands read this directly, so it must be set
     * before they run; onServiceConnected sets it first thing.
     */
    private SharedPreferences prefs;
    SharedPreferences.Editor prefEditor;
    /**
     * Scratch buffer for key pieces. appIndexKey, slotKey, indexKey and slotSuffix keep whatever
     * the last load or save built, so no caller should rely on them between calls.
     */
    private StringBuilder keyBuilder;
    private String appIndexKey;
    private String slotKey;
    private String indexKey;
    /**
     * "" for slot 0 and "-" plus the slot number otherwise. For example, slot 2 of app 5 gives
     * "playback_len-2_5".
     */
    private String slotSuffix;

    public AccService() {
        recordedActions = new ArrayList<>();
        // The capacity of 3 is only a starting size; the builder grows for longer numbers.
        keyBuilder = new StringBuilder(3);
    }

    private int getStatusBarHeight() {
        // Looks up the platform dimen resource by name and returns its pixel size, or 0 when the
        // lookup finds nothing.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Removes only the marker and the panel. The capture layer and the recording badges have their
     * own removal methods.
     */
    private void removeAllOverlays() {
        removeGripOverlay();
        removeMainOverlay();
    }

    // Moves the panel to the nearest screen edge, leaving only a small tab visible.
    private void snapPanelToEdge() {
        Runnable unlock;
        // Portrait branch: the side comes from the panel's centre. For example, with width 1080
        // and snapMargin 24, panelX 700 goes right to 1032 and panelX 300 goes left to 0. At
        // exactly 540 the second clause holds and the method returns without snapping.
        if (!landscape) {
            boolean toRight = panelX > screenWidth / 2;
            if (hidden || panelX >= screenWidth / 2 && !toRight || panelX < screenWidth / 2 && toRight) {
                return;
            }
            // The old x is kept so a later edge swipe can put the panel back where it was.
            savedPanelX = panelX;
            if (toRight) {
                panelX = screenWidth - snapMargin * 2;
            } else {
                panelX = 0;
            }
            hidden = true;
            inRight = toRight;
            // A portrait snap also hides the landscape copy at the left edge, saving its x, so
            // both orientations come back together.
            savedPanelLandscapeX = panelLandscapeX;
            panelLandscapeX = 0;
            hiddenLandscape = true;
            inRightLandscape = false;
            // captureProfileState must run before saveAppProfile, because saving writes from
            // currentProfile rather than from the fields.
            refreshOverlays();
            captureProfileState();
            saveAppProfile(currentAppIndex);
            // Blocks panel touch-downs and unhide swipes until the runnable below clears the flag
            // 10 ms later.
            snapInProgress = true;
            unlock = new Runnable() {
                @Override
                public void run() {
                    AccService.this.snapInProgress = false;
                }
            };
        } else {
            // Landscape branch: the landscape copy always goes to the left edge with
            // inRightLandscape false, while the portrait copy still picks its side from panelX.
            if (hiddenLandscape) {
                return;
            }
            savedPanelLandscapeX = panelLandscapeX;
            panelLandscapeX = 0;
            hiddenLandscape = true;
            inRightLandscape = false;
            savedPanelX = panelX;
            boolean toRight = panelX > screenWidth / 2;
            panelX = toRight ? screenWidth - snapMargin * 2 : 0;
            hidden = true;
            inRight = toRight;
            refreshOverlays();
            captureProfileState();
            saveAppProfile(currentAppIndex);
            snapInProgress = true;
            unlock = new Runnable() {
                @Override
                public void run() {
                    AccService.this.snapInProgress = false;
                }
            };
        }
        pendingRunnable = unlock;
        handler.postDelayed(unlock, 10L);
    }

    /**
     * Draws every panel icon as a filled circle with white strokes, stacks them into the strips
     * that showOverlays and updateOverlayImage choose from, and builds the edge tabs and the
     * marker icon. It needs iconSize, iconSide, snapMargin and the colour strings from
     * refreshSettings, and every value below is integer pixels. The worked numbers in the comments
     * use iconSize 120.
     */
    private void createOverlayBitmaps() {
        Rect shortRect = new Rect(0, 0, iconSize, shortStripRows * iconSize);
        RectF shortRectF = new RectF(shortRect);
        Rect longRect = new Rect(0, 0, iconSize, longStripRows * iconSize);
        RectF longRectF = new RectF(longRect);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        Paint copyPaint = new Paint();
        copyPaint.setColor(Color.BLACK);
        // SRC mode copies each icon's pixels, transparent corners included, into the strip instead
        // of blending them.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);
        // Strokes also use SRC, so the white lines replace the circle's colour and keep full
        // opacity even when the fill is translucent.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        int size = iconSize;
        // Alpha comes first, so "ff" and "808080" give "#ff808080".
        String colorHex = "#" + cursorAlphaHex + cursorColorHex;
        fillPaint.setColor(Color.parseColor(colorHex));
        strokePaint.setColor(Color.parseColor("#ffffffff"));
        float sizeF = size;
        // For size 120 and divisor 14 the first icons get about 8.6 px strokes.
        strokePaint.setStrokeWidth(sizeF / strokeDivisor);
        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Text size is 22 percent of the icon, 26.4 px for size 120. textX and textY place "REC"
        // at fixed fractions of the icon.
        textPaint.setTextSize(0.22F * sizeF);
        textPaint.setColor(Color.parseColor("#ffffffff"));
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        float textX = 0.295F * sizeF;
        float textY = sizeF * 0.57F;
        int center = iconSize / 2;

        // Down arrow above a bar
        Bitmap downArrowIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas downArrowCanvas = new Canvas(downArrowIcon);
        // Density 0 is Bitmap.DENSITY_NONE, so drawing into this canvas applies no density scaling
        // and the pixel sizes stay as computed.
        downArrowCanvas.setDensity(0);
        int half = size / 2;
        float radius = half;
        downArrowCanvas.drawCircle(center, center, radius, fillPaint);
        // For size 120, barLift is -6 and arrowInset is 5. The bar then sits at y = 90 + 6 = 96,
        // under a shaft from 25 to 85.
        float barLift = -(size / iconOffsetDivisor);
        float arrowInset = size / 24;
        int barHalfWidth = size / 5;
        float threeQuarters = size * 3 / 4;
        float barY = threeQuarters - barLift;
        downArrowCanvas.drawLine(center - barHalfWidth, barY, center + barHalfWidth, barY, strokePaint);
        int quarter = size / 4;
        float quarterF = quarter;
        float lowerEdge = threeQuarters - arrowInset;
        downArrowCanvas.drawLine(center, quarterF - arrowInset, center, lowerEdge, strokePaint);
        // The arrow wings start at y 55 and meet the shaft tip at 85, 30 px either side of centre.
        float wingY = radius - arrowInset;
        downArrowCanvas.drawLine(center - quarter, wingY, center, lowerEdge, strokePaint);
        downArrowCanvas.drawLine(center, lowerEdge, center + quarter, wingY, strokePaint);

        // Record button
        Bitmap recIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas recCanvas = new Canvas(recIcon);
        recCanvas.setDensity(0);
        recCanvas.drawCircle(center, center, radius, fillPaint);
        int doubleQuarter = quarter * 2;
        // For size 120: ringGap 10, handLength 22, ringRadius 30 - 2 = 28, and ringCenterY 60 + 14
        // - 15 = 59. The outer ring radius is then 38 around (60, 59).
        int ringGap = iconSize / 12;
        int handLength = iconSize / 10 + ringGap;
        int ringRadius = iconSize / 4 - iconSize / 48;
        int ringCenterY = center + ringRadius / 2 + (quarter - doubleQuarter) / 2;
        float ringCenterYF = ringCenterY;
        float ringOuterRadius = ringRadius + ringGap;
        recCanvas.drawCircle(center, ringCenterYF, ringOuterRadius, strokePaint);
        recCanvas.drawText("REC", textX, textY, textPaint);

        // Small down arrow
        Bitmap smallDownArrowIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas smallDownArrowCanvas = new Canvas(smallDownArrowIcon);
        smallDownArrowCanvas.setDensity(0);
        smallDownArrowCanvas.drawCircle(center, center, radius, fillPaint);
        // smallInset is 7 for size 120, giving a shorter arrow from y 37 to 83 with wings starting
        // at y 60.
        float smallInset = size / 16;
        float smallTipY = threeQuarters - smallInset;
        smallDownArrowCanvas.drawLine(center, quarterF + smallInset, center, smallTipY, strokePaint);
        float smallWingY = half;
        smallDownArrowCanvas.drawLine(center - quarter + smallInset, smallWingY, center, smallTipY, strokePaint);
        smallDownArrowCanvas.drawLine(center, smallTipY, center + quarter - smallInset, smallWingY, strokePaint);

        // Up arrow above a tray
        float upLift = -(size / iconOffsetDivisor);
        Bitmap uploadIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas uploadCanvas = new Canvas(uploadIcon);
        uploadCanvas.setDensity(0);
        uploadCanvas.drawCircle(center, center, radius, fillPaint);
        float upWingY = radius + upLift;
        float upTipY = quarterF + upLift;
        uploadCanvas.drawLine(center - quarter, upWingY, center, upTipY, strokePaint);
        uploadCanvas.drawLine(center, upTipY, center + quarter, upWingY, strokePaint);
        // For size 120 the tray runs from x 40 to 80 and from y 47 to 87. Its sides and bottom are
        // drawn, with the arrow tip at y 24 above it.
        float trayInset = size / 12;
        float trayLeft = quarterF + trayInset;
        float trayTop = trayLeft + smallInset;
        float trayRight = threeQuarters - trayInset;
        float trayBottom = smallInset + trayRight;
        uploadCanvas.drawLine(trayLeft, trayTop, trayLeft, trayBottom, strokePaint);
        uploadCanvas.drawLine(trayLeft, trayBottom, trayRight, trayBottom, strokePaint);
        uploadCanvas.drawLine(trayRight, trayTop, trayRight, trayBottom, strokePaint);

        // Chevron
        Bitmap chevronIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas chevronCanvas = new Canvas(chevronIcon);
        chevronCanvas.setDensity(0);
        chevronCanvas.drawCircle(center, center, radius, fillPaint);
        // For size 120 the chevron tip is at (40, 60) and its arms end at (70, 35) and (70, 85),
        // so it points left. The mirrored copies further down point right.
        int chevronShift = iconSize / 24;
        int innerSpan = iconSize - doubleQuarter;
        int innerTop = (iconSize - innerSpan) / 2;
        int eighth = iconSize / 8;
        int tipInset = iconSize / 24;
        float chevronTipX = quarter + eighth - chevronShift;
        int chevronMidY = innerTop + (iconSize - doubleQuarter) / 2;
        float chevronTipY = chevronMidY;
        int halfSpan = innerSpan / 2;
        chevronCanvas.drawLine(chevronTipX, chevronTipY, iconSize - quarter - eighth - chevronShift,
                chevronMidY - halfSpan + tipInset, strokePaint);
        chevronCanvas.drawLine(chevronTipX, chevronTipY, iconSize - quarter - eighth - chevronShift,
                chevronMidY + halfSpan - tipInset, strokePaint);

        // Play triangle
        Bitmap playIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas playCanvas = new Canvas(playIcon);
        playCanvas.setDensity(0);
        playCanvas.drawCircle(center, center, radius, fillPaint);
        // For size 120 the play triangle has its tip at (88, 60) and a vertical base at x 42 from
        // y 30 to 90.
        int playShift = iconSize / 24;
        int playInset = iconSize / 16 + playShift;
        float playTipX = iconSize - quarter - iconSize / 16 + playShift;
        int playMidY = quarter + (iconSize - doubleQuarter) / 2;
        float playMidYF = playMidY;
        float playBaseX = quarter + playInset;
        float playTopY = playMidY - halfSpan;
        playCanvas.drawLine(playTipX, playMidYF, playBaseX, playTopY, strokePaint);
        float playBottomY = playMidY + halfSpan;
        playCanvas.drawLine(playTipX, playMidYF, playBaseX, playBottomY, strokePaint);
        playCanvas.drawLine(playBaseX, playTopY, playBaseX, playBottomY, strokePaint);

        // Timer
        Bitmap timerIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas timerCanvas = new Canvas(timerIcon);
        timerCanvas.setDensity(0);
        timerCanvas.drawCircle(center, center, radius, fillPaint);
        // The timer reuses the record icon's ring centre and radius. Its hands run 22 px up and 22
        // px right from (60, 59).
        timerCanvas.drawCircle(center, ringCenterYF, ringOuterRadius, strokePaint);
        timerCanvas.drawLine(center, ringCenterYF, center, ringCenterY - handLength, strokePaint);
        timerCanvas.drawLine(center, ringCenterYF, center + handLength, ringCenterYF, strokePaint);

        // Four-way move arrows
        Bitmap moveIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas moveCanvas = new Canvas(moveIcon);
        moveCanvas.setDensity(0);
        // From here on the stroke width is size / 14 in integer pixels, 8 for size 120, whatever
        // strokeDivisor holds.
        strokePaint.setStrokeWidth(size / 14);
        // moveInset is -9 for size 120, so the cross arms run from 21 to 99. The arrowheads are 12
        // px half-wide and 20 px long at each end.
        float moveInset = -(size / 20) * 1.5F;
        moveCanvas.drawCircle(center, center, radius, fillPaint);
        float moveNear = quarterF + moveInset;
        float moveFar = threeQuarters - moveInset;
        moveCanvas.drawLine(center, moveNear, center, moveFar, strokePaint);
        moveCanvas.drawLine(moveNear, center, moveFar, center, strokePaint);
        int headHalf = size / 10;
        float headLength = size / 6;
        float nearHeadEnd = radius + moveInset - headLength;
        moveCanvas.drawLine(center - headHalf, nearHeadEnd, center, moveNear, strokePaint);
        moveCanvas.drawLine(center, moveNear, center + headHalf, nearHeadEnd, strokePaint);
        float farHeadEnd = headLength + (radius - moveInset);
        moveCanvas.drawLine(center - headHalf, farHeadEnd, center, moveFar, strokePaint);
        moveCanvas.drawLine(center, moveFar, center + headHalf, farHeadEnd, strokePaint);
        moveCanvas.drawLine(nearHeadEnd, center - headHalf, moveNear, center, strokePaint);
        moveCanvas.drawLine(moveNear, center, nearHeadEnd, center + headHalf, strokePaint);
        moveCanvas.drawLine(farHeadEnd, center - headHalf, moveFar, center, strokePaint);
        moveCanvas.drawLine(moveFar, center, farHeadEnd, center + headHalf, strokePaint);

        // Line with a cross mark
        Bitmap crossLineIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas crossLineCanvas = new Canvas(crossLineIcon);
        crossLineCanvas.setDensity(0);
        crossLineCanvas.drawCircle(center, center, radius, fillPaint);
        // For size 120 the line is split into 21–49.5 and 70.5–99, and a 28.5 px vertical mark
        // crosses the right segment at x 84.75.
        float gap = moveNear / 2.0F;
        crossLineCanvas.drawLine(moveNear, center, center - gap, center, strokePaint);
        crossLineCanvas.drawLine(center + gap, center, moveFar, center, strokePaint);
        float tailLength = moveFar - (center + gap);
        float crossX = center + gap + (moveFar - (center + gap)) / 2.0F;
        float crossHalf = tailLength / 2.0F;
        crossLineCanvas.drawLine(crossX, center - crossHalf, crossX, center + crossHalf, strokePaint);

        // Menu lines
        Bitmap menuIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas menuCanvas = new Canvas(menuIcon);
        menuCanvas.setDensity(0);
        menuCanvas.drawCircle(center, center, radius, fillPaint);
        // lineStart is 35 and lowerEdge 85 for size 120. The menu icon has lines at y 35, 60 and
        // 85, and the stop icon is the square between those bounds.
        float lineStart = quarterF + arrowInset;
        menuCanvas.drawLine(lineStart, lineStart, lowerEdge, lineStart, strokePaint);
        menuCanvas.drawLine(lineStart, radius, lowerEdge, radius, strokePaint);
        menuCanvas.drawLine(lineStart, lowerEdge, lowerEdge, lowerEdge, strokePaint);

        // Stop square
        Bitmap stopIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas stopCanvas = new Canvas(stopIcon);
        stopCanvas.setDensity(0);
        stopCanvas.drawCircle(center, center, radius, fillPaint);
        stopCanvas.drawLine(lineStart, lineStart, lowerEdge, lineStart, strokePaint);
        stopCanvas.drawLine(lineStart, lineStart, lineStart, lowerEdge, strokePaint);
        stopCanvas.drawLine(lineStart, lowerEdge, lowerEdge, lowerEdge, strokePaint);
        stopCanvas.drawLine(lowerEdge, lineStart, lowerEdge, lowerEdge, strokePaint);

        // Open circular arc
        Bitmap clearIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas clearCanvas = new Canvas(clearIcon);
        clearCanvas.setDensity(0);
        clearCanvas.drawCircle(center, center, radius, fillPaint);
        // The arc uses the record ring's radius of 28 around (60, 59). Angles run clockwise from 3
        // o'clock, so the 270 degree sweep from 45 leaves a 90 degree gap centred on the right
        // side.
        Rect arcRect = new Rect(center - ringRadius, ringCenterY - ringRadius, center + ringRadius,
                ringCenterY + ringRadius);
        clearCanvas.drawArc(new RectF(arcRect), 45.0F, 270.0F, false, strokePaint);

        // Grip icon: crosshair with a centre dot
        gripIcon = Bitmap.createBitmap(iconSide, iconSide, Bitmap.Config.ARGB_8888);
        Canvas gripCanvas = new Canvas(gripIcon);
        Rect gripRect = new Rect(0, 0, iconSide, iconSide);
        RectF gripRectF = new RectF(gripRect);
        gripCanvas.drawRoundRect(gripRectF, iconSide / 2, iconSide / 2, fillPaint);
        strokePaint.setStrokeWidth(iconSide / 14);
        float gripInset = -(iconSide / 20) * 1.5F;
        gripCanvas.drawLine(iconSide / 2, iconSide / 4 + gripInset, iconSide / 2, iconSide * 3 / 4 - gripInset, strokePaint);
        gripCanvas.drawLine(iconSide / 4 + gripInset, iconSide / 2, iconSide * 3 / 4 - gripInset, iconSide / 2, strokePaint);
        gripCanvas.drawCircle(iconSide / 2, iconSide / 2, iconSide / 4, strokePaint);
        // The stroke paint switches to the panel colour and a thicker width so the centre dot is
        // drawn over the white ring in that colour.
        strokePaint.setColor(Color.parseColor(colorHex));
        strokePaint.setStrokeWidth(iconSide / 6);
        gripCanvas.drawPoint(iconSide / 2, iconSide / 2, strokePaint);

        // Row order in every strip matches the row numbers the panel tap handler reads: row 0 is
        // the main button, the middle rows are menu items, and the last row is the chevron that
        // snaps the panel away.
        idleStripFlipped = Bitmap.createBitmap(iconSize, shortStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas idleFlippedCanvas = new Canvas(idleStripFlipped);
        idleFlippedCanvas.setDensity(0);
        idleFlippedCanvas.drawBitmap(playIcon, 0.0F, 0.0F, copyPaint);
        idleFlippedCanvas.drawBitmap(moveIcon, 0.0F, iconSize, copyPaint);
        Matrix flipMatrix = new Matrix();
        flipMatrix.preScale(-1.0F, 1.0F);
        // The chevron is mirrored horizontally, turning the left-pointing shape into a
        // right-pointing one. downArrowIcon only supplies the same square size.
        Bitmap flippedChevron = Bitmap.createBitmap(chevronIcon, 0, 0, downArrowIcon.getWidth(),
                downArrowIcon.getHeight(), flipMatrix, false);
        flippedChevron.setDensity(0);
        idleFlippedCanvas.drawBitmap(flippedChevron, 0.0F, iconSize * 2, copyPaint);

        idleStrip = Bitmap.createBitmap(iconSize, shortStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas idleCanvas = new Canvas(idleStrip);
        idleCanvas.setDensity(0);
        idleCanvas.drawBitmap(playIcon, 0.0F, 0.0F, copyPaint);
        idleCanvas.drawBitmap(moveIcon, 0.0F, iconSize, copyPaint);
        idleCanvas.drawBitmap(chevronIcon, 0.0F, iconSize * 2, copyPaint);

        // The paused strips swap the play icon for the stop square in row 0 and are shown while
        // playback runs.
        pausedStripFlipped = Bitmap.createBitmap(iconSize, shortStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas pausedFlippedCanvas = new Canvas(pausedStripFlipped);
        pausedFlippedCanvas.setDensity(0);
        pausedFlippedCanvas.drawBitmap(stopIcon, 0.0F, 0.0F, copyPaint);
        pausedFlippedCanvas.drawBitmap(moveIcon, 0.0F, iconSize, copyPaint);
        Matrix flipMatrix2 = new Matrix();
        flipMatrix2.preScale(-1.0F, 1.0F);
        Bitmap flippedChevron2 = Bitmap.createBitmap(chevronIcon, 0, 0, downArrowIcon.getWidth(),
                downArrowIcon.getHeight(), flipMatrix2, false);
        flippedChevron2.setDensity(0);
        pausedFlippedCanvas.drawBitmap(flippedChevron2, 0.0F, iconSize * 2, copyPaint);

        pausedStrip = Bitmap.createBitmap(iconSize, shortStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas pausedCanvas = new Canvas(pausedStrip);
        pausedCanvas.setDensity(0);
        pausedCanvas.drawBitmap(stopIcon, 0.0F, 0.0F, copyPaint);
        pausedCanvas.drawBitmap(moveIcon, 0.0F, iconSize, copyPaint);
        pausedCanvas.drawBitmap(chevronIcon, 0.0F, iconSize * 2, copyPaint);

        // The single-icon bitmaps are used in mini mode, where the whole panel is one button.
        idleSingle = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas idleSingleCanvas = new Canvas(idleSingle);
        idleSingleCanvas.setDensity(0);
        idleSingleCanvas.drawBitmap(playIcon, 0.0F, 0.0F, copyPaint);

        pausedSingle = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas pausedSingleCanvas = new Canvas(pausedSingle);
        pausedSingleCanvas.setDensity(0);
        pausedSingleCanvas.drawBitmap(stopIcon, 0.0F, 0.0F, copyPaint);

        // Rows are: record, clear arc, menu, timer, move and chevron. handleMenuRow treats rows 1
        // to 5 as clear, manage, context menu, move hint and snap.
        recordStrip = Bitmap.createBitmap(iconSize, longStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas recordCanvas = new Canvas(recordStrip);
        recordCanvas.setDensity(0);
        recordCanvas.drawBitmap(recIcon, 0.0F, 0.0F, copyPaint);
        recordCanvas.drawBitmap(clearIcon, 0.0F, iconSize, copyPaint);
        recordCanvas.drawBitmap(menuIcon, 0.0F, iconSize * 2, copyPaint);
        recordCanvas.drawBitmap(timerIcon, 0.0F, iconSize * 3, copyPaint);
        recordCanvas.drawBitmap(moveIcon, 0.0F, iconSize * 4, copyPaint);
        recordCanvas.drawBitmap(chevronIcon, 0.0F, iconSize * 5, copyPaint);

        // Same rows, with play first, for a slot that already holds a recording.
        recordedStrip = Bitmap.createBitmap(iconSize, longStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas recordedCanvas = new Canvas(recordedStrip);
        recordedCanvas.setDensity(0);
        recordedCanvas.drawBitmap(playIcon, 0.0F, 0.0F, copyPaint);
        recordedCanvas.drawBitmap(clearIcon, 0.0F, iconSize, copyPaint);
        recordedCanvas.drawBitmap(menuIcon, 0.0F, iconSize * 2, copyPaint);
        recordedCanvas.drawBitmap(timerIcon, 0.0F, iconSize * 3, copyPaint);
        recordedCanvas.drawBitmap(moveIcon, 0.0F, iconSize * 4, copyPaint);
        recordedCanvas.drawBitmap(chevronIcon, 0.0F, iconSize * 5, copyPaint);

        // Stop comes first, shown while recording or while a recording plays back.
        recordActiveStrip = Bitmap.createBitmap(iconSize, longStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas recordActiveCanvas = new Canvas(recordActiveStrip);
        recordActiveCanvas.setDensity(0);
        recordActiveCanvas.drawBitmap(stopIcon, 0.0F, 0.0F, copyPaint);
        recordActiveCanvas.drawBitmap(clearIcon, 0.0F, iconSize, copyPaint);
        recordActiveCanvas.drawBitmap(menuIcon, 0.0F, iconSize * 2, copyPaint);
        recordActiveCanvas.drawBitmap(timerIcon, 0.0F, iconSize * 3, copyPaint);
        recordActiveCanvas.drawBitmap(moveIcon, 0.0F, iconSize * 4, copyPaint);
        recordActiveCanvas.drawBitmap(chevronIcon, 0.0F, iconSize * 5, copyPaint);

        // Edge tabs shown while the panel is hidden at a screen side
        Bitmap shortBackground = Bitmap.createBitmap(iconSize, shortStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas shortBackgroundCanvas = new Canvas(shortBackground);
        shortBackgroundCanvas.setDensity(0);
        shortBackgroundCanvas.drawRoundRect(shortRectF, iconSize / 4, iconSize / 4, fillPaint);
        // For iconSize 120 and snapMargin 24 the tab is 48 px wide. The right tab paints the
        // background's first 24 columns into its right half, so the coloured sliver lands at the
        // screen edge when panelX is screenWidth minus 48.
        hiddenRightTab = Bitmap.createBitmap(snapMargin * 2, iconSize * shortStripRows, Bitmap.Config.ARGB_8888);
        Canvas hiddenRightCanvas = new Canvas(hiddenRightTab);
        hiddenRightCanvas.setDensity(0);
        Paint tabPaint = new Paint();
        hiddenRightCanvas.drawBitmap(shortBackground, snapMargin, 0.0F, tabPaint);
        hiddenLeftTab = Bitmap.createBitmap(snapMargin * 2, iconSize * shortStripRows, Bitmap.Config.ARGB_8888);
        Canvas hiddenLeftCanvas = new Canvas(hiddenLeftTab);
        hiddenLeftCanvas.setDensity(0);
        Paint leftTabPaint = new Paint();
        // Shifting the background left by iconSize minus snapMargin puts its last 24 columns in
        // the left half of the tab, which touches the left edge at panelX 0.
        hiddenLeftCanvas.drawBitmap(shortBackground, -iconSize + snapMargin, 0.0F, leftTabPaint);
        Bitmap longBackground = Bitmap.createBitmap(iconSize, longStripRows * iconSize, Bitmap.Config.ARGB_8888);
        Canvas longBackgroundCanvas = new Canvas(longBackground);
        // leftTabPaint is given the colour only now, after the left tab was drawn; drawBitmap
        // ignored its colour, and the paint then fills the six-row background.
        leftTabPaint.setColor(Color.parseColor(colorHex));
        longBackgroundCanvas.setDensity(0);
        longBackgroundCanvas.drawRoundRect(longRectF, iconSize / 4, iconSize / 4, leftTabPaint);
        // The record-mode tabs follow the same right and left offsets, but are six rows tall to
        // match the long strip.
        hiddenRecordRightTab = Bitmap.createBitmap(snapMargin * 2, iconSize * longStripRows, Bitmap.Config.ARGB_8888);
        Canvas hiddenRecordRightCanvas = new Canvas(hiddenRecordRightTab);
        hiddenRecordRightCanvas.setDensity(0);
        Paint recordRightPaint = new Paint();
        hiddenRecordRightCanvas.drawBitmap(longBackground, snapMargin, 0.0F, recordRightPaint);
        hiddenRecordLeftTab = Bitmap.createBitmap(snapMargin * 2, iconSize * longStripRows, Bitmap.Config.ARGB_8888);
        Canvas hiddenRecordLeftCanvas = new Canvas(hiddenRecordLeftTab);
        hiddenRecordLeftCanvas.setDensity(0);
        Paint recordLeftPaint = new Paint();
        hiddenRecordLeftCanvas.drawBitmap(longBackground, -iconSize + snapMargin, 0.0F, recordLeftPaint);
    }

    private void loadPackageLists() {
        // Each list becomes a copy of its stored set. An empty or absent set is written back as an
        // empty set with commit, which writes synchronously, so the key exists from then on.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        blacklistPackages = new ArrayList<>();
        Set<String> blacklist = defaultPrefs.getStringSet("blacklist", Collections.<String>emptySet());
        if (blacklist.isEmpty()) {
            HashSet<String> set = new HashSet<>(blacklistPackages);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putStringSet("blacklist", set);
            editor.commit();
        } else {
            blacklistPackages = new ArrayList<>(blacklist);
        }
        whitelistPackages = new ArrayList<>();
        Set<String> whitelist = defaultPrefs.getStringSet("whitelist", Collections.<String>emptySet());
        if (whitelist.isEmpty()) {
            HashSet<String> set = new HashSet<>(whitelistPackages);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putStringSet("whitelist", set);
            editor.commit();
        } else {
            whitelistPackages = new ArrayList<>(whitelist);
        }
    }

    /**
     * Re-reads all display and speed preferences. When pref_live changes it also selects or
     * creates the app profile and shows or removes the overlays. Later size-dependent values
     * (iconSide, overlayHeight, snapMargin) follow from the freshly computed iconSize. Callers
     * that draw must call createOverlayBitmaps afterwards.
     */
    private void refreshSettings() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = defaultPrefs.edit();
        // Only a change of pref_live triggers the profile and overlay work. Repeated calls with
        // the same value only refresh the settings below.
        boolean wasLive = liveEnabled;
        boolean live = defaultPrefs.getBoolean("pref_live", false);
        liveEnabled = live;
        if (live != wasLive) {
            if (live) {
                int profileIndex;
                // Whenever any profile exists, profile 0 is the one selected. A new profile is
                // created only when the list is empty.
                if (appCount != 0) {
                    profileIndex = 0;
                } else {
                    profileIndex = -1;
                }
                if (profileIndex != -1) {
                    currentAppIndex = profileIndex;
                    AppProfile profile = currentProfile = appProfiles.get(profileIndex);
                    activated = false;
                    activatedLandscape = false;
                    playbackLen = profile.playbackLen;
                    playbackRate = currentProfile.playbackRate;
                    playbackDuration = currentProfile.playbackDuration;
                    hidden = currentProfile.hidden;
                    hiddenLandscape = currentProfile.hiddenLandscape;
                    inRight = currentProfile.inRight;
                    inRightLandscape = currentProfile.inRightLandscape;
                    // These clamps read iconSize, dragMargin and snapMargin as they stand before
                    // this call recomputes them further down. For example, width 1080 and icon 120
                    // pull a stored x of 1000 back to 960, and a right-hidden panel is forced to
                    // 1032 with snapMargin 24.
                    panelX = currentProfile.panelPos.x;
                    if (!hidden && panelX > screenWidth - iconSize - dragMargin) {
                        panelX = screenWidth - iconSize - dragMargin;
                    }
                    if (hidden && inRight && panelX != screenWidth - snapMargin * 2) {
                        panelX = screenWidth - snapMargin * 2;
                    }
                    panelY = currentProfile.panelPos.y;
                    panelLandscapeX = currentProfile.panelPosLandscape.x;
                    if (!hiddenLandscape && panelLandscapeX > screenWidth - iconSize - dragMargin) {
                        panelLandscapeX = screenWidth - iconSize - dragMargin;
                    }
                    if (hiddenLandscape && inRightLandscape && panelLandscapeX != screenWidth - snapMargin * 2) {
                        panelLandscapeX = screenWidth - snapMargin * 2;
                    }
                    panelLandscapeY = currentProfile.panelPosLandscape.y;
                    offsetX = currentProfile.offsetX;
                    offsetY = currentProfile.offsetY;
                    offsetLandscapeX = currentProfile.offsetLandscapeX;
                    offsetLandscapeY = currentProfile.offsetLandscapeY;
                    savedPanelX = currentProfile.oldX;
                    savedPanelLandscapeX = currentProfile.oldLandscapeX;
                    clickPosX = currentProfile.clickPos.x;
                    clickPosY = currentProfile.clickPos.y;
                    clickPosLandscapeX = currentProfile.clickPosLandscape.x;
                    clickPosLandscapeY = currentProfile.clickPosLandscape.y;
                    horizontal = currentProfile.horizontal;
                    hasRecorded = currentProfile.hasRecorded;
                    currentSlot = currentProfile.curSlot;
                    // A panel that was left hidden is brought back out.
                    if (hidden) {
                        panelX = savedPanelX;
                        hidden = false;
                        // The profile is captured and saved right away, so the unhidden position
                        // also survives in storage.
                        captureProfileState();
                        saveAppProfile(currentAppIndex);
                    }
                    if (hiddenLandscape) {
                        panelLandscapeX = savedPanelLandscapeX;
                        hiddenLandscape = false;
                        captureProfileState();
                        saveAppProfile(currentAppIndex);
                    }
                } else {
                    // The new profile takes index appCount, the next free key suffix, and num_apps
                    // is saved so onServiceConnected loads it next time.
                    currentAppIndex = appCount;
                    appCount++;
                    AppProfile profile = currentProfile = new AppProfile();
                    appProfiles.add(profile);
                    activated = false;
                    activatedLandscape = false;
                    playbackLen = 1;
                    playbackRate = 100;
                    playbackDuration = 0;
                    hidden = false;
                    hiddenLandscape = false;
                    inRight = false;
                    inRightLandscape = false;
                    panelX = 0;
                    panelLandscapeX = 0;
                    // Defaults: the panel at the left edge a quarter of the way down, and the
                    // marker centred. For example, width 1080 and height 2340 with iconSide 120
                    // give marker (480, 1110); landscape swaps the two sides.
                    panelY = screenHeight / 4;
                    panelLandscapeY = screenWidth / 6;
                    clickPosX = screenWidth / 2 - iconSide / 2;
                    clickPosY = screenHeight / 2 - iconSide / 2;
                    clickPosLandscapeX = screenHeight / 2 - iconSide / 2;
                    clickPosLandscapeY = screenWidth / 2 - iconSide / 2;
                    horizontal = defaultHorizontal;
                    hasRecorded = false;
                    currentSlot = 0;
                    captureProfileState();
                    saveAppProfile(currentAppIndex);
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putInt("num_apps", appCount);
                    editor.apply();
                }
                // The bitmaps are still null when this runs inside onServiceConnected, before
                // createOverlayBitmaps. pref_live is then written back to false and liveEnabled
                // reset, so overlays appear only on a later show_overlay command.
                if (idleStripFlipped != null) {
                    showOverlays();
                } else {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefEditor = defaultPrefs.edit();
                    prefEditor.putBoolean("pref_live", false);
                    prefEditor.apply();
                    liveEnabled = false;
                }
            } else {
                // Turning live off stops playback and any recording without redrawing, then
                // removes the panel and the marker.
                stopPlayback(false);
                if (isRecording) {
                    stopRecording(false);
                }
                removeAllOverlays();
            }
        }
        // Icon sizes derive from the shorter display side, so they stay the same in both
        // orientations.
        int minSide = screenWidth;
        if (minSide >= screenHeight) {
            minSide = screenHeight;
        }
        parallelDispatchers = 1;
        // Each speed level sets both the loop period and the tap stroke length. An unknown value
        // keeps the previous pair.
        String swipeSpeed = defaultPrefs.getString("pref_swipe_speed", "0");
        switch (swipeSpeed) {
            case "0":
                tapIntervalMs = 100;
                tapDurationMs = 20;
                break;
            case "1":
                tapIntervalMs = 50;
                tapDurationMs = 20;
                break;
            case "2":
                tapIntervalMs = 20;
                tapDurationMs = 10;
                break;
            case "3":
                tapIntervalMs = 10;
                tapDurationMs = 5;
                break;
            case "4":
                tapIntervalMs = 5;
                tapDurationMs = 2;
                break;
            case "5":
                tapIntervalMs = 4;
                tapDurationMs = 2;
                break;
            case "6":
                tapIntervalMs = 2;
                tapDurationMs = 1;
                break;
            case "7":
                tapIntervalMs = 1;
                tapDurationMs = 1;
                break;
            default:
                break;
        }
        // Tap duration may have changed, so the prebuilt tap cycle must be rebuilt on the next
        // start.
        sequenceBuilt = false;

        // The divisor applies to the shorter side. For example, 1080 gives 120 at level 5 and 83
        // at level 2. An unknown value keeps the previous size.
        String cursorSize = defaultPrefs.getString("pref_size", "5");
        switch (cursorSize) {
            case "0":
                iconSize = minSide / 18;
                break;
            case "1":
                iconSize = minSide / 15;
                break;
            case "2":
                iconSize = minSide / 13;
                break;
            case "3":
                iconSize = minSide / 12;
                break;
            case "4":
                iconSize = minSide / 10;
                break;
            case "5":
                iconSize = minSide / 9;
                break;
            case "6":
                iconSize = minSide / 8;
                break;
            case "7":
                iconSize = minSide / 7;
                break;
            case "8":
                iconSize = minSide / 6;
                break;
            default:
                break;
        }
        // Keep the icon size even.
        if (iconSize / 2.0F != Math.floor(iconSize / 2)) {
            iconSize++;
        }
        // The stored value is the size before any mini-mode scaling below.
        prefEditor.putInt("overlay_w", iconSize);
        prefEditor.apply();

        // Each level maps to six RGB hex digits. An unknown value keeps the previous colour.
        String cursorColor = defaultPrefs.getString("pref_cursor_color", "0");
        switch (cursorColor) {
            case "0":
                cursorColorHex = "808080";
                break;
            case "1":
                cursorColorHex = "ff8000";
                break;
            case "2":
                cursorColorHex = "ff0000";
                break;
            case "3":
                cursorColorHex = "af46ff";
                break;
            case "4":
                cursorColorHex = "0ed145";
                break;
            case "5":
                cursorColorHex = "1ed9ab";
                break;
            case "6":
                cursorColorHex = "03a9f4";
                break;
            case "7":
                cursorColorHex = "505050";
                break;
            case "8":
                cursorColorHex = "000000";
                break;
            default:
                break;
        }

        // Alpha hex digits step down from fully opaque. The same string prefixes every fill
        // colour.
        String cursorAlpha = defaultPrefs.getString("pref_cursor_alpha", "0");
        switch (cursorAlpha) {
            case "0":
                cursorAlphaHex = "ff";
                break;
            case "1":
                cursorAlphaHex = "e0";
                break;
            case "2":
                cursorAlphaHex = "c0";
                break;
            case "3":
                cursorAlphaHex = "a0";
                break;
            case "4":
                cursorAlphaHex = "80";
                break;
            case "5":
                cursorAlphaHex = "60";
                break;
            default:
                break;
        }

        // These scales apply only to the single mini-mode icon.
        String cursorDot = defaultPrefs.getString("pref_cursor_dot", "0");
        switch (cursorDot) {
            case "0":
                dotScale = 1.0F;
                break;
            case "1":
                dotScale = 1.25F;
                break;
            case "2":
                dotScale = 1.5F;
                break;
            case "3":
                dotScale = 1.75F;
                break;
            case "4":
                dotScale = 2.0F;
                break;
            default:
                break;
        }

        recordingMode = defaultPrefs.getBoolean("pref_record", false);
        miniMode = defaultPrefs.getBoolean("pref_mini", false);
        showRecClick = defaultPrefs.getBoolean("pref_show_rec_click", true);
        showRecWarning = defaultPrefs.getBoolean("pref_show_rec_warning", true);
        // iconSide keeps the unscaled size before mini mode changes iconSize. For example, with
        // 120 and scale 1.5, iconSide stays 120 while iconSize and overlayHeight become 180;
        // without mini mode the height is 360 or 720.
        int baseSize = iconSide = iconSize;
        int height;
        if (miniMode && !recordingMode) {
            height = (int) (baseSize * dotScale);
            iconSize = height;
        } else {
            int rows;
            if (!recordingMode) {
                rows = shortStripRows;
            } else {
                rows = longStripRows;
            }
            height = iconSize * rows;
        }
        overlayHeight = height;
        // snapMargin follows the possibly scaled iconSize, so edge tabs grow with the mini icon.
        snapMargin = iconSize / 5;
    }

    /**
     * Builds a fresh profile for app index appIndex from storage. Per-app keys end in "_" plus the
     * index, for example "interval_2", and the playback keys also carry the slot suffix, for
     * example "playback_len-3_2". Any key added here needs a matching write in saveAppProfile.
     */
    private AppProfile loadAppProfile(int appIndex) {
        AppProfile appProfile = new AppProfile();
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appIndex);
        appIndexKey = keyBuilder.toString();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appProfile.packageName = prefs.getString("pname_" + appIndexKey, "");
        appProfile.curSlot = prefs.getInt("cur_slot_" + appIndexKey, 0);
        int slot = appProfile.curSlot;
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(slot);
        indexKey = keyBuilder.toString();
        // The slot read just above decides the suffix used by the playback keys that follow.
        if (slot == 0) {
            slotSuffix = "";
        } else {
            slotSuffix = "-" + indexKey;
        }
        appProfile.interval = prefs.getInt("interval_" + appIndexKey, 100);
        appProfile.length = prefs.getInt("len_" + appIndexKey, 0);
        appProfile.duration = prefs.getInt("duration_" + appIndexKey, 20);
        appProfile.randomRate = prefs.getInt("random_rate_" + appIndexKey, 0);
        appProfile.playbackLen = prefs.getInt("playback_len" + slotSuffix + "_" + appIndexKey, 1);
        appProfile.playbackRate = prefs.getInt("playback_rate" + slotSuffix + "_" + appIndexKey, 100);
        appProfile.playbackDuration = prefs.getInt("playback_duration" + slotSuffix + "_" + appIndexKey, 20);
        appProfile.playbackNormalDuration = prefs.getInt("playback_normal_duration" + slotSuffix + "_" + appIndexKey, 20);
        appProfile.playbackLongpressDuration = prefs.getInt("playback_longpress_duration" + slotSuffix + "_" + appIndexKey, 60);
        appProfile.panelPos.x = prefs.getInt("panel_pos_x_" + appIndexKey, 0);
        appProfile.panelPos.y = prefs.getInt("panel_pos_y_" + appIndexKey, 0);
        appProfile.panelPosLandscape.x = prefs.getInt("panel_pos_l_x_" + appIndexKey, 0);
        appProfile.panelPosLandscape.y = prefs.getInt("panel_pos_l_y_" + appIndexKey, 0);
        appProfile.activated = prefs.getBoolean("activated_" + appIndexKey, false);
        appProfile.activatedLandscape = prefs.getBoolean("activated_l_" + appIndexKey, false);
        appProfile.hidden = prefs.getBoolean("hidden_" + appIndexKey, false);
        appProfile.hiddenLandscape = prefs.getBoolean("hidden_l_" + appIndexKey, false);
        appProfile.inRight = prefs.getBoolean("in_right_" + appIndexKey, false);
        appProfile.inRightLandscape = prefs.getBoolean("in_right_l_" + appIndexKey, false);
        appProfile.oldX = prefs.getInt("old_x_" + appIndexKey, 0);
        appProfile.oldLandscapeX = prefs.getInt("old_lx_" + appIndexKey, 0);
        appProfile.offsetX = prefs.getInt("offset_x_" + appIndexKey, 0);
        appProfile.offsetY = prefs.getInt("offset_y_" + appIndexKey, 0);
        appProfile.offsetLandscapeX = prefs.getInt("offset_x_l_" + appIndexKey, 0);
        appProfile.offsetLandscapeY = prefs.getInt("offset_y_l_" + appIndexKey, 0);
        appProfile.recordMode = prefs.getBoolean("record_mode_" + appIndexKey, false);
        appProfile.hasRecorded = prefs.getBoolean("has_recorded_" + appIndexKey, false);
        appProfile.clickPos.x = prefs.getInt("click_pos_x_" + appIndexKey, 0);
        appProfile.clickPos.y = prefs.getInt("click_pos_y_" + appIndexKey, 0);
        appProfile.clickPosLandscape.x = prefs.getInt("click_pos_l_x_" + appIndexKey, 0);
        appProfile.clickPosLandscape.y = prefs.getInt("click_pos_l_y_" + appIndexKey, 0);

        appProfile.click2Exists = prefs.getBoolean("click2_exists_" + appIndexKey, false);
        appProfile.click2ExistsLandscape = prefs.getBoolean("click2_exists_l_" + appIndexKey, false);
        appProfile.click2Pos.x = prefs.getInt("click2_pos_x_" + appIndexKey, 0);
        appProfile.click2Pos.y = prefs.getInt("click2_pos_y_" + appIndexKey, 0);
        appProfile.click2PosLandscape.x = prefs.getInt("click2_pos_l_x_" + appIndexKey, 0);
        appProfile.click2PosLandscape.y = prefs.getInt("click2_pos_l_y_" + appIndexKey, 0);

        appProfile.click3Exists = prefs.getBoolean("click3_exists_" + appIndexKey, false);
        appProfile.click3ExistsLandscape = prefs.getBoolean("click3_exists_l_" + appIndexKey, false);
        appProfile.click3Pos.x = prefs.getInt("click3_pos_x_" + appIndexKey, 0);
        appProfile.click3Pos.y = prefs.getInt("click3_pos_y_" + appIndexKey, 0);
        appProfile.click3PosLandscape.x = prefs.getInt("click3_pos_l_x_" + appIndexKey, 0);
        appProfile.click3PosLandscape.y = prefs.getInt("click3_pos_l_y_" + appIndexKey, 0);

        appProfile.click4Exists = prefs.getBoolean("click4_exists_" + appIndexKey, false);
        appProfile.click4ExistsLandscape = prefs.getBoolean("click4_exists_l_" + appIndexKey, false);
        appProfile.click4Pos.x = prefs.getInt("click4_pos_x_" + appIndexKey, 0);
        appProfile.click4Pos.y = prefs.getInt("click4_pos_y_" + appIndexKey, 0);
        appProfile.click4PosLandscape.x = prefs.getInt("click4_pos_l_x_" + appIndexKey, 0);
        appProfile.click4PosLandscape.y = prefs.getInt("click4_pos_l_y_" + appIndexKey, 0);

        appProfile.click5Exists = prefs.getBoolean("click5_exists_" + appIndexKey, false);
        appProfile.click5ExistsLandscape = prefs.getBoolean("click5_exists_l_" + appIndexKey, false);
        appProfile.click5Pos.x = prefs.getInt("click5_pos_x_" + appIndexKey, 0);
        appProfile.click5Pos.y = prefs.getInt("click5_pos_y_" + appIndexKey, 0);
        appProfile.click5PosLandscape.x = prefs.getInt("click5_pos_l_x_" + appIndexKey, 0);
        appProfile.click5PosLandscape.y = prefs.getInt("click5_pos_l_y_" + appIndexKey, 0);

        appProfile.click6Exists = prefs.getBoolean("click6_exists_" + appIndexKey, false);
        appProfile.click6ExistsLandscape = prefs.getBoolean("click6_exists_l_" + appIndexKey, false);
        appProfile.click6Pos.x = prefs.getInt("click6_pos_x_" + appIndexKey, 0);
        appProfile.click6Pos.y = prefs.getInt("click6_pos_y_" + appIndexKey, 0);
        appProfile.click6PosLandscape.x = prefs.getInt("click6_pos_l_x_" + appIndexKey, 0);
        appProfile.click6PosLandscape.y = prefs.getInt("click6_pos_l_y_" + appIndexKey, 0);

        appProfile.click7Exists = prefs.getBoolean("click7_exists_" + appIndexKey, false);
        appProfile.click7ExistsLandscape = prefs.getBoolean("click7_exists_l_" + appIndexKey, false);
        appProfile.click7Pos.x = prefs.getInt("click7_pos_x_" + appIndexKey, 0);
        appProfile.click7Pos.y = prefs.getInt("click7_pos_y_" + appIndexKey, 0);
        appProfile.click7PosLandscape.x = prefs.getInt("click7_pos_l_x_" + appIndexKey, 0);
        appProfile.click7PosLandscape.y = prefs.getInt("click7_pos_l_y_" + appIndexKey, 0);

        appProfile.click8Exists = prefs.getBoolean("click8_exists_" + appIndexKey, false);
        appProfile.click8ExistsLandscape = prefs.getBoolean("click8_exists_l_" + appIndexKey, false);
        appProfile.click8Pos.x = prefs.getInt("click8_pos_x_" + appIndexKey, 0);
        appProfile.click8Pos.y = prefs.getInt("click8_pos_y_" + appIndexKey, 0);
        appProfile.click8PosLandscape.x = prefs.getInt("click8_pos_l_x_" + appIndexKey, 0);
        appProfile.click8PosLandscape.y = prefs.getInt("click8_pos_l_y_" + appIndexKey, 0);

        appProfile.click9Exists = prefs.getBoolean("click9_exists_" + appIndexKey, false);
        appProfile.click9ExistsLandscape = prefs.getBoolean("click9_exists_l_" + appIndexKey, false);
        appProfile.click9Pos.x = prefs.getInt("click9_pos_x_" + appIndexKey, 0);
        appProfile.click9Pos.y = prefs.getInt("click9_pos_y_" + appIndexKey, 0);
        appProfile.click9PosLandscape.x = prefs.getInt("click9_pos_l_x_" + appIndexKey, 0);
        appProfile.click9PosLandscape.y = prefs.getInt("click9_pos_l_y_" + appIndexKey, 0);

        appProfile.horizontal = prefs.getBoolean("horiz_" + appIndexKey, false);
        return appProfile;
    }

    /**
     * Replaces recordedActions with the stored recording of one app and slot and sets
     * recordedCount. Action keys embed slot and index, for example "rec_type-3:0_2" for action 0
     * of slot 3, app 2; slot 0 still writes "0" here.
     */
    private void loadRecordedActions(int appIndex, int slot) {
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appIndex);
        appIndexKey = keyBuilder.toString();
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(slot);
        slotKey = keyBuilder.toString();
        slotSuffix = slot == 0 ? "" : "-" + slotKey;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        recordedCount = prefs.getInt("clicks_recorded" + slotSuffix + "_" + appIndexKey, 0);
        recordedActions.clear();
        for (int actionIndex = 0; actionIndex < recordedCount; actionIndex++) {
            RecordedAction recordedAction = new RecordedAction();
            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(actionIndex);
            indexKey = keyBuilder.toString();
            int actionType = prefs.getInt("rec_type-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            // The stored integers are GestureType ordinals: 0 is a click, 1 a swipe and 2 the back
            // key. Any other value keeps the constructor's CLICK.
            if (actionType != 0) {
                if (actionType != 1) {
                    if (actionType == 2) {
                        recordedAction.type = GestureType.BACK_KEY;
                    }
                } else {
                    recordedAction.type = GestureType.SWIPE;
                }
            } else {
                recordedAction.type = GestureType.CLICK;
            }
            recordedAction.interval = prefs.getInt("rec_interval-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            recordedAction.point.x = prefs.getInt("rec_point_x-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            recordedAction.point.y = prefs.getInt("rec_point_y-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            recordedAction.endPoint.x = prefs.getInt("rec_point_x2-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            recordedAction.endPoint.y = prefs.getInt("rec_point_y2-" + slotKey + ":" + indexKey + "_" + appIndexKey, 0);
            // An absent duration falls back to 20 ms, the same as clickGestureDuration.
            recordedAction.duration = prefs.getInt("rec_duration-" + slotKey + ":" + indexKey + "_" + appIndexKey, 20);
            // Clicks and swipes get their GestureDescription built now, so playback only
            // dispatches. Back-key actions keep a null gesture and are played through
            // performGlobalAction.
            if (recordedAction.type == GestureType.CLICK || recordedAction.type == GestureType.SWIPE) {
                gestureBuilder = new GestureDescription.Builder();
                gesturePath = new Path();
                gesturePath.moveTo(recordedAction.point.x, recordedAction.point.y);
                if (recordedAction.type == GestureType.SWIPE) {
                    gesturePath.lineTo(recordedAction.endPoint.x, recordedAction.endPoint.y);
                }
                gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, recordedAction.duration));
                recordedAction.gesture = gestureBuilder.build();
            }
            recordedActions.add(recordedAction);
        }
    }

    private void removeRecCountBadge() {
        // The badge leaves its container before the container's window is removed. Nulling the
        // badge lets showRecCountBadge create a new one.
        if (recCountBadge != null) {
            recCountContainer.removeView(recCountBadge);
            windowManager.removeView(recCountContainer);
            recCountBadge = null;
        }
    }

    private void removeArrowBadge() {
        if (arrowBadge != null) {
            arrowContainer.removeView(arrowBadge);
            windowManager.removeView(arrowContainer);
            arrowBadge = null;
        }
    }

    private void removeGripOverlay() {
        if (gripOverlay != null) {
            gripContainer.removeView(gripOverlay);
            windowManager.removeView(gripContainer);
            gripOverlay = null;
        }
    }

    private void removeCaptureLayer() {
        // The capture layer has no separate child view, so only its window is removed.
        if (captureContainer != null) {
            windowManager.removeView(captureContainer);
            captureContainer = null;
        }
    }

    private void removeMainOverlay() {
        if (mainOverlay != null) {
            mainContainer.removeView(mainOverlay);
            windowManager.removeView(mainContainer);
            mainOverlay = null;
        }
    }

    /**
     * Writes currentProfile under the keys of appIndex, whatever profile the index names, so
     * callers pass currentAppIndex after captureProfileState. apply saves in the background. The
     * key names must match loadAppProfile exactly.
     */
    private void saveAppProfile(int appIndex) {
        AppProfile appProfile = currentProfile;
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appIndex);
        appIndexKey = keyBuilder.toString();
        int slot = appProfile.curSlot;
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(slot);
        indexKey = keyBuilder.toString();
        slotSuffix = slot == 0 ? "" : "-" + indexKey;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pname_" + appIndexKey, appProfile.packageName);
        editor.putInt("interval_" + appIndexKey, appProfile.interval);
        editor.putInt("len_" + appIndexKey, appProfile.length);
        editor.putInt("duration_" + appIndexKey, appProfile.duration);
        editor.putInt("random_rate_" + appIndexKey, appProfile.randomRate);
        editor.putInt("playback_len" + slotSuffix + "_" + appIndexKey, appProfile.playbackLen);
        editor.putInt("playback_rate" + slotSuffix + "_" + appIndexKey, appProfile.playbackRate);
        editor.putInt("playback_duration" + slotSuffix + "_" + appIndexKey, appProfile.playbackDuration);
        editor.putInt("playback_normal_duration" + slotSuffix + "_" + appIndexKey, appProfile.playbackNormalDuration);
        editor.putInt("playback_longpress_duration" + slotSuffix + "_" + appIndexKey, appProfile.playbackLongpressDuration);
        editor.putInt("panel_pos_x_" + appIndexKey, appProfile.panelPos.x);
        editor.putInt("panel_pos_y_" + appIndexKey, appProfile.panelPos.y);
        editor.putInt("panel_pos_l_x_" + appIndexKey, appProfile.panelPosLandscape.x);
        editor.putInt("panel_pos_l_y_" + appIndexKey, appProfile.panelPosLandscape.y);
        editor.putBoolean("activated_" + appIndexKey, appProfile.activated);
        editor.putBoolean("activated_l_" + appIndexKey, appProfile.activatedLandscape);
        editor.putBoolean("hidden_" + appIndexKey, appProfile.hidden);
        editor.putBoolean("hidden_l_" + appIndexKey, appProfile.hiddenLandscape);
        editor.putBoolean("in_right_" + appIndexKey, appProfile.inRight);
        editor.putBoolean("in_right_l_" + appIndexKey, appProfile.inRightLandscape);
        editor.putInt("old_x_" + appIndexKey, appProfile.oldX);
        editor.putInt("old_lx_" + appIndexKey, appProfile.oldLandscapeX);
        editor.putInt("offset_x_" + appIndexKey, appProfile.offsetX);
        editor.putInt("offset_y_" + appIndexKey, appProfile.offsetY);
        editor.putInt("offset_x_l_" + appIndexKey, appProfile.offsetLandscapeX);
        editor.putInt("offset_y_l_" + appIndexKey, appProfile.offsetLandscapeY);
        editor.putBoolean("record_mode_" + appIndexKey, appProfile.recordMode);
        editor.putBoolean("has_recorded_" + appIndexKey, appProfile.hasRecorded);
        editor.putInt("cur_slot_" + appIndexKey, appProfile.curSlot);
        editor.putInt("click_pos_x_" + appIndexKey, appProfile.clickPos.x);
        editor.putInt("click_pos_y_" + appIndexKey, appProfile.clickPos.y);
        editor.putInt("click_pos_l_x_" + appIndexKey, appProfile.clickPosLandscape.x);
        editor.putInt("click_pos_l_y_" + appIndexKey, appProfile.clickPosLandscape.y);

        editor.putBoolean("click2_exists_" + appIndexKey, appProfile.click2Exists);
        editor.putBoolean("click2_exists_l_" + appIndexKey, appProfile.click2ExistsLandscape);
        editor.putInt("click2_pos_x_" + appIndexKey, appProfile.click2Pos.x);
        editor.putInt("click2_pos_y_" + appIndexKey, appProfile.click2Pos.y);
        editor.putInt("click2_pos_l_x_" + appIndexKey, appProfile.click2PosLandscape.x);
        editor.putInt("click2_pos_l_y_" + appIndexKey, appProfile.click2PosLandscape.y);

        editor.putBoolean("click3_exists_" + appIndexKey, appProfile.click3Exists);
        editor.putBoolean("click3_exists_l_" + appIndexKey, appProfile.click3ExistsLandscape);
        editor.putInt("click3_pos_x_" + appIndexKey, appProfile.click3Pos.x);
        editor.putInt("click3_pos_y_" + appIndexKey, appProfile.click3Pos.y);
        editor.putInt("click3_pos_l_x_" + appIndexKey, appProfile.click3PosLandscape.x);
        editor.putInt("click3_pos_l_y_" + appIndexKey, appProfile.click3PosLandscape.y);

        editor.putBoolean("click4_exists_" + appIndexKey, appProfile.click4Exists);
        editor.putBoolean("click4_exists_l_" + appIndexKey, appProfile.click4ExistsLandscape);
        editor.putInt("click4_pos_x_" + appIndexKey, appProfile.click4Pos.x);
        editor.putInt("click4_pos_y_" + appIndexKey, appProfile.click4Pos.y);
        editor.putInt("click4_pos_l_x_" + appIndexKey, appProfile.click4PosLandscape.x);
        editor.putInt("click4_pos_l_y_" + appIndexKey, appProfile.click4PosLandscape.y);

        editor.putBoolean("click5_exists_" + appIndexKey, appProfile.click5Exists);
        editor.putBoolean("click5_exists_l_" + appIndexKey, appProfile.click5ExistsLandscape);
        editor.putInt("click5_pos_x_" + appIndexKey, appProfile.click5Pos.x);
        editor.putInt("click5_pos_y_" + appIndexKey, appProfile.click5Pos.y);
        editor.putInt("click5_pos_l_x_" + appIndexKey, appProfile.click5PosLandscape.x);
        editor.putInt("click5_pos_l_y_" + appIndexKey, appProfile.click5PosLandscape.y);

        editor.putBoolean("click6_exists_" + appIndexKey, appProfile.click6Exists);
        editor.putBoolean("click6_exists_l_" + appIndexKey, appProfile.click6ExistsLandscape);
        editor.putInt("click6_pos_x_" + appIndexKey, appProfile.click6Pos.x);
        editor.putInt("click6_pos_y_" + appIndexKey, appProfile.click6Pos.y);
        editor.putInt("click6_pos_l_x_" + appIndexKey, appProfile.click6PosLandscape.x);
        editor.putInt("click6_pos_l_y_" + appIndexKey, appProfile.click6PosLandscape.y);

        editor.putBoolean("click7_exists_" + appIndexKey, appProfile.click7Exists);
        editor.putBoolean("click7_exists_l_" + appIndexKey, appProfile.click7ExistsLandscape);
        editor.putInt("click7_pos_x_" + appIndexKey, appProfile.click7Pos.x);
        editor.putInt("click7_pos_y_" + appIndexKey, appProfile.click7Pos.y);
        editor.putInt("click7_pos_l_x_" + appIndexKey, appProfile.click7PosLandscape.x);
        editor.putInt("click7_pos_l_y_" + appIndexKey, appProfile.click7PosLandscape.y);

        editor.putBoolean("click8_exists_" + appIndexKey, appProfile.click8Exists);
        editor.putBoolean("click8_exists_l_" + appIndexKey, appProfile.click8ExistsLandscape);
        editor.putInt("click8_pos_x_" + appIndexKey, appProfile.click8Pos.x);
        editor.putInt("click8_pos_y_" + appIndexKey, appProfile.click8Pos.y);
        editor.putInt("click8_pos_l_x_" + appIndexKey, appProfile.click8PosLandscape.x);
        editor.putInt("click8_pos_l_y_" + appIndexKey, appProfile.click8PosLandscape.y);

        editor.putBoolean("click9_exists_" + appIndexKey, appProfile.click9Exists);
        editor.putBoolean("click9_exists_l_" + appIndexKey, appProfile.click9ExistsLandscape);
        editor.putInt("click9_pos_x_" + appIndexKey, appProfile.click9Pos.x);
        editor.putInt("click9_pos_y_" + appIndexKey, appProfile.click9Pos.y);
        editor.putInt("click9_pos_l_x_" + appIndexKey, appProfile.click9PosLandscape.x);
        editor.putInt("click9_pos_l_y_" + appIndexKey, appProfile.click9PosLandscape.y);

        editor.putBoolean("horiz_" + appIndexKey, appProfile.horizontal);
        editor.apply();
    }

    /**
     * Writes the whole recordedActions list as one slot's recording and sets recordedCount to its
     * size. Keys for higher indices left over from a longer earlier recording stay in storage, but
     * loading reads only up to the new count.
     */
    private void saveRecordedActions(int appIndex, int slot) {
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appIndex);
        appIndexKey = keyBuilder.toString();
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(slot);
        slotKey = keyBuilder.toString();
        slotSuffix = slot == 0 ? "" : "-" + slotKey;
        recordedCount = recordedActions.size();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_recorded_" + appIndexKey, true);
        editor.putInt("clicks_recorded" + slotSuffix + "_" + appIndexKey, recordedCount);
        for (int actionIndex = 0; actionIndex < recordedCount; actionIndex++) {
            RecordedAction recordedAction = recordedActions.get(actionIndex);
            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(actionIndex);
            indexKey = keyBuilder.toString();
            // The type is stored as its ordinal, so reordering GestureType would change what older
            // stored data means.
            editor.putInt("rec_type-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.type.ordinal());
            // Intervals are stored as int, so values beyond the int range would wrap.
            editor.putInt("rec_interval-" + slotKey + ":" + indexKey + "_" + appIndexKey, (int) recordedAction.interval);
            editor.putInt("rec_point_x-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.point.x);
            editor.putInt("rec_point_y-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.point.y);
            editor.putInt("rec_point_x2-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.endPoint.x);
            editor.putInt("rec_point_y2-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.endPoint.y);
            editor.putInt("rec_duration-" + slotKey + ":" + indexKey + "_" + appIndexKey, recordedAction.duration);
        }
        editor.apply();
    }

    /**
     * Called by stopPlayback, so the release of the same touch that stopped playback, or a quick
     * follow-up tap, does not start it again.
     */
    private void lockTouchBriefly() {
        touchLocked = true;
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                AccService.this.touchLocked = false;
            }
        };
        handler.postDelayed(pendingRunnable, 200L);
    }

    /**
     * Adds the panel for the current state and, only when idle outside recording mode, the marker
     * as well. showMainOverlay does nothing if a panel already exists, so callers that need a
     * different image either remove first or use updateOverlayImage.
     */
    private void showOverlays() {
        boolean isHidden;
        boolean atRight;
        if (!landscape) {
            isHidden = hidden;
            atRight = inRight;
        } else {
            isHidden = hiddenLandscape;
            atRight = inRightLandscape;
        }
        Bitmap bitmap;
        if (!isHidden) {
            if (!recordingMode) {
                if (!isPlaying) {
                    showMainOverlay(!miniMode ? !unflippedChevron ? idleStripFlipped : idleStrip : idleSingle);
                    showGripOverlay();
                    return;
                }
                bitmap = !miniMode ? !unflippedChevron ? pausedStripFlipped : pausedStrip : pausedSingle;
            } else {
                // In recording mode the bitmap depends on the run state: the active strip while
                // playing or recording, otherwise the recorded or empty strip.
                bitmap = !isPlaying && !isRecording ? hasRecorded ? recordedStrip : recordStrip : recordActiveStrip;
            }
        } else {
            // A hidden panel shows the tab for its side, three or six rows tall by mode.
            bitmap = atRight ? !recordingMode ? hiddenRightTab : hiddenRecordRightTab : !recordingMode ? hiddenLeftTab : hiddenRecordLeftTab;
        }
        showMainOverlay(bitmap);
        removeGripOverlay();
    }

    private void startRecording() {
        recordedActions.clear();
        // This start time becomes the base for the first captured gesture's interval.
        recordStartTime = System.currentTimeMillis();
        if (captureContainer == null) {
            // The panel and marker are removed and re-added after the new layer, so they are added
            // later than the layer instead of before it.
            removeAllOverlays();
            showCaptureLayer();
            showOverlays();
        } else {
            captureContainer.setVisibility(View.VISIBLE);
        }
        // Full height lets the layer catch the next touch. It shrinks to zero on every touch-down.
        captureParams.height = MATCH_PARENT;
        windowManager.updateViewLayout(captureContainer, captureParams);
        // The badges are created hidden and become visible when the first gesture is captured.
        if (showRecClick) {
            showArrowBadge();
            arrowContainer.setVisibility(View.GONE);
            showRecCountBadge();
            recCountContainer.setVisibility(View.GONE);
        }
        // gestureReady must be true or the first release would be ignored.
        stopRequested = false;
        gestureReady = true;
        isRecording = true;
    }

    /**
     * Ends capture. When anything was recorded, it overwrites the first action's interval with the
     * time from the last gesture to now and saves the slot. For example, taps at 1000 and 1500 ms
     * and a stop at 2300 give intervals 800 and 500. Playback waits that first interval again when
     * a pass wraps to the start.
     */
    private void stopRecording(boolean refresh) {
        isRecording = false;
        if (showRecClick) {
            removeRecCountBadge();
            removeArrowBadge();
        }
        if (recordedActions.size() > 0) {
            hasRecorded = true;
            captureProfileState();
            long elapsed = System.currentTimeMillis() - recordStartTime;
            recordedActions.get(0).interval = elapsed;
            saveRecordedActions(currentAppIndex, currentSlot);
        }
        if (refresh) {
            refreshOverlays();
        }
        // The layer is hidden, not removed, so captureContainer must not be null here. onDestroy
        // calls this before removeCaptureLayer for that reason.
        captureContainer.setVisibility(View.GONE);
    }

    private void refreshOverlays() {
        // With no marker, and either outside recording mode or with no panel yet, the overlays are
        // rebuilt. Otherwise the existing panel only gets a new image and position.
        if (canShowOverlays()) {
            if (gripOverlay == null && (!recordingMode || mainOverlay == null)) {
                if (mainOverlay != null) {
                    removeAllOverlays();
                }
                showOverlays();
            } else {
                updateOverlayImage();
            }
        }
    }

    /**
     * Matches the image choice of showOverlays but changes the existing panel in place and only
     * toggles the marker's visibility, so the marker window stays added. It also moves the panel
     * to the current panel fields.
     */
    private void updateOverlayImage() {
        if (mainOverlay != null) {
            boolean isHidden;
            boolean atRight;
            WindowManager.LayoutParams params;
            int y;
            if (!landscape) {
                isHidden = hidden;
                atRight = inRight;
                params = mainParams;
                params.x = panelX;
                y = panelY;
            } else {
                isHidden = hiddenLandscape;
                atRight = inRightLandscape;
                params = mainParams;
                params.x = panelLandscapeX;
                y = panelLandscapeY;
            }
            params.y = y;
            if (!isHidden) {
                if (!recordingMode) {
                    if (!isPlaying) {
                        Bitmap bitmap;
                        if (!miniMode) {
                            if (!unflippedChevron) {
                                bitmap = idleStripFlipped;
                            } else {
                                bitmap = idleStrip;
                            }
                        } else {
                            bitmap = idleSingle;
                        }
                        mainOverlay.setImageBitmap(bitmap);
                        gripContainer.setVisibility(View.VISIBLE);
                    } else {
                        Bitmap bitmap;
                        if (!miniMode) {
                            if (!unflippedChevron) {
                                bitmap = pausedStripFlipped;
                            } else {
                                bitmap = pausedStrip;
                            }
                        } else {
                            bitmap = pausedSingle;
                        }
                        mainOverlay.setImageBitmap(bitmap);
                        // During playback the marker is hidden, not removed, so taps are not
                        // dispatched onto it.
                        gripContainer.setVisibility(View.GONE);
                    }
                } else {
                    Bitmap bitmap;
                    if (!isPlaying && !isRecording) {
                        if (hasRecorded) {
                            bitmap = recordedStrip;
                        } else {
                            bitmap = recordStrip;
                        }
                    } else {
                        bitmap = recordActiveStrip;
                    }
                    mainOverlay.setImageBitmap(bitmap);
                    if (gripOverlay != null) {
                        gripContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                Bitmap bitmap;
                if (atRight) {
                    if (!recordingMode) {
                        bitmap = hiddenRightTab;
                    } else {
                        bitmap = hiddenRecordRightTab;
                    }
                } else if (!recordingMode) {
                    bitmap = hiddenLeftTab;
                } else {
                    bitmap = hiddenRecordLeftTab;
                }
                mainOverlay.setImageBitmap(bitmap);
                if (gripOverlay != null) {
                    gripContainer.setVisibility(View.GONE);
                }
            }
            // mainParams now holds the panel's position and is applied to the panel window.
            windowManager.updateViewLayout(mainContainer, mainParams);
        }
    }

    /**
     * Copies the live fields into currentProfile. Run it before saveAppProfile, or that method
     * writes stale values.
     */
    private void captureProfileState() {
        currentProfile.playbackRate = playbackRate;
        currentProfile.playbackLen = playbackLen;
        currentProfile.playbackDuration = playbackDuration;
        currentProfile.panelPos.x = panelX;
        currentProfile.panelPos.y = panelY;
        currentProfile.panelPosLandscape.x = panelLandscapeX;
        currentProfile.panelPosLandscape.y = panelLandscapeY;
        currentProfile.activated = activated;
        currentProfile.activatedLandscape = activatedLandscape;
        currentProfile.hidden = hidden;
        currentProfile.hiddenLandscape = hiddenLandscape;
        currentProfile.inRight = inRight;
        currentProfile.inRightLandscape = inRightLandscape;
        currentProfile.oldX = savedPanelX;
        currentProfile.oldLandscapeX = savedPanelLandscapeX;
        currentProfile.recordMode = recordingMode;
        currentProfile.offsetX = offsetX;
        currentProfile.offsetY = offsetY;
        currentProfile.offsetLandscapeX = offsetLandscapeX;
        currentProfile.offsetLandscapeY = offsetLandscapeY;
        currentProfile.hasRecorded = hasRecorded;
        currentProfile.curSlot = currentSlot;
        currentProfile.clickPos.x = clickPosX;
        currentProfile.clickPos.y = clickPosY;
        currentProfile.clickPosLandscape.x = clickPosLandscapeX;
        currentProfile.clickPosLandscape.y = clickPosLandscapeY;
        currentProfile.click2Exists = click2Exists;
        currentProfile.click2ExistsLandscape = click2ExistsLandscape;
        currentProfile.click2Pos.x = click2PosX;
        currentProfile.click2Pos.y = click2PosY;
        currentProfile.click2PosLandscape.x = click2PosLandscapeX;
        currentProfile.click2PosLandscape.y = click2PosLandscapeY;
        currentProfile.click3Exists = click3Exists;
        currentProfile.click3ExistsLandscape = click3ExistsLandscape;
        currentProfile.click3Pos.x = click3PosX;
        currentProfile.click3Pos.y = click3PosY;
        currentProfile.click3PosLandscape.x = click3PosLandscapeX;
        currentProfile.click3PosLandscape.y = click3PosLandscapeY;

        currentProfile.click4Exists = click4Exists;
        currentProfile.click4ExistsLandscape = click4ExistsLandscape;
        currentProfile.click4Pos.x = click4PosX;
        currentProfile.click4Pos.y = click4PosY;
        currentProfile.click4PosLandscape.x = click4PosLandscapeX;
        currentProfile.click4PosLandscape.y = click4PosLandscapeY;

        currentProfile.click5Exists = click5Exists;
        currentProfile.click5ExistsLandscape = click5ExistsLandscape;
        currentProfile.click5Pos.x = click5PosX;
        currentProfile.click5Pos.y = click5PosY;
        currentProfile.click5PosLandscape.x = click5PosLandscapeX;
        currentProfile.click5PosLandscape.y = click5PosLandscapeY;

        currentProfile.click6Exists = click6Exists;
        currentProfile.click6ExistsLandscape = click6ExistsLandscape;
        currentProfile.click6Pos.x = click6PosX;
        currentProfile.click6Pos.y = click6PosY;
        currentProfile.click6PosLandscape.x = click6PosLandscapeX;
        currentProfile.click6PosLandscape.y = click6PosLandscapeY;

        currentProfile.click7Exists = click7Exists;
        currentProfile.click7ExistsLandscape = click7ExistsLandscape;
        currentProfile.click7Pos.x = click7PosX;
        currentProfile.click7Pos.y = click7PosY;
        currentProfile.click7PosLandscape.x = click7PosLandscapeX;
        currentProfile.click7PosLandscape.y = click7PosLandscapeY;

        currentProfile.click8Exists = click8Exists;
        currentProfile.click8ExistsLandscape = click8ExistsLandscape;
        currentProfile.click8Pos.x = click8PosX;
        currentProfile.click8Pos.y = click8PosY;
        currentProfile.click8PosLandscape.x = click8PosLandscapeX;
        currentProfile.click8PosLandscape.y = click8PosLandscapeY;

        currentProfile.click9Exists = click9Exists;
        currentProfile.click9ExistsLandscape = click9ExistsLandscape;
        currentProfile.click9Pos.x = click9PosX;
        currentProfile.click9Pos.y = click9PosY;
        currentProfile.click9PosLandscape.x = click9PosLandscapeX;
        currentProfile.click9PosLandscape.y = click9PosLandscapeY;

        currentProfile.horizontal = horizontal;
    }

    private void showRecCountBadge() {
        // The badge window is not touchable, so touches fall through to the capture layer. Its
        // position is set on each captured gesture.
        if (recCountBadge == null && canShowOverlays()) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            recCountBadge = new TextView(this);
            recCountBadge.setTextColor(Color.parseColor("#ffffffff"));
            // Text is half an icon high in raw pixels. The count is filled in per gesture,
            // starting from the placeholder "1".
            recCountBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize / 2);
            recCountBadge.setText("1");
            recCountBadge.setGravity(Gravity.CENTER);
            recCountBadge.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor("#" + cursorAlphaHex + cursorColorHex));
            shape.setSize(iconSize, iconSize);
            recCountBadge.setBackground(shape);
            recCountParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_ACCESSIBILITY_OVERLAY,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            recCountParams.x = 0;
            recCountParams.y = 0;
            recCountParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Sets the hidden "privateFlags" bit 0x40 through reflection where available.
            try {
                int flags = (Integer) recCountParams.getClass().getField("privateFlags").get(recCountParams);
                recCountParams.getClass().getField("privateFlags").set(recCountParams, flags | 0x40);
            } catch (Exception e) {
            }
            recCountContainer = new LinearLayout(this);
            recCountContainer.addView(recCountBadge);
            windowManager.addView(recCountContainer, recCountParams);
        }
    }

    /**
     * Same layout as the count badge. The glyph points right and is rotated per swipe to show its
     * direction.
     */
    private void showArrowBadge() {
        if (arrowBadge == null && canShowOverlays()) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            arrowBadge = new TextView(this);
            arrowBadge.setTextColor(Color.parseColor("#ffffffff"));
            arrowBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize / 2);
            arrowBadge.setText("\u2794");
            arrowBadge.setGravity(Gravity.CENTER);
            arrowBadge.setTypeface(Typeface.DEFAULT_BOLD);
            // The negative top padding raises the glyph by a tenth of an icon within its circle.
            arrowBadge.setPadding(0, -iconSize / 10, 0, 0);
            GradientDrawable circleShape = new GradientDrawable();
            circleShape.setShape(GradientDrawable.OVAL);
            circleShape.setColor(Color.parseColor("#" + cursorAlphaHex + cursorColorHex));
            circleShape.setSize(iconSize, iconSize);
            arrowBadge.setBackground(circleShape);
            arrowParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_ACCESSIBILITY_OVERLAY,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            arrowParams.x = 0;
            arrowParams.y = 0;
            arrowParams.gravity = Gravity.TOP | Gravity.LEFT;
            try {
                int flags = (Integer) arrowParams.getClass().getField("privateFlags").get(arrowParams);
                arrowParams.getClass().getField("privateFlags").set(arrowParams, flags | 0x40);
            } catch (Exception e) {
            }
            arrowContainer = new LinearLayout(this);
            arrowContainer.addView(arrowBadge);
            windowManager.addView(arrowContainer, arrowParams);
        }
    }

    /**
     * Creates the marker once and installs its drag handling. It replaces mainParams with a new
     * object positioned at the marker.
     */
    private void showGripOverlay() {
        if (gripOverlay == null && canShowOverlays()) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            gripOverlay = new OverlayView(this);
            gripOverlay.setImageBitmap(gripIcon);
            // Before Android O the window uses TYPE_PHONE; from O on it uses the accessibility
            // overlay type.
            mainParams = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_PHONE,
                            FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
                    : new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_ACCESSIBILITY_OVERLAY,
                            FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            WindowManager.LayoutParams params;
            int y;
            if (!landscape) {
                params = mainParams;
                params.x = clickPosX;
                y = clickPosY;
            } else {
                params = mainParams;
                params.x = clickPosLandscapeX;
                y = clickPosLandscapeY;
            }
            params.y = y;
            mainParams.gravity = Gravity.TOP | Gravity.LEFT;
            try {
                int flags = (Integer) mainParams.getClass().getField("privateFlags").get(mainParams);
                mainParams.getClass().getField("privateFlags").set(mainParams, flags | 0x40);
            } catch (Exception e) {
            }
            gripOverlay.setOnTouchListener(new View.OnTouchListener() {
                private int curX;
                private int curY;
                private int downX;
                private int downY;
                private int grabX;
                private int grabY;
                boolean moved;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Log.d("MotionScroll", "CLICK TOUCHED");
                            // Any touch on the marker means the next start begins from the first
                            // tap.
                            AccService.this.resumeFlag = false;
                            moved = false;
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();
                            Log.d("MotionScroll", "lastX = " + downX + " / lastY = " + downY);
                            curX = downX;
                            curY = downY;
                            if (!AccService.this.landscape) {
                                // The grab offset keeps the finger's position inside the marker
                                // constant while dragging.
                                grabX = curX - AccService.this.clickPosX;
                                grabY = curY - AccService.this.clickPosY;
                            } else {
                                grabX = curX - AccService.this.clickPosLandscapeX;
                                grabY = curY - AccService.this.clickPosLandscapeY;
                            }
                            Log.d("MotionScroll", "gripW = " + grabX + " / gripH = " + grabY);
                            // Unlike the panel, the marker starts dragging on touch-down without
                            // waiting for the touch slop.
                            AccService.this.isDragging = true;
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            curX = (int) event.getRawX();
                            curY = (int) event.getRawY();
                            // moved is reset on touch-down and not set anywhere else, so every
                            // release after a touch-down commits the drop.
                            if (AccService.this.isDragging && !moved) {
                                int newX = curX - grabX;
                                int newY = curY - grabY;
                                Point point;
                                int pointY;
                                if (!AccService.this.landscape) {
                                    // Left and top are clamped at zero. With clampToScreen, right
                                    // and bottom are too; for example, width 1080 and iconSide 120
                                    // turn a drop at x 1000 into 960.
                                    if (newX < 0) {
                                        AccService.this.clickPosX = 0;
                                    } else if (AccService.this.clampToScreen && newX > AccService.this.screenWidth - AccService.this.iconSide) {
                                        AccService.this.clickPosX = AccService.this.screenWidth - AccService.this.iconSide;
                                    } else {
                                        AccService.this.clickPosX = newX;
                                    }
                                    if (newY < 0) {
                                        AccService.this.clickPosY = 0;
                                    } else {
                                        if (AccService.this.clampToScreen && newY > AccService.this.screenHeight - AccService.this.iconSide) {
                                            newY = AccService.this.screenHeight - AccService.this.iconSide;
                                        }
                                        AccService.this.clickPosY = newY;
                                    }
                                    AccService.this.mainParams.x = AccService.this.clickPosX;
                                    AccService.this.mainParams.y = AccService.this.clickPosY;
                                    AccService.this.windowManager.updateViewLayout(AccService.this.gripContainer, AccService.this.mainParams);
                                    AccService.this.currentProfile.clickPos.x = AccService.this.clickPosX;
                                    point = AccService.this.currentProfile.clickPos;
                                    pointY = AccService.this.clickPosY;
                                } else {
                                    if (newX < 0) {
                                        AccService.this.clickPosLandscapeX = 0;
                                    } else if (AccService.this.clampToScreen && newX > AccService.this.screenHeight - AccService.this.iconSide) {
                                        AccService.this.clickPosLandscapeX = AccService.this.screenHeight - AccService.this.iconSide;
                                    } else {
                                        AccService.this.clickPosLandscapeX = newX;
                                    }
                                    if (newY < 0) {
                                        AccService.this.clickPosLandscapeY = 0;
                                    } else {
                                        if (AccService.this.clampToScreen && newY > AccService.this.screenWidth - AccService.this.iconSide) {
                                            newY = AccService.this.screenWidth - AccService.this.iconSide;
                                        }
                                        AccService.this.clickPosLandscapeY = newY;
                                    }
                                    AccService.this.mainParams.x = AccService.this.clickPosLandscapeX;
                                    AccService.this.mainParams.y = AccService.this.clickPosLandscapeY;
                                    AccService.this.windowManager.updateViewLayout(AccService.this.gripContainer, AccService.this.mainParams);
                                    AccService.this.currentProfile.clickPosLandscape.x = AccService.this.clickPosLandscapeX;
                                    point = AccService.this.currentProfile.clickPosLandscape;
                                    pointY = AccService.this.clickPosLandscapeY;
                                }
                                point.y = pointY;
                                // The profile point is updated directly rather than through
                                // captureProfileState, then saved.
                                AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                                AccService.this.isDragging = false;
                                // The tap sequence has to be rebuilt for the new position.
                                AccService.this.sequenceBuilt = false;
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            curX = (int) event.getRawX();
                            curY = (int) event.getRawY();
                            if (AccService.this.isDragging) {
                                // While moving, the marker follows the finger unclamped; clamping
                                // happens only on release.
                                AccService.this.mainParams.x = curX - grabX;
                                AccService.this.mainParams.y = curY - grabY;
                                AccService.this.windowManager.updateViewLayout(AccService.this.gripContainer, AccService.this.mainParams);
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                }
            });
            gripContainer = new LinearLayout(this);
            gripContainer.addView(gripOverlay);
            windowManager.addView(gripContainer, mainParams);
        }
    }

    // Full-screen layer that captures taps and swipes while recording.
    @SuppressLint("ClickableViewAccessibility")
    private void showCaptureLayer() {
        // Builds the recording layer once. Later calls only resize or show it.
        if (captureContainer == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            captureContainer = new LinearLayout(this);
            // The border is a hundredth of the screen width, for example 10 px at 1080. The fill
            // is faint, so the app stays visible beneath.
            int strokeWidth = screenWidth / 100;
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(0x28ffffff);
            shape.setStroke(strokeWidth, 0x80fc0000);
            captureContainer.setBackground(shape);
            // Without FLAG_NOT_TOUCHABLE the full-screen layer receives every touch while visible.
            captureParams = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, TYPE_PHONE, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
                    : new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, TYPE_ACCESSIBILITY_OVERLAY, FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
            captureParams.x = 0;
            captureParams.y = 0;
            captureParams.gravity = Gravity.TOP | Gravity.LEFT;
            captureContainer.setOnTouchListener(new View.OnTouchListener() {
                int downX;
                int downY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();
                            // Shrink the layer so the released gesture reaches the app below.
                            AccService.this.captureParams.height = 0;
                            AccService.this.windowManager.updateViewLayout(AccService.this.captureContainer, AccService.this.captureParams);
                            // This time lets the release work out how long the finger was down.
                            AccService.this.touchDownTime = System.currentTimeMillis();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // While the layer is up but recording has stopped, touches are
                            // swallowed and nothing is recorded.
                            if (!AccService.this.isRecording) {
                                return true;
                            }
                            // One gesture at a time: until tapCallback reports the previous
                            // replay, later releases are ignored and the layer stays shrunk.
                            if (AccService.this.gestureReady) {
                                AccService.this.gestureReady = false;
                                int upX = (int) event.getRawX();
                                int upY = (int) event.getRawY();
                                // The gap since the previous gesture, or since startRecording for
                                // the first one, becomes this action's interval.
                                long sinceLast = System.currentTimeMillis() - AccService.this.recordStartTime;
                                AccService.this.recordStartTime = System.currentTimeMillis();
                                int dx = upX - downX;
                                int dy = upY - downY;
                                // With a 108 px threshold, a release 50 px from the touch-down is
                                // a tap and one 200 px away is a swipe.
                                if ((int) Math.sqrt(dx * dx + dy * dy) < AccService.this.swipeThreshold) {
                                    if (AccService.this.showRecClick) {
                                        // The count badge is centred on the touch-down point, and
                                        // the arrow badge is hidden for taps.
                                        AccService.this.recCountParams.x = downX - AccService.this.iconSize / 2;
                                        AccService.this.recCountParams.y = downY - AccService.this.iconSize / 2;
                                        AccService.this.windowManager.updateViewLayout(AccService.this.recCountContainer, AccService.this.recCountParams);
                                        // The badge shows the number of the action about to be
                                        // added, starting at 1.
                                        int count = AccService.this.recordedActions.size() + 1;
                                        AccService.this.recCountBadge.setText("" + count);
                                        AccService.this.recCountContainer.setVisibility(View.VISIBLE);
                                        AccService.this.arrowContainer.setVisibility(View.GONE);
                                    }
                                    AccService.this.gestureBuilder = new GestureDescription.Builder();
                                    AccService.this.gesturePath = new Path();
                                    // A tap is replayed at the release point, not the touch-down
                                    // point.
                                    AccService.this.gesturePath.moveTo(upX, upY);
                                    AccService.this.gestureBuilder.addStroke(new GestureDescription.StrokeDescription(AccService.this.gesturePath,
                                            0L, AccService.this.clickGestureDuration));
                                    AccService.this.builtGesture = AccService.this.gestureBuilder.build();
                                    AccService.this.recordedActions.add(new RecordedAction(sinceLast, upX, upY,
                                            AccService.this.clickGestureDuration, AccService.this.builtGesture));
                                    // Replay waits until 50 ms after touch-down. For example, a 30
                                    // ms press delays dispatch by 20 ms, and a 70 ms press
                                    // dispatches at once.
                                    long heldFor = AccService.this.recordStartTime - AccService.this.touchDownTime;
                                    long minDelay = 50;
                                    if (heldFor >= minDelay) {
                                        AccService.this.dispatchGesture(AccService.this.builtGesture, AccService.this.tapCallback, null);
                                    } else {
                                        AccService.this.pendingRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                AccService.this.dispatchGesture(AccService.this.builtGesture, AccService.this.tapCallback, null);
                                            }
                                        };
                                        AccService.this.handler.postDelayed(AccService.this.pendingRunnable, minDelay - heldFor);
                                    }
                                } else {
                                    if (AccService.this.showRecClick) {
                                        AccService.this.arrowParams.x = downX - AccService.this.iconSize / 2;
                                        AccService.this.arrowParams.y = downY - AccService.this.iconSize / 2;
                                        AccService.this.windowManager.updateViewLayout(AccService.this.arrowContainer, AccService.this.arrowParams);
                                        // The angle points from the release point back to the
                                        // touch-down point, and 180 is added to reverse it. A
                                        // rightward swipe gives 180 + 180 = 360, so the rightward
                                        // glyph keeps its direction.
                                        int angle = (int) Math.toDegrees(Math.atan2(downY - upY, downX - upX));
                                        AccService.this.arrowContainer.setRotation(angle + 180);
                                        AccService.this.arrowContainer.setVisibility(View.VISIBLE);
                                        // For swipes the count badge sits at the release point and
                                        // the arrow at the start.
                                        AccService.this.recCountParams.x = upX - AccService.this.iconSize / 2;
                                        AccService.this.recCountParams.y = upY - AccService.this.iconSize / 2;
                                        AccService.this.windowManager.updateViewLayout(AccService.this.recCountContainer, AccService.this.recCountParams);
                                        int count = AccService.this.recordedActions.size() + 1;
                                        AccService.this.recCountBadge.setText("" + count);
                                        AccService.this.recCountContainer.setVisibility(View.VISIBLE);
                                    }
                                    AccService.this.gestureBuilder = new GestureDescription.Builder();
                                    AccService.this.gesturePath = new Path();
                                    AccService.this.gesturePath.moveTo(downX, downY);
                                    AccService.this.gesturePath.lineTo(upX, upY);
                                    AccService.this.gestureBuilder.addStroke(new GestureDescription.StrokeDescription(AccService.this.gesturePath,
                                            0L, (int) AccService.this.swipeDuration));
                                    AccService.this.builtGesture = AccService.this.gestureBuilder.build();
                                    // The swipe action keeps both ends and the fixed swipeDuration
                                    // as its stroke length.
                                    AccService.this.recordedActions.add(new RecordedAction(sinceLast, downX, downY, upX, upY,
                                            (int) AccService.this.swipeDuration, AccService.this.builtGesture));
                                    long minDelay = 50;
                                    // The stroke length stands in for the hold time. At 300 ms it
                                    // passes the 50 ms floor and dispatches at once.
                                    if (AccService.this.swipeDuration >= minDelay) {
                                        AccService.this.dispatchGesture(AccService.this.builtGesture, AccService.this.tapCallback, null);
                                    } else {
                                        AccService.this.pendingRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                AccService.this.dispatchGesture(AccService.this.builtGesture, AccService.this.tapCallback, null);
                                            }
                                        };
                                        AccService.this.handler.postDelayed(AccService.this.pendingRunnable, minDelay - AccService.this.swipeDuration);
                                    }
                                }
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
            // Creation leaves the layer visible. onServiceConnected hides it right after.
            windowManager.addView(captureContainer, captureParams);
        }
    }

    /**
     * Creates the panel window with the given image and installs the listener that turns panel
     * touches into drags, edge swipes and button presses. It replaces mainParams with a new object
     * positioned at the panel.
     */
    private void showMainOverlay(Bitmap bitmap) {
        if (mainOverlay == null && canShowOverlays()) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mainOverlay = new OverlayView(this);
            mainOverlay.setImageBitmap(bitmap);
            mainParams = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_PHONE,
                            FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
                    : new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_ACCESSIBILITY_OVERLAY,
                            FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            WindowManager.LayoutParams params;
            int y;
            if (!landscape) {
                params = mainParams;
                params.x = panelX;
                y = panelY;
            } else {
                params = mainParams;
                params.x = panelLandscapeX;
                y = panelLandscapeY;
            }
            params.y = y;
            mainParams.gravity = Gravity.TOP | Gravity.LEFT;
            try {
                int flags = (Integer) mainParams.getClass().getField("privateFlags").get(mainParams);
                mainParams.getClass().getField("privateFlags").set(mainParams, flags | 0x40);
            } catch (Exception e) {
            }
            mainOverlay.setOnTouchListener(new View.OnTouchListener() {
                private int curX;
                private int curY;
                private int downX;
                private int downY;
                private int grabX;
                private int grabY;
                private int touchYInView;
                boolean atEdge;
                boolean consumedByStop;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            AccService.this.resumeFlag = false;
                            consumedByStop = false;
                            // A touch on a hidden panel can only unhide it by a horizontal swipe;
                            // it never grabs or presses a button.
                            atEdge = !AccService.this.landscape && AccService.this.hidden
                                    || AccService.this.landscape && AccService.this.hiddenLandscape;
                            // The touch's y inside the panel picks the tapped row on release.
                            touchYInView = (int) event.getY();
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();
                            Log.d("MotionScroll", "lastX = " + downX + " / lastY = " + downY);
                            int localY = (int) event.getY();
                            if (!AccService.this.landscape) {
                                // Screen position minus position inside the view gives the
                                // window's real top. For example, panelY 300, raw y 420 and local
                                // y 100 make the window top 320 and offsetY 20.
                                AccService.this.offsetY = -(AccService.this.panelY - (downY - localY));
                            } else {
                                AccService.this.offsetLandscapeY = -(AccService.this.panelLandscapeY - (downY - localY));
                            }
                            int localX = (int) event.getX();
                            if (!AccService.this.landscape) {
                                AccService.this.offsetX = -(AccService.this.panelX - (downX - localX));
                            } else {
                                AccService.this.offsetLandscapeX = -(AccService.this.panelLandscapeX - (downX - localX));
                            }
                            if (!atEdge && !AccService.this.snapInProgress) {
                                curX = downX;
                                curY = downY;
                                // An idle panel records a grab offset. A running playback or
                                // recording is stopped instead, and the release is then ignored.
                                if (!AccService.this.isPlaying && !AccService.this.isRecording) {
                                    if (!AccService.this.landscape) {
                                        grabX = curX - AccService.this.panelX;
                                        grabY = curY - AccService.this.panelY;
                                    } else {
                                        grabX = curX - AccService.this.panelLandscapeX;
                                        grabY = curY - AccService.this.panelLandscapeY;
                                    }
                                } else {
                                    // Any touch stops a running playback or recording.
                                    if (!AccService.this.isRecording) {
                                        AccService.this.stopPlayback(true);
                                    } else {
                                        AccService.this.stopRecording(true);
                                    }
                                    consumedByStop = true;
                                }
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            curX = (int) event.getRawX();
                            curY = (int) event.getRawY();
                            // The drag decision uses distance from touch-down on each axis.
                            int absX = Math.abs(curX - downX);
                            int absY = Math.abs(curY - downY);
                            if (AccService.this.isDragging) {
                                AccService.this.mainParams.x = curX - grabX;
                                AccService.this.mainParams.y = curY - grabY;
                                AccService.this.windowManager.updateViewLayout(AccService.this.mainContainer, AccService.this.mainParams);
                            } else if (!atEdge && (absX > AccService.this.touchSlop || absY > AccService.this.touchSlop)) {
                                if (!AccService.this.landscape) {
                                    grabX = curX - AccService.this.panelX;
                                    grabY = curY - AccService.this.panelY;
                                } else {
                                    grabX = curX - AccService.this.panelLandscapeX;
                                    grabY = curY - AccService.this.panelLandscapeY;
                                }
                                AccService.this.isDragging = true;
                                Log.d("MotionScroll", "dragging = " + AccService.this.isDragging);
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            // A touch that stopped playback or recording, or one during the 200 ms
                            // lock, only ends its drag.
                            if (!consumedByStop && !AccService.this.touchLocked) {
                                curX = (int) event.getRawX();
                                curY = (int) event.getRawY();
                                touchYInView = (int) event.getY();
                                Log.d("MotionScroll", "dragging = " + AccService.this.isDragging);
                                if (AccService.this.isDragging) {
                                    Log.d("MotionScroll", "end dragging");
                                    int newX = curX - grabX;
                                    int newY = curY - grabY;
                                    Point point;
                                    int pointY;
                                    if (!AccService.this.landscape) {
                                        // x is kept between dragMargin and width minus iconSize
                                        // minus dragMargin, and y uses overlayHeight. For example,
                                        // width 1080 and icon 120 with margin 0 pull x 1000 back
                                        // to 960.
                                        if (newX < AccService.this.dragMargin) {
                                            AccService.this.panelX = AccService.this.dragMargin;
                                        } else if (newX <= AccService.this.screenWidth - AccService.this.iconSize - AccService.this.dragMargin) {
                                            AccService.this.panelX = newX;
                                        } else {
                                            AccService.this.panelX = AccService.this.screenWidth - AccService.this.iconSize - AccService.this.dragMargin;
                                        }
                                        if (newY < AccService.this.dragMargin) {
                                            newY = AccService.this.dragMargin;
                                        } else if (newY > AccService.this.screenHeight - AccService.this.overlayHeight - AccService.this.dragMargin) {
                                            newY = AccService.this.screenHeight - AccService.this.overlayHeight - AccService.this.dragMargin;
                                        }
                                        AccService.this.panelY = newY;
                                        AccService.this.mainParams.x = AccService.this.panelX;
                                        AccService.this.mainParams.y = AccService.this.panelY;
                                        AccService.this.windowManager.updateViewLayout(AccService.this.mainContainer, AccService.this.mainParams);
                                        AccService.this.currentProfile.panelPos.x = AccService.this.panelX;
                                        point = AccService.this.currentProfile.panelPos;
                                        pointY = AccService.this.panelY;
                                    } else {
                                        if (newX < AccService.this.dragMargin) {
                                            AccService.this.panelLandscapeX = AccService.this.dragMargin;
                                        } else if (newX <= AccService.this.screenHeight - AccService.this.iconSize - AccService.this.dragMargin) {
                                            AccService.this.panelLandscapeX = newX;
                                        } else {
                                            AccService.this.panelLandscapeX = AccService.this.screenHeight - AccService.this.iconSize - AccService.this.dragMargin;
                                        }
                                        if (newY < AccService.this.dragMargin) {
                                            newY = AccService.this.dragMargin;
                                        } else if (newY > AccService.this.screenWidth - AccService.this.overlayHeight - AccService.this.dragMargin) {
                                            newY = AccService.this.screenWidth - AccService.this.overlayHeight - AccService.this.dragMargin;
                                        }
                                        AccService.this.panelLandscapeY = newY;
                                        AccService.this.mainParams.x = AccService.this.panelLandscapeX;
                                        AccService.this.mainParams.y = AccService.this.panelLandscapeY;
                                        AccService.this.windowManager.updateViewLayout(AccService.this.mainContainer, AccService.this.mainParams);
                                        AccService.this.currentProfile.panelPosLandscape.x = AccService.this.panelLandscapeX;
                                        point = AccService.this.currentProfile.panelPosLandscape;
                                        pointY = AccService.this.panelLandscapeY;
                                    }
                                    point.y = pointY;
                                    // The profile points are updated directly and saved, so a
                                    // restart restores the dropped position.
                                    AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                                    AccService.this.isDragging = false;
                                } else {
                                    int dx = downX - curX;
                                    int dy = downY - curY;
                                    int absX = Math.abs(dx);
                                    int absY = Math.abs(dy);
                                    // A release within the slop on both axes is a tap; anything
                                    // longer that is not a drag can only be an edge swipe.
                                    if (absX < AccService.this.touchSlop && absY < AccService.this.touchSlop) {
                                        if (!atEdge) {
                                            // Row of the panel that was tapped.
                                            double row = Math.floor((double) touchYInView / AccService.this.iconSize);
                                            // Row is the tap's y divided by iconSize, rounded
                                            // down. For example, y 250 with icon 120 is row 2. Row
                                            // 0, or any tap in non-recording mini mode, is the
                                            // main button.
                                            if (row != 0.0 && (!AccService.this.miniMode || AccService.this.recordingMode)) {
                                                handleMenuRow(row);
                                            } else {
                                                handleMainButton();
                                            }
                                        }
                                    } else if (absX > absY && !AccService.this.snapInProgress) {
                                        boolean swipedRight = curX > downX;
                                        if (!AccService.this.landscape) {
                                            // The swipe must point away from the edge the panel
                                            // hides at: rightward for a left tab, leftward for a
                                            // right tab. Any other swipe returns with nothing
                                            // changed.
                                            if ((AccService.this.inRight || !swipedRight) && (!AccService.this.inRight || swipedRight)) {
                                                return true;
                                            }
                                            AccService.this.panelX = AccService.this.savedPanelX;
                                            AccService.this.hidden = false;
                                            AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                                            AccService.this.hiddenLandscape = false;
                                        } else {
                                            if ((AccService.this.inRightLandscape || !swipedRight) && (!AccService.this.inRightLandscape || swipedRight)) {
                                                return true;
                                            }
                                            AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                                            AccService.this.hiddenLandscape = false;
                                            AccService.this.panelX = AccService.this.savedPanelX;
                                            AccService.this.hidden = false;
                                        }
                                        // Both orientations are unhidden together, mirroring how
                                        // snapPanelToEdge hides both.
                                        AccService.this.refreshOverlays();
                                        AccService.this.captureProfileState();
                                        AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                                    }
                                }
                            } else {
                                // A drag that this touch began ends here too.
                                AccService.this.isDragging = false;
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                }

                // Acts on a tapped menu row. In recording mode the rows are 1 clear, 2 manage
                // recordings, 3 context menu, 4 move hint and 5 snap to edge; otherwise 1 is the
                // move hint and 2 snaps. Every path returns true.
                private boolean handleMenuRow(double row) {
                    if (row == 1.0) {
                        AlertDialog.Builder builder;
                        // The clear dialog in recording mode resets the slot only after the user
                        // confirms.
                        if (AccService.this.recordingMode) {
                            builder = new AlertDialog.Builder(AccService.this, com.pelrovik.autotapper.R.style.AlertDialogTheme);
                            builder.setTitle(com.pelrovik.autotapper.R.string.clear_popup_title);
                            builder.setCancelable(true);
                            builder.setMessage(com.pelrovik.autotapper.R.string.clear_direct_popup_text);
                            builder.setPositiveButton(com.pelrovik.autotapper.R.string.popup_positive,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Clearing resets the playback settings to one pass at
                                            // 100 percent with no extra delay, matching the
                                            // defaults of a new profile.
                                            AccService.this.hasRecorded = false;
                                            AccService.this.playbackLen = 1;
                                            AccService.this.playbackRate = 100;
                                            AccService.this.playbackDuration = 0;
                                            AccService.this.refreshOverlays();
                                            AccService.this.captureProfileState();
                                            AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                                            AccService.this.keyBuilder.delete(0, AccService.this.keyBuilder.length());
                                            AccService.this.keyBuilder.append(AccService.this.currentAppIndex);
                                            AccService.this.appIndexKey = AccService.this.keyBuilder.toString();
                                            AccService.this.keyBuilder.delete(0, AccService.this.keyBuilder.length());
                                            AccService.this.keyBuilder.append(AccService.this.currentSlot);
                                            AccService.this.indexKey = AccService.this.keyBuilder.toString();
                                            String suffix;
                                            if (AccService.this.currentSlot == 0) {
                                                suffix = "";
                                            } else {
                                                suffix = "-" + AccService.this.indexKey;
                                            }
                                            // These keys are written with commit, which saves
                                            // synchronously, so the cleared slot is stored before
                                            // the dialog closes.
                                            AccService.this.prefEditor = AccService.this.prefs.edit();
                                            AccService.this.prefEditor.putInt("clicks_recorded" + suffix + "_" + AccService.this.appIndexKey, 0);
                                            AccService.this.prefEditor.putBoolean("has_recorded_" + AccService.this.appIndexKey, false);
                                            AccService.this.prefEditor.putInt("playback_len" + suffix + "_" + AccService.this.appIndexKey, 1);
                                            AccService.this.prefEditor.putInt("playback_rate" + suffix + "_" + AccService.this.appIndexKey, 100);
                                            AccService.this.prefEditor.putInt("playback_duration" + suffix + "_" + AccService.this.appIndexKey, 0);
                                            AccService.this.prefEditor.commit();
                                        }
                                    });
                            builder.setNegativeButton(com.pelrovik.autotapper.R.string.popup_negative,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                        } else {
                            builder = new AlertDialog.Builder(AccService.this, com.pelrovik.autotapper.R.style.AlertDialogTheme);
                            builder.setTitle(com.pelrovik.autotapper.R.string.popup_move_title);
                            builder.setCancelable(true);
                            builder.setMessage(com.pelrovik.autotapper.R.string.popup_move_text);
                            builder.setPositiveButton(com.pelrovik.autotapper.R.string.popup_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                        }
                        AlertDialog dialog = builder.create();
                        // The dialog gets the accessibility overlay window type, the same type the
                        // panel uses, since the service has no activity window to attach it to.
                        dialog.getWindow().setType(TYPE_ACCESSIBILITY_OVERLAY);
                        dialog.show();
                        return true;
                    }
                    Intent intent;
                    if (row == 2.0) {
                        if (!AccService.this.recordingMode) {
                            AccService.this.snapPanelToEdge();
                            return true;
                        }
                        // Before opening the recording screens, a "finish" message is broadcast on
                        // the ACT_LISTENER_SERVICE and SETTINGS_LISTENER_SERVICE actions.
                        Intent finishActivity = new Intent("com.pelrovik.fastclicker.ACT_LISTENER_SERVICE");
                        finishActivity.putExtra("message", "finish");
                        AccService.this.sendBroadcast(finishActivity);
                        Intent finishSettings = new Intent("com.pelrovik.fastclicker.SETTINGS_LISTENER_SERVICE");
                        finishSettings.putExtra("message", "finish");
                        AccService.this.sendBroadcast(finishSettings);
                        intent = new Intent(AccService.this, ManageRecordingsActivity.class);
                    } else if (row == 3.0 && AccService.this.recordingMode) {
                        Intent finishActivity = new Intent("com.pelrovik.fastclicker.ACT_LISTENER_SERVICE");
                        finishActivity.putExtra("message", "finish");
                        AccService.this.sendBroadcast(finishActivity);
                        Intent finishSettings = new Intent("com.pelrovik.fastclicker.SETTINGS_LISTENER_SERVICE");
                        finishSettings.putExtra("message", "finish");
                        AccService.this.sendBroadcast(finishSettings);
                        intent = new Intent(AccService.this, ContextMenuActivity.class);
                    } else {
                        if (row == 4.0 && AccService.this.recordingMode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccService.this,
                                    com.pelrovik.autotapper.R.style.AlertDialogTheme);
                            builder.setTitle(com.pelrovik.autotapper.R.string.popup_move_title);
                            builder.setCancelable(true);
                            builder.setMessage(com.pelrovik.autotapper.R.string.popup_move_text);
                            builder.setPositiveButton(com.pelrovik.autotapper.R.string.popup_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.getWindow().setType(TYPE_ACCESSIBILITY_OVERLAY);
                            dialog.show();
                        } else if (row == 5.0 && AccService.this.recordingMode) {
                            AccService.this.snapPanelToEdge();
                        }
                        return true;
                    }
                    // The opened screen receives the app index, the slot and the playback settings
                    // it may edit.
                    intent.putExtra("app_num", AccService.this.currentAppIndex);
                    intent.putExtra("cur_slot", AccService.this.currentSlot);
                    intent.putExtra("playback_len", AccService.this.playbackLen);
                    intent.putExtra("playback_rate", AccService.this.playbackRate);
                    intent.putExtra("playback_duration", AccService.this.playbackDuration);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AccService.this.startActivity(intent);
                    return true;
                }

                // Handles the main button. In recording mode without a recording it toggles
                // capture, optionally after a warning. Otherwise it stops a running playback, or
                // prepares gestures and starts one. In every case it ends by refreshing the
                // overlays.
                private void handleMainButton() {
                    if (AccService.this.recordingMode && !AccService.this.hasRecorded) {
                        if (AccService.this.isRecording) {
                            AccService.this.stopRecording(true);
                        } else if (!AccService.this.showRecWarning) {
                            AccService.this.startRecording();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccService.this,
                                    com.pelrovik.autotapper.R.style.AlertDialogTheme);
                            builder.setTitle(com.pelrovik.autotapper.R.string.record_popup_title);
                            builder.setCancelable(true);
                            builder.setMessage(com.pelrovik.autotapper.R.string.record_popup_text);
                            builder.setPositiveButton(com.pelrovik.autotapper.R.string.popup_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            AccService.this.startRecording();
                                            AccService.this.refreshOverlays();
                                        }
                                    });
                            builder.setNegativeButton(com.pelrovik.autotapper.R.string.popup_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.getWindow().setType(TYPE_ACCESSIBILITY_OVERLAY);
                            dialog.show();
                        }
                    } else if (AccService.this.isPlaying) {
                        AccService.this.stopPlayback(false);
                    } else {
                        // The loop period is taken from the speed setting at each start.
                        AccService.this.currentInterval = AccService.this.tapIntervalMs;
                        // The tap cycle is rebuilt only in tap mode and only when sequenceBuilt
                        // was cleared.
                        if (!AccService.this.recordingMode && !AccService.this.sequenceBuilt) {
                            AccService.this.sequenceGestures.clear();
                            AccService.this.sequenceAnchors.clear();
                            int anchorX;
                            int anchorY;
                            if (!AccService.this.landscape) {
                                // The anchor is the marker's centre shifted by the measured window
                                // offset. For example, marker x 480 with iconSide 120 and offset 0
                                // gives anchor x 540.
                                anchorX = AccService.this.clickPosX + AccService.this.iconSide / 2 + AccService.this.offsetX;
                                anchorY = AccService.this.clickPosY + AccService.this.offsetY + AccService.this.iconSide / 2;
                            } else {
                                anchorX = AccService.this.clickPosLandscapeX + AccService.this.iconSide / 2 + AccService.this.offsetLandscapeX;
                                anchorY = AccService.this.clickPosLandscapeY + AccService.this.offsetLandscapeY + AccService.this.iconSide / 2;
                            }
                            // Negative anchors are raised to zero; the per-tap clamps below handle
                            // the far edges.
                            if (anchorX < 0) {
                                anchorX = 0;
                            }
                            if (anchorY < 0) {
                                anchorY = 0;
                            }
                            AccService.this.sequenceAnchors.add(new Point(anchorX, anchorY));
                            // The scatter span is randomRatePercent of iconSide. For example, 25
                            // percent of 120 gives 30.
                            int jitter = (int) (AccService.this.randomRatePercent / 100.0F * AccService.this.iconSide);
                            // Pre-build a cycle of randomly scattered taps around the anchor.
                            for (int pass = 0; pass < 20; pass++) {
                                for (int index = 0; index < AccService.this.sequenceAnchors.size(); index++) {
                                    Point anchor = AccService.this.sequenceAnchors.get(index);
                                    double random = Math.random();
                                    double spread = jitter;
                                    int halfJitter = jitter / 2;
                                    // Each tap lands within half the span either side of the
                                    // anchor. For example, anchor 540 with span 30 gives x from
                                    // 525 to 554.
                                    int tapX = anchor.x - halfJitter + (int) (random * spread);
                                    if (tapX < 0) {
                                        tapX = 0;
                                    }
                                    if (!AccService.this.landscape) {
                                        // Taps stay inside the screen, using the swapped extents
                                        // in landscape.
                                        if (tapX > AccService.this.screenWidth - 1) {
                                            tapX = AccService.this.screenWidth - 1;
                                        }
                                    } else if (tapX > AccService.this.screenHeight - 1) {
                                        tapX = AccService.this.screenHeight - 1;
                                    }
                                    int offsetRandom = (int) (Math.random() * spread);
                                    int tapY = anchor.y - halfJitter + offsetRandom;
                                    if (tapY < 0) {
                                        tapY = 0;
                                    }
                                    if (!AccService.this.landscape) {
                                        if (tapY > AccService.this.screenHeight - 1) {
                                            tapY = AccService.this.screenHeight - 1;
                                        }
                                    } else if (tapY > AccService.this.screenWidth - 1) {
                                        tapY = AccService.this.screenWidth - 1;
                                    }
                                    AccService.this.gestureBuilder = new GestureDescription.Builder();
                                    AccService.this.gesturePath = new Path();
                                    AccService.this.gesturePath.moveTo(tapX, tapY);
                                    AccService.this.gestureBuilder.addStroke(new GestureDescription.StrokeDescription(AccService.this.gesturePath,
                                            0L, AccService.this.tapDurationMs));
                                    AccService.this.sequenceGestures.add(AccService.this.gestureBuilder.build());
                                }
                            }
                            AccService.this.sequenceBuilt = true;
                        } else if (AccService.this.recordingMode && AccService.this.hasRecorded
                                && AccService.this.recordedActions.size() == 0) {
                            // A saved recording is loaded lazily the first time it is played after
                            // a profile change cleared the list.
                            AccService.this.loadRecordedActions(AccService.this.currentAppIndex, AccService.this.currentSlot);
                        }
                        // Expand a short recording into five jittered repetitions.
                        if (AccService.this.recordingMode && AccService.this.recordedJitterPercent > 0
                                && AccService.this.recordedActions.size() == AccService.this.recordedCount
                                && AccService.this.recordedCount < 20) {
                            // Expansion applies only while the list still holds exactly one
                            // unexpanded pass. Afterwards the size is five times recordedCount, so
                            // this block does not run twice.
                            int jitter = (int) (AccService.this.recordedJitterPercent / 100.0F * AccService.this.iconSide);
                            for (int pass = 0; pass < 5; pass++) {
                                for (int index = 0; index < AccService.this.recordedCount; index++) {
                                    // The copy shares the original's point objects, so each moved
                                    // point below is a new Point instead of an edit of the shared
                                    // one.
                                    RecordedAction copy = new RecordedAction(AccService.this.recordedActions.get(index));
                                    Point start = copy.point;
                                    // Back-key actions keep their position; only clicks and swipe
                                    // starts are scattered.
                                    if (copy.type != GestureType.BACK_KEY) {
                                        double random = Math.random();
                                        double spread = jitter;
                                        int halfJitter = jitter / 2;
                                        int newX = start.x - halfJitter + (int) (random * spread);
                                        if (newX < 0) {
                                            newX = 0;
                                        }
                                        int offsetRandom = (int) (Math.random() * spread);
                                        int newY = start.y - halfJitter + offsetRandom;
                                        if (newY < 0) {
                                            newY = 0;
                                        }
                                        copy.point = new Point(newX, newY);
                                    }
                                    // A swipe's end point is scattered on its own, so both the
                                    // direction and the length of each copy vary.
                                    if (copy.type == GestureType.SWIPE) {
                                        Point end = copy.endPoint;
                                        double random = Math.random();
                                        double spread = jitter;
                                        int halfJitter = jitter / 2;
                                        int newX = end.x - halfJitter + (int) (random * spread);
                                        if (newX < 0) {
                                            newX = 0;
                                        }
                                        int offsetRandom = (int) (Math.random() * spread);
                                        int newY = end.y - halfJitter + offsetRandom;
                                        if (newY < 0) {
                                            newY = 0;
                                        }
                                        copy.endPoint = new Point(newX, newY);
                                    }
                                    AccService.this.gestureBuilder = new GestureDescription.Builder();
                                    AccService.this.gesturePath = new Path();
                                    AccService.this.gesturePath.moveTo(copy.point.x, copy.point.y);
                                    if (copy.type == GestureType.SWIPE) {
                                        AccService.this.gesturePath.lineTo(copy.endPoint.x, copy.endPoint.y);
                                    }
                                    AccService.this.gestureBuilder.addStroke(new GestureDescription.StrokeDescription(AccService.this.gesturePath,
                                            0L, copy.duration));
                                    copy.gesture = AccService.this.gestureBuilder.build();
                                    // Copies go after the originals, in recording order, five
                                    // passes in a row.
                                    AccService.this.recordedActions.add(copy);
                                }
                            }
                            // Removing the first recordedCount entries drops the originals. For
                            // example, 3 recorded actions become 18 and then 15 jittered ones.
                            for (int index = 0; index < AccService.this.recordedCount; index++) {
                                AccService.this.recordedActions.remove(0);
                            }
                        }
                        AccService.this.startPlayback();
                    }
                    AccService.this.refreshOverlays();
                }
            });
            mainContainer = new LinearLayout(this);
            mainContainer.addView(mainOverlay);
            windowManager.addView(mainContainer, mainParams);
        }
    }

    /**
     * Returns true unconditionally, so the checks in the show methods never block adding a window.
     */
    private boolean canShowOverlays() {
        return true;
    }

    /**
     * The service reacts to no accessibility events; all input comes from broadcasts and overlay
     * touches.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped because a receiver that was never registered makes
        // unregisterReceiver throw.
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        removeAllOverlays();
        // stopRecording hides captureContainer, so it must run before removeCaptureLayer clears
        // that field.
        if (isRecording) {
            stopRecording(false);
        }
        removeCaptureLayer();
        stopPlayback(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = prefs.edit();
        // Both flags are cleared so other screens see the service as stopped and the overlay as
        // off.
        prefEditor.putBoolean("service_running", false);
        prefEditor.putBoolean("pref_live", false);
        prefEditor.apply();
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Setup order matters: screen size before refreshSettings, refreshSettings before
     * createOverlayBitmaps, and the bitmaps before any overlay is shown. The callbacks and
     * runnables are created last, so playback cannot start before they exist.
     */
    @Override
    public void onServiceConnected() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = prefs.edit();
        prefEditor.putBoolean("service_running", true);
        prefEditor.apply();
        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE");
        // On Android 13 and up the command receiver is registered as not exported, so only this
        // app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
        // OverlayView.onLayout reads this single Rect, so it must exist before the first overlay
        // lays out.
        exclusionRects.add(new Rect());
        int widthPixels;
        int heightPixels;
        // Before Android R the default display's metrics are used; from R on, the maximum window
        // bounds are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            systemService.getDefaultDisplay().getMetrics(metrics);
            widthPixels = metrics.widthPixels;
            heightPixels = metrics.heightPixels;
        } else {
            WindowMetrics maximumWindowMetrics = getApplicationContext().getSystemService(WindowManager.class)
                    .getMaximumWindowMetrics();
            widthPixels = maximumWindowMetrics.getBounds().width();
            heightPixels = maximumWindowMetrics.getBounds().height();
        }
        // Orientation comes from which side is longer. The stored width and height are then the
        // short and long sides.
        landscape = heightPixels < widthPixels;
        screenWidth = Math.min(widthPixels, heightPixels);
        screenHeight = Math.max(widthPixels, heightPixels);
        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        // For example, 1080 px gives a 108 px tap-versus-swipe threshold.
        swipeThreshold = screenWidth / 10;
        // The status bar height is looked up here, but the returned value is not stored.
        getStatusBarHeight();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appProfiles = new ArrayList<>();
        // Profiles are loaded in index order, so list position equals key suffix.
        appCount = prefs.getInt("num_apps", 0);
        for (int i = 0; i < appCount; i++) {
            appProfiles.add(loadAppProfile(i));
        }
        refreshSettings();
        createOverlayBitmaps();
        // The capture layer is created up front and hidden, so startRecording usually only has to
        // show it.
        showCaptureLayer();
        if (captureContainer != null) {
            captureContainer.setVisibility(View.GONE);
        }
        // The screen-state receiver gets screen-off, configuration-change and user-present
        // broadcasts and is unregistered in onDestroy.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, screenFilter);
        // Primary tap callback. Completion or cancellation re-arms gestureReady and clears
        // stopRequested; a cancellation also clears dispatchPending.
        primaryCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
                AccService.this.dispatchPending = false;
                // With resyncOnCancel, a cancelled tap also brings the panel back out of hiding in
                // the current orientation.
                if (AccService.this.resyncOnCancel) {
                    if (!AccService.this.landscape) {
                        AccService.this.panelX = AccService.this.savedPanelX;
                        AccService.this.hidden = false;
                    } else {
                        AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                        AccService.this.hiddenLandscape = false;
                    }
                    AccService.this.refreshOverlays();
                }
                AccService.this.stopRequested = false;
                AccService.this.gestureReady = true;
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
                AccService.this.stopRequested = false;
                AccService.this.gestureReady = true;
            }
        };
        // Same as primaryCallback, but it re-arms secondGestureReady for secondaryRunnable.
        secondaryCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
                AccService.this.dispatchPending = false;
                if (AccService.this.resyncOnCancel) {
                    if (!AccService.this.landscape) {
                        AccService.this.panelX = AccService.this.savedPanelX;
                        AccService.this.hidden = false;
                    } else {
                        AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                        AccService.this.hiddenLandscape = false;
                    }
                    AccService.this.refreshOverlays();
                }
                AccService.this.stopRequested = false;
                AccService.this.secondGestureReady = true;
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
                AccService.this.stopRequested = false;
                AccService.this.secondGestureReady = true;
            }
        };
        // Same as primaryCallback, but it re-arms thirdGestureReady for tertiaryRunnable.
        tertiaryCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
                AccService.this.dispatchPending = false;
                if (AccService.this.resyncOnCancel) {
                    if (!AccService.this.landscape) {
                        AccService.this.panelX = AccService.this.savedPanelX;
                        AccService.this.hidden = false;
                    } else {
                        AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                        AccService.this.hiddenLandscape = false;
                    }
                    AccService.this.refreshOverlays();
                }
                AccService.this.stopRequested = false;
                AccService.this.thirdGestureReady = true;
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
                AccService.this.stopRequested = false;
                AccService.this.thirdGestureReady = true;
            }
        };
        // Restores the capture layer once a recorded gesture has been replayed.
        tapCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
                AccService.this.gestureReady = true;
                // The layer returns to full height whether the replay completed or was cancelled,
                // so the next touch is captured either way.
                AccService.this.captureParams.height = MATCH_PARENT;
                AccService.this.windowManager.updateViewLayout(AccService.this.captureContainer, AccService.this.captureParams);
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
                AccService.this.gestureReady = true;
                AccService.this.captureParams.height = MATCH_PARENT;
                AccService.this.windowManager.updateViewLayout(AccService.this.captureContainer, AccService.this.captureParams);
            }
        };
        // The main playback step, rescheduled on the handler while isPlaying holds. Tap mode walks
        // the prebuilt cycle; recording mode walks recordedActions with each action's scaled
        // interval as the delay.
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                if (!AccService.this.recordingMode) {
                    // With a non-zero interval, a tap is sent only after the previous one reports
                    // back. At interval 0 taps are sent without waiting.
                    if (AccService.this.gestureReady || AccService.this.currentInterval == 0) {
                        AccService.this.dispatchPrimaryTap(AccService.this.sequenceIndex);
                        AccService.this.gestureReady = false;
                        AccService.this.sequenceIndex++;
                        int size = AccService.this.sequenceGestures.size();
                        // The index wraps to the start of the 20-tap cycle.
                        if (AccService.this.sequenceIndex == size) {
                            AccService.this.sequenceIndex = 0;
                        }
                        // The countdown stops at -1. For example, a start value of 5 stops after
                        // the fifth tap, while 0 becomes -1 and never stops.
                        if (AccService.this.remainingRepeats > -1) {
                            AccService.this.remainingRepeats--;
                        }
                        if (AccService.this.remainingRepeats == 0 || AccService.this.stopWhenDone) {
                            AccService.this.stopPlayback(true);
                        }
                    }
                    // A stop inside this step has cleared isPlaying, so nothing is rescheduled.
                    if (AccService.this.isPlaying) {
                        if (AccService.this.currentInterval > 1) {
                            AccService.this.handler.postDelayed(this, AccService.this.currentInterval);
                        } else {
                            AccService.this.handler.post(this);
                        }
                    }
                } else {
                    // Back-key actions run at once and do not clear gestureReady. Clicks and
                    // swipes wait for primaryCallback.
                    if (AccService.this.gestureReady) {
                        RecordedAction action = AccService.this.recordedActions.get(AccService.this.sequenceIndex);
                        if (action.type != GestureType.CLICK && action.type != GestureType.SWIPE) {
                            if (action.type == GestureType.BACK_KEY) {
                                AccService.this.performGlobalAction(GLOBAL_ACTION_BACK);
                            }
                        } else {
                            AccService.this.dispatchGesture(action.gesture, AccService.this.primaryCallback, null);
                            AccService.this.gestureReady = false;
                        }
                        AccService.this.sequenceIndex++;
                        AccService.this.playbackStep++;
                        // A pass ends after recordedCount actions, even in an expanded list. For
                        // example, 3 recorded actions expanded to 15 give five passes of fresh
                        // copies before the index wraps.
                        if (AccService.this.playbackStep == AccService.this.recordedCount) {
                            if (AccService.this.remainingRepeats > -1) {
                                AccService.this.remainingRepeats--;
                            }
                            if (AccService.this.remainingRepeats == 0) {
                                AccService.this.stopPlayback(true);
                            }
                            AccService.this.playbackStep = 0;
                            // The expanded size is a multiple of recordedCount, so the index
                            // reaches the end exactly at a pass boundary.
                            if (AccService.this.sequenceIndex == AccService.this.recordedActions.size()) {
                                AccService.this.sequenceIndex = 0;
                            }
                        }
                    }
                    if (AccService.this.isPlaying) {
                        // The delay before the next action is that action's interval scaled by the
                        // rate, at least 5 ms. For example, 800 ms at rate 200 waits 400 ms.
                        long delay = (long) (AccService.this.recordedActions.get(AccService.this.sequenceIndex).interval
                                / (AccService.this.playbackRate / 100.0F));
                        if (delay < 5L) {
                            delay = 5L;
                        }
                        // At the start of a new pass, playbackDuration is added on top.
                        long nextDelay = AccService.this.playbackStep == 0 ? delay + AccService.this.playbackDuration : delay;
                        AccService.this.handler.postDelayed(this, nextDelay);
                    }
                }
            }
        };
        // Parallel tap loop, run when parallelDispatchers is at least 2. It shares the index and
        // countdown with the primary loop but waits on its own ready flag.
        secondaryRunnable = new Runnable() {
            @Override
            public void run() {
                if (AccService.this.secondGestureReady || AccService.this.currentInterval == 0) {
                    AccService.this.dispatchSecondaryTap(AccService.this.sequenceIndex);
                    AccService.this.secondGestureReady = false;
                    AccService.this.sequenceIndex++;
                    int size = AccService.this.sequenceGestures.size();
                    if (AccService.this.sequenceIndex == size) {
                        AccService.this.sequenceIndex = 0;
                    }
                    if (AccService.this.remainingRepeats > -1) {
                        AccService.this.remainingRepeats--;
                    }
                    if (AccService.this.remainingRepeats == 0 || AccService.this.stopWhenDone) {
                        AccService.this.stopPlayback(true);
                    }
                }
                if (AccService.this.isPlaying) {
                    if (AccService.this.currentInterval > 1) {
                        AccService.this.handler.postDelayed(this, AccService.this.currentInterval);
                    } else {
                        AccService.this.handler.post(this);
                    }
                }
            }
        };
        // Third parallel tap loop, run when parallelDispatchers is 3, with its own ready flag.
        tertiaryRunnable = new Runnable() {
            @Override
            public void run() {
                if (AccService.this.thirdGestureReady || AccService.this.currentInterval == 0) {
                    AccService.this.dispatchTertiaryTap(AccService.this.sequenceIndex);
                    AccService.this.thirdGestureReady = false;
                    AccService.this.sequenceIndex++;
                    int size = AccService.this.sequenceGestures.size();
                    if (AccService.this.sequenceIndex == size) {
                        AccService.this.sequenceIndex = 0;
                    }
                    if (AccService.this.remainingRepeats > -1) {
                        AccService.this.remainingRepeats--;
                    }
                    if (AccService.this.remainingRepeats == 0 || AccService.this.stopWhenDone) {
                        AccService.this.stopPlayback(true);
                    }
                }
                if (AccService.this.isPlaying) {
                    if (AccService.this.currentInterval > 1) {
                        AccService.this.handler.postDelayed(this, AccService.this.currentInterval);
                    } else {
                        AccService.this.handler.post(this);
                    }
                }
            }
        };
    }

    /**
     * Removes all three loops and re-arms every ready flag, so the next start does not wait on a
     * callback. Then it locks panel taps for 200 ms.
     */
    public void stopPlayback(boolean refresh) {
        if (isPlaying) {
            handler.removeCallbacks(playbackRunnable);
            handler.removeCallbacks(secondaryRunnable);
            handler.removeCallbacks(tertiaryRunnable);
            isPlaying = false;
            gestureReady = true;
            secondGestureReady = true;
            thirdGestureReady = true;
            if (refresh) {
                refreshOverlays();
            }
            lockTouchBriefly();
        }
    }

    /**
     * Sets the countdown and posts the loops 50 ms later. Without resumeFlag the indices restart
     * from zero.
     */
    public void startPlayback() {
        if (!isPlaying) {
            if (!resumeFlag) {
                sequenceIndex = 0;
                playbackStep = 0;
            }
            // Tap mode counts taps from the repeat settings; recording mode counts passes from
            // playbackLen.
            remainingRepeats = !recordingMode ? clickRepeatCount * repeatMultiplier : playbackLen;
            handler.postDelayed(playbackRunnable, 50L);
            if (parallelDispatchers >= 2) {
                handler.postDelayed(secondaryRunnable, 50L);
            }
            if (parallelDispatchers >= 3) {
                handler.postDelayed(tertiaryRunnable, 50L);
            }
            isPlaying = true;
            resumeFlag = false;
            // A stop requested before starting turns this run into a single tap.
            stopWhenDone = stopRequested;
        }
    }

    /**
     * The index must be inside sequenceGestures; the loops keep it there by wrapping at the list
     * size.
     */
    public void dispatchPrimaryTap(int index) {
        dispatchGesture(sequenceGestures.get(index), primaryCallback, null);
        dispatchPending = true;
    }

    public void dispatchSecondaryTap(int index) {
        dispatchGesture(sequenceGestures.get(index), secondaryCallback, null);
        dispatchPending = true;
    }

    public void dispatchTertiaryTap(int index) {
        dispatchGesture(sequenceGestures.get(index), tertiaryCallback, null);
        dispatchPending = true;
    }

    /**
     * Receives string commands in the "command" extra, updates the service state, and reshows the
     * overlays for the commands that fall through to the end.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a command string are ignored.
            if (intent.getStringExtra("command") == null) {
                return;
            }
            if (intent.getStringExtra("command").equals("configuration_changed")) {
                if (!AccService.this.liveEnabled) {
                    return;
                }
                WindowManager systemService = (WindowManager) AccService.this.getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                systemService.getDefaultDisplay().getMetrics(metrics);
                int widthPixels = metrics.widthPixels;
                int heightPixels = metrics.heightPixels;
                // Nothing happens unless the orientation actually flipped.
                if ((heightPixels < widthPixels) == AccService.this.landscape) {
                    return;
                }
                AccService.this.stopPlayback(false);
                if (AccService.this.isRecording) {
                    AccService.this.stopRecording(false);
                }
                AccService.this.removeAllOverlays();
                AccService.this.sequenceBuilt = false;
                // After switching orientation, control falls through to showOverlays, which
                // rebuilds the panel at the new orientation's position.
                AccService.this.landscape = heightPixels < widthPixels;
            } else if (intent.getStringExtra("command").equals("refresh_live")) {
                // Only the flag changes; overlays are not added or removed here.
                AccService.this.liveEnabled = AccService.this.prefs.getBoolean("pref_live", false);
                return;
            } else if (intent.getStringExtra("command").equals("report")) {
                Intent messageIntent = new Intent("com.pelrovik.fastclicker.ACT_LISTENER_SERVICE");
                messageIntent.putExtra("message", "ready");
                AccService.this.sendBroadcast(messageIntent);
                return;
            } else if (intent.getStringExtra("command").equals("show_overlay")) {
                AccService.this.prefEditor = AccService.this.prefs.edit();
                AccService.this.prefEditor.putBoolean("pref_live", true);
                AccService.this.prefEditor.apply();
                AccService.this.refreshSettings();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_values")) {
                AccService.this.refreshSettings();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_graphics")) {
                AccService.this.refreshSettings();
                AccService.this.createOverlayBitmaps();
                if (!AccService.this.liveEnabled) {
                    return;
                }
                AccService.this.removeAllOverlays();
                if (AccService.this.hidden) {
                    AccService.this.panelX = AccService.this.savedPanelX;
                    AccService.this.hidden = false;
                    AccService.this.captureProfileState();
                    AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                }
                if (AccService.this.hiddenLandscape) {
                    AccService.this.panelLandscapeX = AccService.this.savedPanelLandscapeX;
                    AccService.this.hiddenLandscape = false;
                    AccService.this.captureProfileState();
                    AccService.this.saveAppProfile(AccService.this.currentAppIndex);
                }
            } else if (intent.getStringExtra("command").equals("refresh_lists")) {
                AccService.this.loadPackageLists();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_app_setting")) {
                // An out-of-range app number is ignored. A valid one reloads that profile from
                // storage and makes it current.
                int appNum = intent.getIntExtra("app_num", 0);
                if (appNum < 0 || appNum >= AccService.this.appProfiles.size()) {
                    return;
                }
                AccService.this.appProfiles.set(appNum, AccService.this.loadAppProfile(appNum));
                AccService.this.currentProfile = AccService.this.appProfiles.get(appNum);
                AccService.this.playbackLen = AccService.this.currentProfile.playbackLen;
                AccService.this.playbackRate = AccService.this.currentProfile.playbackRate;
                AccService.this.playbackDuration = AccService.this.currentProfile.playbackDuration;
                AccService.this.hasRecorded = AccService.this.currentProfile.hasRecorded;
                AccService.this.currentSlot = AccService.this.currentProfile.curSlot;
                // Clearing the list forces handleMainButton to reload the recording on the next
                // play.
                AccService.this.recordedActions.clear();
                return;
            } else if (intent.getStringExtra("command").equals("enable_landscape")) {
                WindowManager systemService = (WindowManager) AccService.this.getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                systemService.getDefaultDisplay().getRealMetrics(metrics);
                // Takes the real display size as reported now, then recomputes the icon sizes from
                // it.
                AccService.this.screenWidth = metrics.widthPixels;
                AccService.this.screenHeight = metrics.heightPixels;
                AccService.this.refreshSettings();
                return;
            } else if (intent.getStringExtra("command").equals("disable_landscape")) {
                WindowManager systemService = (WindowManager) AccService.this.getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                systemService.getDefaultDisplay().getRealMetrics(metrics);
                // Stores the real size swapped, then recomputes the icon sizes.
                AccService.this.screenHeight = metrics.widthPixels;
                AccService.this.screenWidth = metrics.heightPixels;
                AccService.this.refreshSettings();
                return;
            } else if (intent.getStringExtra("command").equals("activate")) {
                // When live, control falls through to showOverlays; otherwise the command does
                // nothing.
                if (!AccService.this.liveEnabled) {
                    return;
                }
            } else {
                // Deactivation stops playback and recording without redrawing and removes the
                // panel and the marker; the capture layer stays.
                if (intent.getStringExtra("command").equals("deactivate")) {
                    AccService.this.stopPlayback(false);
                    if (AccService.this.isRecording) {
                        AccService.this.stopRecording(false);
                    }
                    AccService.this.removeAllOverlays();
                    return;
                }
                if (intent.getStringExtra("command").equals("recents")) {
                    AccService.this.performGlobalAction(GLOBAL_ACTION_RECENTS);
                    return;
                }
                // Turns the accessibility service off through disableSelf.
                if (intent.getStringExtra("command").equals("disable")) {
                    AccService.this.disableSelf();
                }
                return;
            }
            AccService.this.showOverlays();
        }
    }

    /**
     * Plain holder for one app's saved state: positions, hide state, playback settings and slot.
     * Fields map one-to-one to keys in loadAppProfile and saveAppProfile.
     */
    private class AppProfile {
        boolean activated;
        boolean activatedLandscape;
        Point clickPos;
        Point click2Pos;
        Point click3Pos;
        Point click4Pos;
        Point click5Pos;
        Point click6Pos;
        Point click7Pos;
        Point click8Pos;
        Point click9Pos;
        Point clickPosLandscape;
        Point click2PosLandscape;
        Point click3PosLandscape;
        Point click4PosLandscape;
        Point click5PosLandscape;
        Point click6PosLandscape;
        Point click7PosLandscape;
        Point click8PosLandscape;
        Point click9PosLandscape;
        int curSlot;
        int duration;
        boolean hasRecorded;
        boolean hidden;
        boolean hiddenLandscape;
        boolean horizontal;
        int interval;
        boolean inRight;
        boolean inRightLandscape;
        int length;
        int offsetLandscapeX;
        int offsetLandscapeY;
        int offsetX;
        int offsetY;
        int oldLandscapeX;
        int oldX;
        String packageName;
        Point panelPos;
        Point panelPosLandscape;
        int playbackDuration;
        int playbackNormalDuration;
        int playbackLongpressDuration;
        int playbackLen;
        int playbackRate;
        int randomRate;
        boolean recordMode;
        boolean click2Exists;
        boolean click2ExistsLandscape;
        boolean click3Exists;
        boolean click3ExistsLandscape;
        boolean click4Exists;
        boolean click4ExistsLandscape;
        boolean click5Exists;
        boolean click5ExistsLandscape;
        boolean click6Exists;
        boolean click6ExistsLandscape;
        boolean click7Exists;
        boolean click7ExistsLandscape;
        boolean click8Exists;
        boolean click8ExistsLandscape;
        boolean click9Exists;
        boolean click9ExistsLandscape;

        /**
         * Every Point starts at the origin, so loaders can assign x and y directly without null
         * checks.
         */
        private AppProfile() {
            this.packageName = "";
            this.panelPos = new Point(0, 0);
            this.panelPosLandscape = new Point(0, 0);
            this.clickPos = new Point(0, 0);
            this.clickPosLandscape = new Point(0, 0);
            this.click2Pos = new Point(0, 0);
            this.click2PosLandscape = new Point(0, 0);
            this.click3Pos = new Point(0, 0);
            this.click3PosLandscape = new Point(0, 0);
            this.click4Pos = new Point(0, 0);
            this.click4PosLandscape = new Point(0, 0);
            this.click5Pos = new Point(0, 0);
            this.click5PosLandscape = new Point(0, 0);
            this.click6Pos = new Point(0, 0);
            this.click6PosLandscape = new Point(0, 0);
            this.click7Pos = new Point(0, 0);
            this.click7PosLandscape = new Point(0, 0);
            this.click8Pos = new Point(0, 0);
            this.click8PosLandscape = new Point(0, 0);
            this.click9Pos = new Point(0, 0);
            this.click9PosLandscape = new Point(0, 0);
        }
    }

    /**
     * One recorded step: type, delay before it, start and end points, stroke length, and the
     * prebuilt gesture for clicks and swipes.
     */
    private class RecordedAction {
        int duration;
        GestureDescription gesture;
        /**
         * Milliseconds to wait before this action during playback, later scaled by playbackRate.
         */
        long interval;
        Point point;
        Point endPoint;
        GestureType type;

        /**
         * Default step used by loadRecordedActions: a click at the origin with zero interval,
         * filled in from storage.
         */
        private RecordedAction() {
            this.type = GestureType.CLICK;
            this.interval = 0L;
            this.point = new Point(0, 0);
            this.endPoint = new Point(0, 0);
        }

        /**
         * Swipe from the touch-down to the release point.
         */
        private RecordedAction(long interval, int xDown, int yDown, int xUp, int yUp, int duration, GestureDescription gesture) {
            this.type = GestureType.SWIPE;
            this.interval = interval;
            this.point = new Point(xDown, yDown);
            this.endPoint = new Point(xUp, yUp);
            this.duration = duration;
            this.gesture = gesture;
        }

        /**
         * Tap at one point; the end point stays at the origin and is not used.
         */
        private RecordedAction(long interval, int x, int y, int duration, GestureDescription gesture) {
            this.type = GestureType.CLICK;
            this.interval = interval;
            this.point = new Point(x, y);
            this.endPoint = new Point(0, 0);
            this.duration = duration;
            this.gesture = gesture;
        }

        /**
         * The copy shares the original's Point objects and has no gesture, so callers must replace
         * any point they change and build a new gesture.
         */
        private RecordedAction(RecordedAction clone) {
            this.type = clone.type;
            this.interval = clone.interval;
            this.point = clone.point;
            this.endPoint = clone.endPoint;
            this.duration = clone.duration;
            this.gesture = null;
        }
    }

    /**
     * Stored by ordinal: CLICK 0, SWIPE 1, BACK_KEY 2. loadRecordedActions maps those integers
     * back, so the order must stay.
     */
    private enum GestureType {
        CLICK,
        SWIPE,
        BACK_KEY
    }

    /**
     * Image view used for both the panel and the marker. On every layout it publishes its bounds
     * for system gesture exclusion.
     */
    private class OverlayView extends AppCompatImageView {
        public OverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Panel and marker write into the same Rect, so the exclusion list always holds the
            // bounds of whichever view laid out last.
            AccService.this.overlayBounds = AccService.this.exclusionRects.get(0);
            AccService.this.overlayBounds.left = left;
            AccService.this.overlayBounds.top = top;
            AccService.this.overlayBounds.right = right;
            AccService.this.overlayBounds.bottom = bottom;
            // Keeps system back gestures from stealing touches on the overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setSystemGestureExclusionRects(AccService.this.exclusionRects);
            }
        }
    }
}
