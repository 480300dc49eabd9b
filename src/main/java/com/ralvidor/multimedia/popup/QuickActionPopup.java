/*
 * Builds a popup menu of action items pointed at by an arrow, laid out in a horizontal or vertical
 * track chosen at construction. The constructor inflates the matching layout through initLayout,
 * addAction appends one inflated row per ActionItem with separators between horizontal items, and
 * showAt measures the content, picks the side and left edge that fit the screen, aims the arrow
 * and opens the window. Item clicks go to the ItemClickListener and close the popup unless the
 * item is sticky. The actionDismissed flag, shared by the click handler, showAt and onDismiss,
 * keeps the DismissCallback silent when a click closed the popup.
 */
package com.ralvidor.multimedia.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvidor.video.R;

import java.util.ArrayList;
import java.util.List;

public class QuickActionPopup extends BasePopup implements PopupWindow.OnDismissListener {

	public static final int HORIZONTAL = 0;
	
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	private View rootView;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private LayoutInflater inflater;
	private ViewGroup trackContainer;
	private ScrollView scrollView;
	/**
	 * Next child slot in trackContainer for addAction; grows by one per item and one more per
	 * horizontal separator.
	 */
	private int insertIndex;
	private boolean actionDismissed;
	
	private List<ActionItem> actions = new ArrayList<ActionItem>();	
	private DismissCallback dismissListener;
	private ItemClickListener itemClickListener;

	private View anchorView;
	/**
	 * Filled only while still zero, so the width measured on the first showAt is reused by later
	 * showings.
	 */
	private int popupWidth = 0;
	private int orientation;
	private int animationMode;
	/**
	 * Count of added items, which is also the list index each item's click handler captures.
	 */
	private int itemCount;

	/**
	 * Constructor.
	 *
	 * @param context Context
	 */
    public QuickActionPopup(Context context, int orientation) {
		super(context);

		this.orientation = orientation;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Any orientation other than HORIZONTAL gets the vertical popup and row layouts.
		if (this.orientation == HORIZONTAL) {
			initLayout(R.layout.popup_horizontal);
		}
		else {
			initLayout(R.layout.popup_vertical);
		}

		animationMode = ANIM_AUTO;
		itemCount = 0;
    }

	/**
	 * Picks the window animation from animationMode and the side; onTop selects the PopUp styles,
	 * otherwise PopDown, and an unknown mode leaves the style unchanged.
	 */
	private void applyAnimation(int deviceWidth, int arrowPosX, boolean onTop) {

		// arrowPosX is a screen x (showAt passes the anchor rect's center), shifted left by half
		// the arrow width.
		final int arrowLeft = arrowPosX - arrowUp.getMeasuredWidth() / 2;

		switch (animationMode) {
			case ANIM_GROW_FROM_LEFT:
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				break;

			case ANIM_GROW_FROM_RIGHT:
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				break;

			case ANIM_GROW_FROM_CENTER:
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				break;

			case ANIM_REFLECT:
				popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
				break;

			case ANIM_AUTO:
				// Splits the screen in quarters: arrowLeft up to a quarter grows from the left,
				// strictly inside the middle half from the center, otherwise from the right. Width
				// 1080 gives bounds 270 and 810, so arrowLeft 900 picks the right style.
				if (arrowLeft <= (deviceWidth / 4)) {
					popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				} else {
					if (arrowLeft > (deviceWidth / 4) && arrowLeft < ((deviceWidth / 4) * 3)) {
						popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
					} else {
						popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
					}
				}
				break;
		}

	}

	/**
	 * Set arrow drawable position.
	 *
	 * @param requestedX distance from left screen
	 */
	private void setArrowPosition(int direction, int requestedX) {
		// direction is an arrow view id: arrow_up shows the up arrow and hides the down one, and
		// any other id does the reverse.
		View activeArrow = (direction == R.id.arrow_up) ? arrowUp : arrowDown;
		View hideArrow = (direction == R.id.arrow_up) ? arrowDown : arrowUp;
		int arrowWidth = arrowUp.getMeasuredWidth();

		activeArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)activeArrow.getLayoutParams();
		// Centers the arrow on requestedX, an offset from the popup's left edge, using the up
		// arrow's width for either arrow.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Add action item.
	 *
	 */
	public void addAction(ActionItem action) {
		// The action joins the list before its row exists, keeping its list position equal to the
		// itemCount the click handler captures.
		actions.add(action);
		
		String title = action.getTitle();
		Drawable icon = action.getIcon();

		View container;

		if (orientation == HORIZONTAL) {
			container = inflater.inflate(R.layout.action_item_horizontal, null);
		}
		else {
			container = inflater.inflate(R.layout.action_item_vertical, null);
		}

		ImageView img = container.findViewById(R.id.iv_icon);
		TextView text = container.findViewById(R.id.tv_title);

		// A null icon or title hides that view, so a row can be icon-only or text-only.
		if (icon != null) {
			img.setImageDrawable(icon);
		}
		else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		}
		else {
			text.setVisibility(View.GONE);
		}
		
		// The handler reports this list position, not the row's child index, which separators
		// shift.
		final int index = itemCount;
		final int actionId = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickActionPopup.this, index, actionId);
				}

				// actionDismissed is set before dismiss() so onDismiss skips the DismissCallback;
				// the item listener has already run by then.
				if (!getAction(index).isSticky()) {
					actionDismissed = true;

					dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Horizontal tracks get a separator before every item but the first: three items land in
		// slots 0, 2 and 4 with separators in 1 and 3, leaving insertIndex at 5.
		if (orientation == HORIZONTAL && itemCount != 0) {
			View separator = inflater.inflate(R.layout.horiz_separator, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			separator.setLayoutParams(params);
			separator.setPadding(5, 0, 5, 0);

			trackContainer.addView(separator, insertIndex);

			insertIndex++;
		}

		// Inserting at insertIndex keeps rows in added order, ahead of any children the layout
		// already placed in the track.
		trackContainer.addView(container, insertIndex);
		
		itemCount++;
		insertIndex++;
	}

	/**
	 * Get action item at an index.
	 *
	 * @param index Index of item (position from callback)
	 *
	 * @return  Action Item at the position
	 */
	public ActionItem getAction(int index) {
		return actions.get(index);
	}

	/**
	 * Set listener for action item clicked.
	 *
	 * @param listener	Listener
	 */
	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	
	/**
	 * Set listener for on popup dismissed.
	 *
	 * @param listener	Listener.
	 */
    public void setDismissCallback(DismissCallback listener) {
        // Makes this popup the window's dismiss listener, so onDismiss runs only after this call;
        // a later setOnDismissListener call replaces it.
        setOnDismissListener(this);
        dismissListener = listener;
    }
    
    public void setBackgroundColor(int color) {
    	scrollView.setBackgroundColor(color);
    }

    /**
     * The layout must hold the tracks, both arrows and the scroller, or later calls fail on a null
     * view; setContentView also stores the root for BasePopup.show.
     */
    public void initLayout(int layoutId) {
        rootView = (ViewGroup) inflater.inflate(layoutId, null);
        trackContainer = rootView.findViewById(R.id.tracks);
        
		arrowDown = rootView.findViewById(R.id.arrow_down);
		arrowUp = rootView.findViewById(R.id.arrow_up);
		scrollView = rootView.findViewById(R.id.scroller);

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(rootView);
    }

    /**
     * Places and opens the popup at a point inside the anchor: picks the side with more room, caps
     * the scroller height when the content is taller than that room, and keeps the left edge on
     * screen.
     */
    public void showAt(View anchor, int x, int y) {
    	
    	/**
		 * Displays quickaction popup.
		 *
		 * @param anchor {@link View} for popup show at location.
		 * @param x Arrow position x-axis
		 * @param y Arrow position y-axis
		 */
		anchorView = anchor;
		
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		Rect anchorRect;

		// x and y are offsets in the anchor; adding its screen location makes them screen
		// coordinates.
		x += location[0];
		y += location[1];

		int menuTopY = y;

		int deviceWidth;
		int deviceHeight;
		int arrowWidth;
		int arrowHeight;

		arrowWidth = arrowDown.getMeasuredWidth();
		arrowHeight = arrowDown.getMeasuredHeight();
		
		// Centers the arrow box on the point along x for horizontal popups and along y otherwise.
		if (orientation == HORIZONTAL) {
			x   = x - ( arrowWidth / 2);
		}
		else {
			y = y - ( arrowHeight / 2);
		}

		// popup position

		this.show();

		// Reset after show() so a click that closed an earlier showing does not silence this
		// showing's DismissCallback.
		actionDismissed = false;

		int[] anchorLocation = new int[2];

		anchorLocation[0] = x;
		anchorLocation[1] = y;

		// An arrow-sized box at the adjusted point; its center and edges drive every placement
		// choice below.
		anchorRect = new Rect(anchorLocation[0],
				anchorLocation[1],
				anchorLocation[0] + arrowWidth,
				anchorLocation[1] + arrowHeight);
		
		// Auto size scrollview height
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = rootView.getMeasuredHeight();

		if (popupWidth == 0) {
			popupWidth = rootView.getMeasuredWidth();
		}

		// Get Screen info
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;

		// Compute left position of popup
		int popupLeft = anchorRect.left;

		// Window exceeds device width

		if (popupLeft + popupWidth > deviceWidth) {
			// Past the right edge the popup shifts left until its right edge meets the box's, then
			// clamps at 0. Screen 1080, popupWidth 400, box 900..940: 1300 > 1080, so popupLeft =
			// 900 - 360 = 540.
			popupLeft = popupLeft - (popupWidth - anchorRect.width());

			if (popupLeft < 0) {
				popupLeft = 0;
			}
		}
		else {
			// Otherwise the popup stays at the box's left, or is centered on the box when the box
			// is wider.
			if (anchorRect.width() > popupWidth) {
				popupLeft = anchorRect.centerX() - (popupWidth / 2);
			}
		}

		// Arrow offset inside the popup; in the example above 920 - 540 = 380.
		int arrowPos = anchorRect.centerX() - popupLeft;

		int dyTop		= anchorRect.top;
		int dyBottom	= deviceHeight - anchorRect.bottom;

		// The popup goes on the side with more room; a tie puts it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// Too tall for the room above: the scroller is capped at that room minus the arrow and
			// the window sits 15 pixels from the top; otherwise its bottom meets y. Height 1920,
			// top 1500, rootHeight 600 gives menuTopY = 900.
			if (rootHeight > dyTop) {
				menuTopY = 15;
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = dyTop - arrowHeight;
			} else {
				menuTopY = y - rootHeight;
			}
		} else {
			// Below, the window starts one arrow height under y and the scroller is capped at the
			// remaining height when content would overflow it.
			menuTopY = y + arrowHeight;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = dyBottom;
			}
		}

		// Above the anchor the down arrow points at it; below it, the up arrow.
		setArrowPosition((onTop ? R.id.arrow_down : R.id.arrow_up), arrowPos);

		applyAnimation(deviceWidth, anchorRect.centerX(), onTop);

    	// popupLeft and menuTopY are screen coordinates, hence NO_GRAVITY.
    	popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popupLeft, menuTopY);
    }

	/**
	 * Listener for window dismiss.
	 *
	 */
    public static interface DismissCallback {
		void onDismiss();
	}

	/**
	 * Listener for item click.
	 *
     */
    public static interface ItemClickListener {
		void onItemClick(QuickActionPopup popup, int position, int actionId);
	}

	@Override
	public void onDismiss() {
		// Forwards only closes not caused by an item click, such as an outside touch or a direct
		// dismiss().
		if (!actionDismissed) {
			if (dismissListener != null) {
                dismissListener.onDismiss();
            }
		}
	}

}
