package app.ui.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fan of item views around an anchor view. Tapping the anchor opens the items on an arc from
 * startAngle to endAngle (degrees, 0 pointing right, positive downward) and closes them again.
 * Each item is its own overlay window, placed from the anchor's window position.
 */
public class BubbleMenu {
    private static final int RADIUS_DP = 90;
    private static final long CLOSE_DURATION_MS = 150;

    private final View anchor;
    private final List<Item> items;
    private final int startAngle;
    private final int endAngle;
    private final StateListener stateListener;
    private final WindowManager windowManager;
    private final int radius;
    private boolean open;
    /**
     * Stored even while closed, so items added by the next open start in the matching visibility.
     */
    private boolean visible = true;

    public interface StateListener {
        void onMenuOpened(BubbleMenu menu);

        void onMenuClosed(BubbleMenu menu);
    }

    private static class Item {
        final View view;
        final WindowManager.LayoutParams params;

        Item(View view, int width, int height) {
            this.view = view;
            params = FloatingButtonManager.overlayParams(width, height);
        }
    }

    private BubbleMenu(Builder builder) {
        anchor = builder.anchor;
        items = builder.items;
        startAngle = builder.startAngle;
        endAngle = builder.endAngle;
        stateListener = builder.stateListener;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        // Fixed in pixels at build time; 90 dp at density 2 gives 180 px.
        radius = (int) (RADIUS_DP * builder.context.getResources().getDisplayMetrics().density);
        // This replaces any click listener the anchor had; a null anchor fails here.
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the anchor toggles the menu.
                if (open) {
                    close(true);
                } else {
                    open();
                }
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    private void open() {
        for (Item item : items) {
            // An item still fading out from the last close leaves its window first.
            item.view.animate().cancel();
            removeItem(item);
            item.view.setAlpha(1f);
            item.view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Positions are computed before addView, so each window appears at its arc spot at once.
        placeItems();
        for (Item item : items) {
            windowManager.addView(item.view, item.params);
        }
        // Set only after every window is added, and before the listener hears of it.
        open = true;
        if (stateListener != null) {
            stateListener.onMenuOpened(this);
        }
    }

    /**
     * Spreads the items evenly over the arc, centred at radius from the anchor's centre. A single
     * item sits at the middle of the arc.
     */
    private void placeItems() {
        ViewGroup.LayoutParams anchorParams = anchor.getLayoutParams();
        int anchorX = 0;
        int anchorY = 0;
        // An anchor that is not an overlay window counts as sitting at 0,0, the screen's top left.
        if (anchorParams instanceof WindowManager.LayoutParams) {
            anchorX = ((WindowManager.LayoutParams) anchorParams).x;
            anchorY = ((WindowManager.LayoutParams) anchorParams).y;
        }
        float centerX = anchorX + anchor.getWidth() / 2f;
        float centerY = anchorY + anchor.getHeight() / 2f;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Item item = items.get(i);
            // With the default 180 to 270 and three items the angles are 180, 225 and 270: left,
            // up-left and straight up, since a negative sine lowers y.
            double angle = count == 1 ? (startAngle + endAngle) / 2.0
                    : startAngle + (endAngle - startAngle) * i / (double) (count - 1);
            double radians = Math.toRadians(angle);
            // Half the item size is subtracted so the item's centre, not its corner, lands on the
            // arc point.
            item.params.x = (int) (centerX + radius * Math.cos(radians) - item.params.width / 2f);
            item.params.y = (int) (centerY + radius * Math.sin(radians) - item.params.height / 2f);
        }
    }

    /**
     * Removes the items; animated, they fade out first. The listener hears of it at once.
     */
    public void close(boolean animated) {
        // Closing a closed menu does nothing, so the listener never hears two closes in a row.
        if (!open) {
            return;
        }
        // Cleared before the fade ends, so a tap during the fade reopens; open() then cancels the
        // fade and removes the window itself.
        open = false;
        for (final Item item : items) {
            if (animated) {
                item.view.animate().alpha(0f).setDuration(CLOSE_DURATION_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeItem(item);
                    }
                });
            } else {
                removeItem(item);
            }
        }
        if (stateListener != null) {
            stateListener.onMenuClosed(this);
        }
    }

    private void removeItem(Item item) {
        // A view not attached is skipped, so removing an item twice does nothing.
        if (item.view.getParent() != null) {
            windowManager.removeViewImmediate(item.view);
        }
    }

    /** Closes the menu at once, without animation. */
    public void dismiss() {
        close(false);
    }

    /** Shows or hides the open items, following the anchor's visibility. */
    public void setVisible(boolean visible) {
        // Kept even while closed so the next open uses it.
        this.visible = visible;
        if (open) {
            for (Item item : items) {
                item.view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Moves the open items after the anchor's window moved. */
    public void updatePosition() {
        if (!open) {
            return;
        }
        placeItems();
        for (Item item : items) {
            // updateViewLayout throws for a view that is not attached, so only attached items are
            // moved.
            if (item.view.getParent() != null) {
                windowManager.updateViewLayout(item.view, item.params);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Item> items = new ArrayList<>();
        /**
         * The default arc runs from left (180) to straight up (270).
         */
        private int startAngle = 180;
        private int endAngle = 270;
        private View anchor;
        private StateListener stateListener;

        /**
         * Items are always overlay windows, which is what systemOverlay asks for; the menu has no
         * other mode.
         */
        public Builder(Context context, boolean systemOverlay) {
            this.context = context;
        }

        public Builder addSubActionView(View view, int width, int height) {
            // Items keep the order they were added in; the first sits at startAngle, the last at
            // endAngle.
            items.add(new Item(view, width, height));
            return this;
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder attachTo(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setStateChangeListener(StateListener stateListener) {
            this.stateListener = stateListener;
            return this;
        }

        public BubbleMenu build() {
            return new BubbleMenu(this);
        }
    }
}
