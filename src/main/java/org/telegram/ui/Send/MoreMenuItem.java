package org.telegram.ui.Send;

/**
 * One entry of a wallet screen's "more" menu: its text and its icon (0 for none).
 */
public class MoreMenuItem {
	public final String text;
	public final int icon;

	public MoreMenuItem(String text, int icon) {
		this.text = text;
		this.icon = icon;
	}

	@Override
	public String toString() {
		return text;
	}
}
