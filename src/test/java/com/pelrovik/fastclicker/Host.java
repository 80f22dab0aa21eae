package com.pelrovik.fastclicker;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: binds AccService, sends it commands, delivers touches to the
 * windows it adds and completes the gestures it dispatches.
 */
class Host {
    final ServiceController<AccService> controller = Robolectric.buildService(AccService.class);
    final AccService service = controller.create().get();

    Host() {
        // Drawing takes no time here, so the app's clock moves only as a test advances it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Binds the service as Android does once the user enables it. */
    Host connect() {
        service.onServiceConnected();
        idle();
        return this;
    }

    /** Connects and turns the panel on, as the wizard's overlay step does. */
    Host showPanel() {
        connect();
        send("show_overlay");
        return this;
    }

    static void send(String command) {
        Intent intent = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE").putExtra("command", command);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** How many of the app's broadcasts carried this command. */
    static long sent(String command) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> command.equals(intent.getStringExtra("command"))).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service's overlay windows, in the order it added them. */
    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** The window's first child: the panel's or the target's image, or the capture layer itself. */
    static View window(int index) {
        View window = windows().get(index);
        return window instanceof ViewGroup && ((ViewGroup) window).getChildCount() > 0
                ? ((ViewGroup) window).getChildAt(0) : window;
    }

    List<ShadowAccessibilityService.GestureDispatch> gestures() {
        return ((ShadowAccessibilityService) Shadow.extract(service)).getGesturesDispatched();
    }

    /** Ends the last dispatched gesture, as Android does when it has been performed. */
    void completeLast() {
        ShadowAccessibilityService.GestureDispatch last = gestures().get(gestures().size() - 1);
        last.callback().onCompleted(last.description());
        idle();
    }

    /** The box around a gesture's stroke: {left, top, right, bottom}. */
    static float[] bounds(ShadowAccessibilityService.GestureDispatch gesture) {
        RectF bounds = new RectF();
        gesture.description().getStroke(0).getPath().computeBounds(bounds, true);
        return new float[] {bounds.left, bounds.top, bounds.right, bounds.bottom};
    }

    /**
     * Delivers a touch at a screen position to a view whose window lies at the given origin, with
     * raw coordinates on the screen and local ones in the view, as Android does.
     */
    static void touch(View view, int action, int rawX, int rawY, int originX, int originY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        event.offsetLocation(-originX, -originY);
        view.dispatchTouchEvent(event);
        idle();
    }

    /** A tap (down and up at one point). */
    static void tap(View view, int rawX, int rawY, int originX, int originY) {
        touch(view, MotionEvent.ACTION_DOWN, rawX, rawY, originX, originY);
        touch(view, MotionEvent.ACTION_UP, rawX, rawY, originX, originY);
    }

    /** A drag from one screen point to another, passing halfway. */
    static void drag(View view, int fromX, int fromY, int toX, int toY, int originX, int originY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY, originX, originY);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, originX, originY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY, originX, originY);
        touch(view, MotionEvent.ACTION_UP, toX, toY, originX, originY);
    }
}
