package ru.telrira.drugs.util;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;

/**
 * Colours and icon resources of the current theme. ScreenMetrics.defaultTheme 2 selects the dark
 * values, any other value the light ones.
 */
public class ThemeResources {

	private static boolean isDark() {
		return ScreenMetrics.defaultTheme == 2;
	}

	/** Bottom tab label and icon colour: the accent for the selected tab, grey for the others. */
	public static int getTabColor(boolean selected) {
		if (selected) {
			return getPrimaryColor();
		}
		return isDark() ? 0xff9e9e9e : 0xff757575;
	}

	/** Thin divider lines between rows (the page itself is getBorderColor). */
	public static int getBackgroundColor() {
		return isDark() ? 0xff2f2f2f : 0xffe0e0e0;
	}

	/** Main text colour. */
	public static int getShadowColor() {
		return isDark() ? 0xffe8e8e8 : 0xff212121;
	}

	/** Accent: type labels, links, selected tabs, tab indicators. */
	public static int getPrimaryColor() {
		return isDark() ? 0xff4caf7d : ScreenMetrics.getAccentColor();
	}

	/** Page background. */
	public static int getBorderColor() {
		return isDark() ? 0xff121212 : 0xffffffff;
	}

	/** Colour the toolbar gradients fade into. */
	public static int getSecondaryColor() {
		return isDark() ? 0xff121212 : 0xffffffff;
	}

	/** Secondary text and hints. */
	public static int getStrokeColor() {
		return isDark() ? 0xff9e9e9e : 0xff757575;
	}

	/** Toolbar titles and page headings. */
	public static int getHeaderColor() {
		return isDark() ? 0xffffffff : 0xff000000;
	}

	/** Toolbar background of the drug pages. */
	public static int getHintColor() {
		return isDark() ? 0xff1e1e1e : 0xfff5f5f5;
	}

	/** Greyed text: section headings and inactive codes. */
	public static int getFixedColor() {
		return 0xff8a8a8a;
	}

	public static int getLinkColor() {
		return isDark() ? 0xff4caf7d : ScreenMetrics.getAccentColor();
	}

	public static int getSearchHintColor() {
		return isDark() ? 0xff9e9e9e : 0xff757575;
	}

	/** Bookmark row dividers, and the faint hint under the feedback form: a grey still readable as text. */
	public static int getDividerColor() {
		return isDark() ? 0xff757575 : 0xff9e9e9e;
	}

	/** Background of the accent cards. */
	public static int getAccentColor() {
		return isDark() ? 0xff4caf7d : ScreenMetrics.getAccentColor();
	}

	/** Text and icons drawn on the accent colour. */
	public static int getAccentContrastColor() {
		return isDark() ? 0xff121212 : 0xffffffff;
	}

	public static int getToolbarShadowColor() {
		return isDark() ? 0xff121212 : 0xffffffff;
	}

	public static int getPrimaryTextColor() {
		return isDark() ? 0xffe8e8e8 : 0xff212121;
	}

	public static int getToolbarTitleColor() {
		return isDark() ? 0xffffffff : 0xff000000;
	}

	public static int getSecondaryTextColor() {
		return isDark() ? 0xff9e9e9e : 0xff757575;
	}

	public static int getSearchBackgroundRes() {
		return isDark() ? R.drawable.search_background_dark : R.drawable.search_background;
	}

	public static int getMoreIconRes() {
		return isDark() ? R.drawable.ic_more_dark : R.drawable.ic_more_light;
	}

	public static int getOverflowIconRes() {
		return getMoreIconRes();
	}

	public static int getBackArrowIconRes() {
		return isDark() ? R.drawable.ic_back_dark : R.drawable.ic_back_light;
	}

	public static int getBackIconRes() {
		return getBackArrowIconRes();
	}

	public static int getArrowRightIconRes() {
		return isDark() ? R.drawable.ic_arrow_right_dark : R.drawable.ic_arrow_right_light;
	}

	public static int getCloseIconRes() {
		return isDark() ? R.drawable.ic_close_dark : R.drawable.ic_close_light;
	}

	public static int getLockIconRes() {
		return isDark() ? R.drawable.ic_lock_dark : R.drawable.ic_lock_light;
	}

	public static int getEditIconRes() {
		return isDark() ? R.drawable.ic_edit_dark : R.drawable.ic_edit_light;
	}

	public static int getDeleteIconRes() {
		return isDark() ? R.drawable.ic_delete_dark : R.drawable.ic_delete_light;
	}

	public static int getAddIconRes() {
		return isDark() ? R.drawable.ic_add_dark : R.drawable.ic_add_light;
	}

	public static int getRemoveIconRes() {
		return isDark() ? R.drawable.ic_remove_dark : R.drawable.ic_remove_light;
	}

	public static int getArrowUpIconRes() {
		return isDark() ? R.drawable.ic_arrow_up_dark : R.drawable.ic_arrow_up_light;
	}

	public static int getArrowDownIconRes() {
		return isDark() ? R.drawable.ic_arrow_down_dark : R.drawable.ic_arrow_down_light;
	}
}
