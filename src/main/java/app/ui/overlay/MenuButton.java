package app.ui.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One item of a BubbleMenu: a fixed-size frame holding a content view over a background.
 */
public class MenuButton extends FrameLayout {
    private static final int SIZE_DP = 48;

    MenuButton(Context context) {
        super(context);
    }

    /**
     * Each build() makes a new button from the background and content set so far, with its
     * LayoutParams already set to the item size.
     */
    public static class Builder {
        private final Context context;
        private Drawable backgroundDrawable;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackgroundDrawable(Drawable backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public MenuButton build() {
            MenuButton button = new MenuButton(context);
            button.setBackground(backgroundDrawable);
            // 48 dp at density 2 gives 96 px.
            int size = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density);
            // BubbleMenu places items by the size passed to addSubActionView, not by these params.
            button.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            // The same content view goes into every button built; a view can have only one parent,
            // so each build needs its own content view.
            if (contentView != null) {
                button.addView(contentView, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            // Clickable so taps are consumed even without a click listener.
            button.setClickable(true);
            return button;
        }
    }
}
