/*
 * Drives a FloatingButtonManager under Robolectric by sending synthetic MotionEvents to an added
 * ImageView, then checks the listener's recorded callbacks, the manager's view list and whether
 * the button is still attached. The anonymous listener appends the names of the touch-start,
 * touch-finish and finish callbacks to a shared events list, which each test compares in order;
 * the other callbacks record nothing. addButton has to run before any touch. drag and the taps
 * then send a down/move/up or down/up sequence and idle the main looper, so work posted after the
 * release runs before the assertions.
 */
package app.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test; the listener appends to it and the assertions compare it in order.
     */
    private final List<String> events = new ArrayList<>();

    private final FloatingButtonListener listener = new FloatingButtonListener() {
        @Override
        public void onVisibilityChanged(boolean isVisibility) {
        }

        @Override
        public void onTouchFinished() {
            events.add("touchFinished");
        }

        @Override
        public void onPositionChanged() {
        }

        @Override
        public void onTouchStarted() {
            events.add("touchStarted");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    };

    /**
     * Sets the trash icon before adding the view with default Options, then idles the main looper
     * so work the add posted runs before any touch; the returned view is the one the touches are
     * dispatched to.
     */
    private View addButton(FloatingButtonManager manager) {
        ImageView button = new ImageView(context);
        button.setImageResource(android.R.drawable.ic_menu_add);
        manager.setFixedTrashIcon(android.R.drawable.ic_delete);
        manager.addFloatingView(button, new FloatingButtonManager.Options());
        ShadowLooper.idleMainLooper();
        return button;
    }

    /**
     * Down time and event time are both now and the meta state is 0; x and y go straight to the
     * view's dispatchTouchEvent.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Always presses at (10, 10), moves to the target in a single MOVE and releases there; idling
     * a second of looper time lets delayed work after the release run.
     */
    private static void drag(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void dropOnTrashEndsTheButton() {
        FloatingButtonManager manager = new FloatingButtonManager(context, listener);
        View button = addButton(manager);
        // Drop point: centred across and one pixel above the display's bottom edge, e.g. (160,
        // 479) on a 320 by 480 display.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float x = metrics.widthPixels / 2f;
        float y = metrics.heightPixels - 1;
        // A drag to (100, 100) misses that point, so the button stays and only start and finish
        // are reported.
        drag(button, 100, 100);
        assertTrue(button.isAttachedToWindow());
        assertEquals(List.of("touchStarted", "touchFinished"), events);
        events.clear();

        drag(button, x, y);
        assertEquals(List.of("touchStarted", "touchFinished", "finish"), events);
        assertTrue(manager.getFloatingViews().isEmpty());
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    public void tapOnTheButtonTogglesTheMenu() {
        FloatingButtonManager manager = new FloatingButtonManager(context, listener);
        View button = addButton(manager);
        // The item's own layout-param width and height are passed as its size; the menu is
        // attached to the manager's first, and here only, floating view.
        FrameLayout item = new MenuButton.Builder(context).setContentView(new View(context)).build();
        BubbleMenu menu = new BubbleMenu.Builder(context, true)
                .addSubActionView(item, item.getLayoutParams().width, item.getLayoutParams().height)
                .attachTo(manager.getFloatingViews().get(0)).build();

        // A press and release at the same spot with no MOVE counts as a tap; the second tap gets a
        // second of looper time so the item is detached by the time of the checks.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        ShadowLooper.idleMainLooper();
        assertTrue(menu.isOpen());
        assertTrue(item.isAttachedToWindow());

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(menu.isOpen());
        assertFalse(item.isAttachedToWindow());
    }
}
