/*
 * Shows a full-width translucent overlay window pinned to the screen bottom, holding a gradient
 * shadow and a centred frame with an icon and a preview image. Touches passed to handleTouch
 * become state messages on AnimationHandler. Open fades the shadow in and moves the frame toward a
 * spot derived from the touch point, close fades and slides it back, and force close snaps it away
 * at once. Open and close re-post themselves every 17 ms until they finish or are removed.
 * setTargetScale prepares the preview's animators and padding for startScaleAnimation, and
 * getCenterX/Y and computeTouchBounds report where the visible image sits.
 */
package app.ui.overlay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
class TrashView extends FrameLayout
        implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Read once, when the class is loaded.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private final ViewGroup container;
    private final FrameLayout contentFrame;
    private final ImageView iconImage;
    private final ImageView previewImage;
    private final FrameLayout shadowLayer;
    private final DisplayMetrics displayMetrics;
    private final WindowManager windowManager;
    /**
     * The same object is returned by getWindowParams; updateLayoutPosition changes x and y in
     * place and then pushes them through updateViewLayout.
     */
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Holds this view only through a weak reference.
     */
    private final AnimationHandler handler;

    /**
     * Intrinsic size of the preview drawable; zero until setPreviewResource finds one. While
     * either is zero, scaling is skipped and the geometry methods measure the icon instead.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Target scale of the preview, computed by setTargetScale and reapplied by resetScale(true).
     */
    private float scale;
    /**
     * Set true here; the handler animates only while isActive returns it.
     */
    private boolean visible;
    private ObjectAnimator scaleInAnimator;
    private ObjectAnimator scaleOutAnimator;
    private OverlayListener listener;

    TrashView(Context context) {
        super(context);

        windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);

        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        handler = new AnimationHandler(this);

        visible = true;

        int windowType;
        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older releases get the
        // priority phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.type = windowType;
        // Not focusable or touchable, so touches fall through to windows below; this view learns
        // of touches only through handleTouch.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // With BOTTOM|LEFT gravity, layoutParams.x is measured from the left edge and y from the
        // bottom.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        container = new FrameLayout(context);

        contentFrame = new FrameLayout(context);

        iconImage = new ImageView(context);

        previewImage = new ImageView(context);

        shadowLayer = new FrameLayout(context);
        // The shadow starts fully transparent; the open state fades it in.
        shadowLayer.setAlpha(0f);

        // The gradient runs from transparent at the top to partly opaque black at the bottom.
        int[] gradientColors = new int[] {0x00000000, 0x50000000};
        GradientDrawable gradient =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        // setBackground only exists from Jelly Bean; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            shadowLayer.setBackgroundDrawable(gradient);
        } else {
            shadowLayer.setBackground(gradient);
        }

        // The shadow is 164 dp high: with density 2.0 that is 328 px.
        container.addView(shadowLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (164f * displayMetrics.density)));

        LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER;
        contentFrame.addView(previewImage, imageParams);

        LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        // Added after the preview, so the icon draws on top of it; both are centred in the frame.
        contentFrame.addView(iconImage, iconParams);

        LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        container.addView(contentFrame, frameParams);

        addView(container);

        // Runs once before the first draw to push the content out of sight (see onPreDraw).
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    private void cancelAnimations() {
        if (scaleInAnimator != null && scaleInAnimator.isStarted()) {
            scaleInAnimator.cancel();
        }
        if (scaleOutAnimator != null && scaleOutAnimator.isStarted()) {
            scaleOutAnimator.cancel();
        }
    }

    private boolean hasImageSize() {
        return imageWidth != 0 && imageHeight != 0;
    }

    /**
     * Animators are cancelled first; otherwise a running one would overwrite the scale set here on
     * its next frame.
     */
    private void resetScale(boolean shouldScale) {
        cancelAnimations();

        previewImage.setScaleX(shouldScale ? scale : 1f);
        previewImage.setScaleY(shouldScale ? scale : 1f);
    }

    /**
     * Re-reads the display metrics, so a rotation picks up the new width. Because the window is
     * MATCH_PARENT, x is usually (1080 - 1080) / 2 = 0 on a 1080 px display. updateViewLayout
     * throws if the view is not attached, and that case is only logged.
     */
    private void updateLayoutPosition() {
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        layoutParams.x = (displayMetrics.widthPixels - getWidth()) / 2;
        layoutParams.y = 0;

        // The bounds depend on measured sizes, so they are recomputed on every size or
        // configuration change.
        handler.updateBounds();

        try {
            windowManager.updateViewLayout(TrashView.this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scale is the larger of the two ratios. With deltaX 300, deltaY 200, a 100x100 image and
     * factor 1.2: max(3.6, 2.4) = 3.6, padding (3.6 - 1) * 100 / 2 + 0.5 = 130.5, so 130 px on
     * each side. Each call builds new animators in place of the old ones.
     */
    void setTargetScale(float deltaX, float deltaY, float factor) {
        if (!hasImageSize()) {
            return;
        }

        // Stored for the open state, which shifts the touch-position fractions by these amounts.
        handler.rangeY = deltaY;
        handler.rangeX = deltaX;

        scale = Math.max(deltaX / imageWidth * factor, deltaY / imageHeight * factor);

        scaleInAnimator = ObjectAnimator.ofPropertyValuesHolder(previewImage,
                PropertyValuesHolder.ofFloat(ImageView.SCALE_X, scale),
                PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, scale));
        scaleInAnimator.setInterpolator(new OvershootInterpolator());
        scaleInAnimator.setDuration(200);

        scaleOutAnimator = ObjectAnimator.ofPropertyValuesHolder(previewImage,
                PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 1));
        scaleOutAnimator.setInterpolator(new OvershootInterpolator());
        scaleOutAnimator.setDuration(200);

        // Adding 0.5 rounds to the nearest pixel; max clamps the padding to 0 when scale is below
        // 1.
        int paddingX = Math.max((int) ((scale - 1f) * imageWidth / 2f + 0.5f), 0);
        int paddingY = Math.max((int) ((scale - 1f) * imageHeight / 2f + 0.5f), 0);
        previewImage.setPadding(paddingX, paddingY, paddingX, paddingY);
    }

    /**
     * Pending close and open messages are dropped first, so a delayed long-press open cannot reopen
     * the overlay after hide.
     */
    void hide() {
        handler.removeMessages(AnimationHandler.STATE_CLOSE);
        handler.removeMessages(AnimationHandler.STATE_OPEN);
        handler.sendState(AnimationHandler.STATE_FORCE_CLOSE);

        // Returns the preview to scale 1 and stops any scale animator.
        resetScale(false);
    }

    /**
     * Gives the content's horizontal centre: frame x plus left padding plus half the inner width.
     * With frame x 400, padding 130 and width 360, the result is 400 + 130 + 50 = 580.
     */
    float getCenterX() {
        ImageView view = hasImageSize() ? previewImage : iconImage;

        int padding = view.getPaddingLeft();

        int viewWidth = view.getWidth();

        int contentWidth = viewWidth - padding - view.getPaddingRight();

        return contentFrame.getX() + padding + contentWidth / 2f;
    }

    /**
     * Measured upward from the container's bottom edge, since the window is bottom-anchored. With
     * container 400, frame y 200, view height 100 and no padding: 400 - 200 - 100 + 0 + 50 = 150.
     */
    float getCenterY() {
        ImageView view = hasImageSize() ? previewImage : iconImage;

        int viewHeight = view.getHeight();

        int padding = view.getPaddingBottom();

        int contentHeight = viewHeight - padding - view.getPaddingTop();

        return container.getHeight() - contentFrame.getY() - viewHeight + padding + contentHeight / 2f;
    }

    /**
     * Fills the caller's Rect rather than allocating one. Vertical values are measured upward from
     * the container bottom, as in getCenterY. The rect spans from -containerHeight up to 4 dp
     * above the content's top edge, and reaches 30 dp past each side (60 px at density 2).
     */
    void computeTouchBounds(Rect bounds) {
        ImageView view = hasImageSize() ? previewImage : iconImage;

        float left = view.getPaddingLeft();

        float top = view.getPaddingTop();

        float width = view.getWidth() - left - view.getPaddingRight();

        float height = view.getHeight() - top - view.getPaddingBottom();

        left += contentFrame.getX();

        top = container.getHeight() - contentFrame.getY() - top - height;

        bounds.set((int) (left - 30f * displayMetrics.density), -container.getHeight(),
                (int) (left + width + 30f * displayMetrics.density),
                (int) (top + height + 4f * displayMetrics.density));
    }

    WindowManager.LayoutParams getWindowParams() {
        return layoutParams;
    }

    boolean isActive() {
        return visible;
    }

    void handleTouch(MotionEvent event, float rawX, float rawY) {
        int action = event.getAction();
        // A press starts the open animation only after the system long-press delay.
        if (action == MotionEvent.ACTION_DOWN) {
            // Stored for the open state, which derives the content position from it.
            handler.setTouchPoint(rawX, rawY);

            // Removing STATE_CLOSE also halts a close that is already animating, since each close
            // frame continues only by re-posting itself.
            handler.removeMessages(AnimationHandler.STATE_CLOSE);
            handler.sendStateDelayed(AnimationHandler.STATE_OPEN, LONG_PRESS_TIMEOUT);
        } else if (action == MotionEvent.ACTION_MOVE) {
            handler.setTouchPoint(rawX, rawY);

            // Dragging starts open at once. The check keeps each move from restarting an open
            // animation that is already running.
            if (!handler.isState(AnimationHandler.STATE_OPEN)) {
                handler.removeMessages(AnimationHandler.STATE_OPEN);
                handler.sendState(AnimationHandler.STATE_OPEN);
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Release or cancel drops any pending open and animates the content back out.
            handler.removeMessages(AnimationHandler.STATE_OPEN);
            handler.sendState(AnimationHandler.STATE_CLOSE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutPosition();
    }

    @Override
    public boolean onPreDraw() {
        // Removes itself so this runs only before the first draw.
        getViewTreeObserver().removeOnPreDrawListener(TrashView.this);

        // Shifts the content down by its own height, below its laid-out spot, until the open state
        // moves it.
        contentFrame.setTranslationY(contentFrame.getMeasuredHeight());

        // Returning true lets this frame draw.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Also covers the first layout, when the width becomes known and the bounds can be
        // measured.
        updateLayoutPosition();
    }

    void setPreviewResource(int resId) {
        previewImage.setImageResource(resId);

        // If the drawable is null, the earlier image size stays.
        Drawable drawable = previewImage.getDrawable();
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
    }

    void setIconResource(int resId) {
        iconImage.setImageResource(resId);
    }

    /**
     * Plays the animators built by setTargetScale; without an image size it does nothing, and the
     * other animator is cancelled so the two do not fight.
     */
    void startScaleAnimation(boolean isShowing) {
        if (!hasImageSize()) {
            return;
        }

        cancelAnimations();

        ObjectAnimator animator = isShowing ? scaleInAnimator : scaleOutAnimator;
        animator.start();
    }

    void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Static and weakly referenced, so queued messages do not keep the view alive. Built with the
     * no-arg Handler constructor, it binds to the looper of the thread that creates the view.
     */
    static class AnimationHandler extends Handler {
        /**
         * These codes match OverlayListener; state 0 means idle.
         */
        private static final int STATE_OPEN = 1;
        private static final int STATE_CLOSE = 2;
        private static final int STATE_FORCE_CLOSE = 3;

        /**
         * The fade lasts 200 ms, and the open movement only begins once it ends; the bounce
         * movement then runs for 400 ms.
         */
        private static final float DURATION_INIT = 200f;
        private static final float DURATION_INTERPOLATE = 400f;

        private final WeakReference<TrashView> overlayWeakReference;

        private final OvershootInterpolator bounceInterpolator;
        /**
         * Target offsets for the content's translation, set by updateBounds.
         */
        private final Rect bounds;

        /**
         * startTime, startAlpha and startY are captured on the first frame of each state and used
         * by every later frame of it.
         */
        private long startTime;
        private int state;

        private float startAlpha;
        private float startY;
        private float travelHeight;
        private float touchY;
        private float touchX;
        private float rangeY;
        private float rangeX;

        AnimationHandler(TrashView overlay) {
            overlayWeakReference = new WeakReference<>(overlay);

            state = 0;

            bounds = new Rect();
            bounceInterpolator = new OvershootInterpolator(1f);
        }

        // arg1 is 1 for the first frame of a state and 2 for each following frame
        private static Message obtainMessage(int state, int phase) {
            // Takes a Message from the shared pool instead of allocating one.
            Message message = Message.obtain();
            message.what = state;
            message.arg1 = phase;
            return message;
        }

        boolean isState(int state) {
            return this.state == state;
        }

        /**
         * With density 2, halfWidth is 44 px. A 328 px shadow and a 200 px frame give centerY =
         * (200 - 328) / 2 + 8 = -56, so bounds is (-44, -56, 44, 200), its height is 256 and
         * travelHeight is 65.6.
         */
        void updateBounds() {
            TrashView overlay = overlayWeakReference.get();
            if (overlay == null) {
                return;
            }

            float density = overlay.displayMetrics.density;

            float halfWidth = density * 22f;

            float shadowHeight = overlay.shadowLayer.getMeasuredHeight();

            int frameHeight = overlay.contentFrame.getMeasuredHeight();

            // Subtracting density * -4 adds 4 dp.
            int centerY = (int) ((frameHeight - shadowHeight) / 2f - density * -4f);

            bounds.set((int) -halfWidth, centerY, (int) halfWidth, frameHeight);

            travelHeight = shadowHeight * 0.2f;
        }

        void sendState(int state) {
            sendMessage(obtainMessage(state, 1));
        }

        void sendStateDelayed(int state, long delay) {
            // Uses uptime, the clock sendMessageAtTime expects.
            sendMessageAtTime(obtainMessage(state, 1), SystemClock.uptimeMillis() + delay);
        }

        void setTouchPoint(float x, float y) {
            touchX = x;
            touchY = y;
        }

        @Override
        public void handleMessage(Message message) {
            // If the view has been collected, every queued state is cleared so the loop stops.
            TrashView overlay = overlayWeakReference.get();
            if (overlay == null) {
                removeMessages(STATE_OPEN);
                removeMessages(STATE_CLOSE);
                removeMessages(STATE_FORCE_CLOSE);
                return;
            }

            // While inactive, a message is dropped without re-posting, which ends that animation.
            if (overlay.isActive()) {
                int state = message.what;
                int phase = message.arg1;

                FrameLayout shadow = overlay.shadowLayer;
                FrameLayout content = overlay.contentFrame;

                OverlayListener listener = overlay.listener;

                DisplayMetrics metrics = overlay.displayMetrics;
                float displayWidth = metrics.widthPixels;

                float offsetX = overlay.layoutParams.x;

                // state changes only here, so isState reports the latest state to start.
                if (phase == 1) {
                    startTime = SystemClock.uptimeMillis();
                    startAlpha = shadow.getAlpha();
                    startY = content.getTranslationY();

                    this.state = state;

                    if (listener != null) {
                        listener.onStateStart(state);
                    }
                }

                float elapsed = SystemClock.uptimeMillis() - startTime;

                // Open never ends by itself: it re-posts until handleTouch or hide removes its
                // messages.
                if (state == STATE_OPEN) {
                    if (shadow.getAlpha() < 1f) {
                        float percent = Math.min(elapsed / DURATION_INIT, 1f);

                        // Linear fade from the current alpha: starting at 0.5, after 100 ms the
                        // result is 0.5 + 0.5 = 1.0.
                        float adjustedAlpha = percent + startAlpha;

                        shadow.setAlpha(Math.min(adjustedAlpha, 1f));
                    }

                    if (elapsed >= DURATION_INIT) {
                        float displayHeight = metrics.heightPixels;

                        // Horizontal fraction of the touch: touchX 540, rangeX 0 and width 1080
                        // give 0.5, so x = offsetX + 0.5 * 88 - 44 = offsetX.
                        float newOffsetX = (touchX + rangeX) / (displayWidth + rangeX);

                        newOffsetX = offsetX + newOffsetX * bounds.width() + bounds.left;

                        // Doubled and capped, so every touch in the lower half of the display
                        // gives 1. touchY 500 on a 2000 px display gives 0.5 and travel 65.6 * 0.5
                        // + 256 - 65.6 = 223.2, which ends at 200 - 223.2 = -23.2.
                        float newOffsetY = (touchY + rangeY) * 2f / (displayHeight + rangeY);

                        newOffsetY = Math.min(newOffsetY, 1f);

                        float adjustedTravel = travelHeight * newOffsetY + bounds.height() - travelHeight;

                        float percent = Math.min((elapsed - DURATION_INIT) / DURATION_INTERPOLATE, 1f);

                        // Tension 1 makes the move pass its target slightly before settling when
                        // percent reaches 1.
                        newOffsetY = bounds.bottom - adjustedTravel * bounceInterpolator.getInterpolation(percent);

                        content.setTranslationX(newOffsetX);
                        content.setTranslationY(newOffsetY);
                    }
                } else if (state == STATE_CLOSE) {
                    float percent = Math.min(elapsed / DURATION_INIT, 1f);

                    // Fades out linearly from the alpha open left: starting at 1, after 50 ms the
                    // result is 0.75.
                    float reducedAlpha = Math.max(startAlpha - percent, 0f);

                    shadow.setAlpha(reducedAlpha);

                    float translatePercent = Math.min(elapsed / DURATION_INIT, 1f);

                    if (percent < 1f || translatePercent < 1f) {
                        // Slides down by bounds height over 200 ms from wherever open left it,
                        // then snaps to bounds.bottom.
                        float adjustedOffset = bounds.height() * translatePercent + startY;

                        content.setTranslationY(adjustedOffset);
                    } else {
                        // On the last frame the content snaps to bounds.bottom, the state goes
                        // idle and the end is reported.
                        content.setTranslationY(bounds.bottom);

                        this.state = 0;

                        if (listener != null) {
                            listener.onStateEnd(STATE_CLOSE);
                        }

                        return;
                    }
                } else if (state == STATE_FORCE_CLOSE) {
                    // Force close finishes in one message and never re-posts.
                    shadow.setAlpha(0f);

                    content.setTranslationY(bounds.bottom);

                    this.state = 0;

                    if (listener != null) {
                        listener.onStateEnd(STATE_FORCE_CLOSE);
                    }

                    return;
                } else {
                    // Unknown codes do nothing and are not re-posted.
                    return;
                }

                // Next animation frame in about 17 ms
                sendMessageAtTime(
                        obtainMessage(state, 2),
                        SystemClock.uptimeMillis() + 17L
                );
            }
        }
    }
}
