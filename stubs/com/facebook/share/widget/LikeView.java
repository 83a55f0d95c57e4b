package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for Facebook's Like button: a tap opens the object's like dialog, whose result comes to the activity. */
public class LikeView extends Button {
	public enum Style { BUTTON }

	public enum ObjectType { PAGE }

	private String objectId;

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here; Facebook's LikeView uses the style to set its look.
	 */
	public void setLikeViewStyle(Style style) {
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
	}

	@Override
	public boolean performClick() {
		((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(objectId)), 1);
		return super.performClick();
	}
}
