/*
 * Read-only menu entry with an id, an optional title and an optional icon, which QuickActionPopup
 * turns into one clickable row.
 */
package com.ralvidor.multimedia.popup;

import android.graphics.drawable.Drawable;

public class ActionItem {
	
	/**
	 * -1 when no id is given; the no-argument constructor also leaves title and icon null.
	 */
	private int actionId = -1;
	private String title;
	private Drawable icon;
	/**
	 * QuickActionPopup keeps the popup open after a click on an item that reports sticky.
	 */
	private boolean sticky;

	public ActionItem() {
		this(-1, null, null);
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
	}

	public int getActionId() {
		return actionId;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSticky() {
		return sticky;
	}

}
