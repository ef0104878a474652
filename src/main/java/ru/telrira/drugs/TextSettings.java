package ru.telrira.drugs;

/**
 * Text size chosen in the settings, in sp.
 */
public class TextSettings {

	public static int getTextSize() {
		return PrefsManager.getChatTextSize();
	}
}
