package app.ui.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows views as draggable overlay windows. While one is dragged, the TrashView
 * rises at the bottom of the screen; a view dropped on it is removed when the trash has closed,
 * and the listener's onFinish follows. A touch that does not move past the touch slop is a tap
 * and goes to the view's click listener.
 */
public class FloatingButtonManager implements OverlayListener {
    /** Display mode: the floating views are always shown. */
    public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
    /** Display mode: the floating views are hidden. */
    public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;

    private final FloatingButtonListener listener;
    private final WindowManager windowManager;
    private final TrashView trash;
    private final List<View> floatingViews = new ArrayList<>();
    private final Rect trashBounds = new Rect();
    private final int touchSlop;
    private int displayMode = DISPLAY_MODE_SHOW_ALWAYS;
    /**
     * The view dropped on the trash, held until onStateEnd; while set, every drag listener
     * swallows its touches.
     */
    private View finishingView;

    public static class Options {
        public int initialX;
        public int initialY;
    }

    public FloatingButtonManager(Context context, FloatingButtonListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trash = new TrashView(context);
        trash.setListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        // Any mode other than HIDE_ALWAYS shows the views.
        boolean visible = displayMode != DISPLAY_MODE_HIDE_ALWAYS;
        for (View view : floatingViews) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // With no views the listener hears nothing.
        if (!floatingViews.isEmpty()) {
            listener.onVisibilityChanged(visible);
        }
    }

    /** The trash icon shown while a view is dragged. */
    public void setFixedTrashIcon(int resId) {
        trash.setIconResource(resId);
    }

    /** The trash icon that grows under a view held over the trash. */
    public void setActionTrashIcon(int resId) {
        trash.setPreviewResource(resId);
    }

    public List<View> getFloatingViews() {
        // The live list, not a copy; changing it skips the window bookkeeping done here.
        return floatingViews;
    }

    public void addFloatingView(View view, Options options) {
        WindowManager.LayoutParams params = overlayParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.x = options.initialX;
        params.y = options.initialY;
        view.setVisibility(displayMode != DISPLAY_MODE_HIDE_ALWAYS ? View.VISIBLE : View.GONE);
        view.setOnTouchListener(new DragListener(params));
        // The trash window is added with the first view and removed with the last, so it is
        // attached exactly while floatingViews is non-empty.
        if (floatingViews.isEmpty()) {
            windowManager.addView(trash, trash.getWindowParams());
        }
        windowManager.addView(view, params);
        floatingViews.add(view);
    }

    public void removeAllFloatingViews() {
        // Iterates a copy because removeFloatingView removes from floatingViews.
        for (View view : new ArrayList<>(floatingViews)) {
            removeFloatingView(view);
        }
    }

    private void removeFloatingView(View view) {
        // A view not managed here, or already removed, is ignored.
        if (!floatingViews.remove(view)) {
            return;
        }
        windowManager.removeViewImmediate(view);
        if (floatingViews.isEmpty()) {
            // hide drops pending trash messages before the trash window goes.
            trash.hide();
            windowManager.removeViewImmediate(trash);
        }
    }

    /** A non-focusable overlay window of the given size, placed from the screen's top left. */
    static WindowManager.LayoutParams overlayParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    /**
     * Whether a screen point lies on the trash. The trash window sits at the bottom, and its
     * bounds count x from the window's left edge and y upward from the screen's bottom edge.
     */
    boolean isOverTrash(float rawX, float rawY) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        trash.computeTouchBounds(trashBounds);
        // On a 2000 px tall screen a touch at rawY 1900 is tested at y = 100, 100 px above the
        // bottom.
        return trashBounds.contains((int) (rawX - trash.getWindowParams().x),
                (int) (metrics.heightPixels - rawY));
    }

    @Override
    public void onStateStart(int state) {
    }

    /** The trash has closed: a view dropped on it is removed now. */
    @Override
    public void onStateEnd(int state) {
        // Cleared before removal so the drag listeners take touches again.
        View view = finishingView;
        finishingView = null;
        if (view != null) {
            removeFloatingView(view);
            listener.onFinish();
        }
    }

    private class DragListener implements View.OnTouchListener {
        private final WindowManager.LayoutParams params;
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private boolean dragging;
        private boolean overTrash;

        DragListener(WindowManager.LayoutParams params) {
            this.params = params;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A view dropped on the trash takes no touch until the trash has closed.
            if (finishingView != null) {
                return true;
            }
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downRawX = rawX;
                downRawY = rawY;
                downX = params.x;
                downY = params.y;
                dragging = false;
                overTrash = false;
                // Sizes the trash preview to this view on every press, before any scale animation
                // uses it.
                trash.setTargetScale(view.getWidth(), view.getHeight(), 1f);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Movement within the touch slop keeps the touch a tap.
                if (!dragging && Math.hypot(rawX - downRawX, rawY - downRawY) > touchSlop) {
                    dragging = true;
                    listener.onTouchStarted();
                }
                if (dragging) {
                    // Moves by the finger's offset from the press, so the grabbed point stays
                    // under the finger.
                    params.x = downX + (int) (rawX - downRawX);
                    params.y = downY + (int) (rawY - downRawY);
                    windowManager.updateViewLayout(view, params);
                    listener.onPositionChanged();
                    boolean over = isOverTrash(rawX, rawY);
                    // Animates only when the finger crosses the trash edge, not on every move.
                    if (over != overTrash) {
                        overTrash = over;
                        trash.startScaleAnimation(over);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Only a real drag released over the trash drops the view; it is hidden now and
                // removed in onStateEnd once the trash has closed.
                if (dragging && action == MotionEvent.ACTION_UP && isOverTrash(rawX, rawY)) {
                    finishingView = view;
                    view.setVisibility(View.INVISIBLE);
                } else if (!dragging && action == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                listener.onTouchFinished();
            }
            // Every event, including the release above, goes to the trash so it opens and closes
            // with the gesture.
            trash.handleTouch(event, rawX, rawY);
            // Consumes every event, so clicks reach the view only through performClick above.
            return true;
        }
    }
}
