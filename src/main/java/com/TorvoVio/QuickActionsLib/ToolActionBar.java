/*
 * Shows a pop-up bar of action buttons in a PopupWindow placed next to an anchor view. The
 * constructor inflates the horizontal or vertical layout and themes its background and arrows.
 * addActionItem appends one button per action, with separators between horizontal ones. show
 * measures the bar, picks the side of the anchor with more room, shrinks the scroller if it does
 * not fit, and centres the arrow on the anchor. A click reports the action's position and id and
 * then closes the bar; the closing is forwarded to the dismiss listener.
 */
package com.TorvoVio.QuickActionsLib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Pop-up bar of actions shown under (or, when there is more room there, above) an anchor view,
 * with an arrow pointing at the anchor. Clicking an action reports it and closes the bar.
 */
public class ToolActionBar implements PopupWindow.OnDismissListener {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	// theme 0 is the dark bar, 1 the light one
	public static final int THEME_DARK = 0;
	public static final int THEME_LIGHT = 1;

	private Context mContext;
	private PopupWindow mWindow;
	private LayoutInflater mInflater;
	private View mRootView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private ViewGroup mTrack;
	private ViewGroup mScroller;
	/**
	 * The scroller's height from the layout. show restores it each time because show may shrink
	 * it.
	 */
	private int mScrollerHeight;
	private int mOrientation;
	private int mTheme;
	/**
	 * mChildPos counts actions and is the position reported on click. mInsertPos counts views in
	 * the track, separators included; after three horizontal actions the two are 3 and 5.
	 */
	private int mChildPos = 0;
	private int mInsertPos = 0;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(ToolActionBar source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	public ToolActionBar(Context context, int orientation, int theme) {
		mContext = context;
		mOrientation = orientation;
		mTheme = theme;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = mInflater.inflate(orientation == VERTICAL ? R.layout.toolbar_vertical
				: R.layout.toolbar_horizontal, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mScroller = (ViewGroup) mRootView.findViewById(R.id.scroller);
		mScrollerHeight = mScroller.getLayoutParams().height;
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		boolean light = theme == THEME_LIGHT;
		mRootView.findViewById(R.id.bg_layout).setBackgroundResource(
				light ? R.drawable.popup_holo_light : R.drawable.popup);
		mArrowUp.setImageResource(light ? R.drawable.arrow_up_holo_light : R.drawable.arrow_up);
		mArrowDown.setImageResource(light ? R.drawable.arrow_down_holo_light : R.drawable.arrow_down);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The window shows mRootView and reports its own dismissal to onDismiss.
		mWindow = new PopupWindow(context);
		mWindow.setContentView(mRootView);
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(ActionItem action) {
		View container = mInflater.inflate(mOrientation == VERTICAL ? R.layout.action_item_vertical
				: R.layout.action_item_horizontal, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		// A missing icon or title hides that view, so an action can be icon-only or text-only.
		if (action.getIcon() != null) {
			img.setImageDrawable(action.getIcon());
		} else {
			img.setVisibility(View.GONE);
		}
		if (action.getTitle() != null) {
			text.setText(action.getTitle());
			text.setTextColor(mTheme == THEME_LIGHT ? Color.BLACK : Color.WHITE);
		} else {
			text.setVisibility(View.GONE);
		}
		container.findViewById(R.id.iv_layout).setBackgroundResource(
				mTheme == THEME_LIGHT ? R.drawable.action_item_btn_light : R.drawable.action_item_btn_dark);

		// Position and id are captured now so each button's click reports the values of its own
		// action.
		final int pos = mChildPos;
		final int actionId = action.getActionId();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(ToolActionBar.this, pos, actionId);
				}
				// The bar closes after every click, after the listener has run.
				dismiss();
			}
		});
		container.setFocusable(true);
		container.setClickable(true);

		// Every horizontal action except the first gets a separator in front of it; vertical bars
		// get none.
		if (mOrientation == HORIZONTAL && mChildPos != 0) {
			mTrack.addView(mInflater.inflate(R.layout.horiz_separator, null), mInsertPos);
			mInsertPos++;
		}
		mTrack.addView(container, mInsertPos);
		mChildPos++;
		mInsertPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/**
	 * Shows the bar below the anchor, or above it when there is more room above.
	 */
	public void show(View anchor) {
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		// Restored before measuring so the measured height is the bar's full height, not one cut
		// short by an earlier show.
		mScroller.getLayoutParams().height = mScrollerHeight;
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Left-aligned with the anchor, moved left when it would leave the screen.
		int xPos = anchorRect.left;
		// A bar that would run off the right edge is moved left. With a screen 1080 wide, a bar
		// 400 wide and an anchor at x 900, xPos becomes 680. A bar wider than the screen starts at
		// 0.
		if (xPos + rootWidth > screenWidth) {
			xPos = Math.max(0, screenWidth - rootWidth);
		}
		// The arrow's offset inside the bar is the anchor's centre minus the bar's left edge; for
		// example, a centre of 960 gives 960 - 680 = 280.
		int arrowPos = anchorRect.centerX() - xPos;

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// When the room above and below is equal, the bar goes below.
		boolean onTop = dyTop > dyBottom;
		int yPos;
		ViewGroup.LayoutParams l = mScroller.getLayoutParams();
		if (onTop) {
			// If the bar is too tall to fit above, it starts at the top of the screen. The
			// scroller is then cut to the room above less the height of the down arrow.
			if (rootHeight > dyTop) {
				yPos = 0;
				l.height = dyTop - mArrowDown.getMeasuredHeight();
			} else {
				// When the bar fits, its bottom meets the anchor's top; an anchor top of 900 and a
				// bar height of 300 give y 600.
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			// Below the anchor the window always starts at the anchor's bottom; only the scroller
			// is cut when the bar is too tall.
			if (rootHeight > dyBottom) {
				l.height = dyBottom - mArrowUp.getMeasuredHeight();
			}
		}

		// Above the anchor the down arrow shows; below it, the up arrow. The other arrow is made
		// INVISIBLE, so it still takes up its space.
		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	private void showArrow(ImageView show, ImageView hide, int requestedX) {
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) show.getLayoutParams();
		// The left margin centres the arrow on requestedX; with 280 and an arrow 30 pixels wide,
		// the margin is 265.
		param.leftMargin = requestedX - show.getMeasuredWidth() / 2;
		show.setVisibility(View.VISIBLE);
		hide.setVisibility(View.INVISIBLE);
	}

	/**
	 * The bar grows out of the arrow: from the left, centre or right part of the screen, upwards
	 * when shown above the anchor and downwards when shown below it.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// The screen is split into quarters. With a width of 1080, a centre at or below 270 picks
		// the left style, at or above 810 the right style, and anything else the centre style.
		if (requestedX <= screenWidth / 4) {
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
		} else if (requestedX >= screenWidth * 3 / 4) {
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
		} else {
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
		}
	}
}
