package ru.telrira.drugs.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ru.telrira.drugs.model.Drug;

public class AppUtils {

	public static void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Focuses the field first, since the keyboard opens only for a focused view.
	 */
	public static void showKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * "from - to", or a single number when the bounds are equal or one of them is 0. The unit is
	 * left to the caller.
	 */
	public static String formatPriceRange(Drug drug) {
		if (drug.priceFrom <= 0 || drug.priceTo <= 0 || drug.priceFrom.equals(drug.priceTo)) {
			return String.valueOf(Math.max(drug.priceFrom, drug.priceTo));
		}
		return drug.priceFrom + " - " + drug.priceTo;
	}
}
