/*
 * Pairs a FontSet.Font with a Typeface style and a display name built from both, plus selected and
 * default-font flags; the name and style are fixed at construction while the two flags can change.
 */
package com.ralvidor.multimedia.model;

import android.graphics.Typeface;

import com.ralvidor.multimedia.util.FontSet;

public class StyledFont {

	public static final String BOLD_STYLE = "-BOLD";
	public static final String ITALIC_STYLE = "-ITALIC";
	public static final String BOLD_ITALIC_STYLE = "-BOLD_ITALIC";

	private String mName;
	private int mStyle;
	private boolean mSelected = false;
	private boolean mDefaultFont = false;
	private FontSet.Font mFont;

	public StyledFont(FontSet.Font font, int style) {
		this(font, style, false);
	}

	public StyledFont(FontSet.Font font, int style, boolean defaultFont) {
		this.mDefaultFont = defaultFont;
		this.mFont = font;
		this.mStyle = style;
		// font must be non-null. The name is the font's name plus a suffix for BOLD, ITALIC or
		// BOLD_ITALIC, so style Typeface.BOLD turns "Sans" into "Sans-BOLD", and NORMAL or any
		// other value leaves it bare.
		this.mName = font.name;

		if (style == Typeface.BOLD) {
			mName += BOLD_STYLE;
		}
		else if (style == Typeface.ITALIC) {
			mName += ITALIC_STYLE;
		}
		else if (style == Typeface.BOLD_ITALIC) {
			mName += BOLD_ITALIC_STYLE;
		}
	}

	public FontSet.Font getFont() {
		return mFont;
	}

	public String getName() {
		return mName;
	}

	public int getStyle() {
		return mStyle;
	}

	public boolean isDefaultFont() {
		return mDefaultFont;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setDefaultFont(boolean mDefaultFont) {
		this.mDefaultFont = mDefaultFont;
	}

	public void setSelected(boolean mSelected) {
		this.mSelected = mSelected;
	}

}
