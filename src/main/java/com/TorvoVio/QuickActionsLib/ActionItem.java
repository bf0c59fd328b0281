package com.TorvoVio.QuickActionsLib;

import android.graphics.drawable.Drawable;

/**
 * One action of a ToolActionBar: its id, title and icon (the icon may be null).
 */
public class ActionItem {
	private int actionId = -1;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
