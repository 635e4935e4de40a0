/*
 * A vertical or horizontal LinearLayout panel that reads an animation duration from its XML
 * attributes and loads a fade animation when it is built. It holds a listener that hides the panel
 * once an animation it is attached to ends. A nested SavedState parcel carries a single visibility
 * value alongside the view's base saved state.
 */
package com.Jalbetro.bestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read duration from xml, default 300ms:
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent, matching the field's initial value.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		// The TypedArray is pooled, so it must be recycled only after every attribute has been
		// read.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) { }

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel stops taking up layout space once the
			// animation finishes.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) { }
	};


	static class SavedState extends BaseSavedState {
		int visibility;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel parcel) {
			super(parcel);

			// Must read fields in exactly the order writeToParcel writes them: superclass state
			// first, then visibility.
			visibility = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);

			out.writeInt(visibility);
		}

		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
