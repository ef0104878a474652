/*
 * Builds the settings screen in code as one FrameLayout whose rows are stacked by top margins in
 * 56 dp steps under a toolbar title: text size, dark theme, feedback, share, then an ad view, with
 * a review card pinned to the bottom. Taps either write preferences here (theme mode, chat text
 * size) and restyle the labels, or are forwarded to the SettingsListener given by the owner. The
 * theme switch path stores the mode, refreshes the cached ScreenMetrics.defaultTheme, recolours
 * through applyTheme and then notifies the listener. The text size dialog is kept in a field so it
 * can be dismissed when the view leaves its window.
 */
package ru.telrira.drugs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.util.ThemeResources;

public class SettingsView extends FrameLayout {

    /**
     * Package-visible; set from AdsConfig at the end of buildLayout and by hideAds, and true
     * whenever the ad view and divider4 have been set to GONE.
     */
    boolean adsHidden = false;
    private NumberPicker textSizePicker;
    private TextView textSizeValue;
    private TextView darkThemeLabel;
    private TextView textSizeTitle;
    private TextView feedbackLabel;
    private TextView shareLabel;
    private ImageView feedbackIcon;
    private ImageView shareIcon;
    private Review reviewView;
    private View adView;
    private View divider1;
    private View divider2;
    private View divider3;
    private View divider4;
    private TextView settingsTitle;
    private Switch darkThemeSwitch;
    private View toolbarShadow;
    private SettingsListener listener;
    /**
     * The text size dialog currently built; the button handlers dismiss through it, and
     * onDetachedFromWindow dismisses and clears it.
     */
    private AlertDialog dialog;

    /**
     * Attached only after the switch's initial state is set, so it runs for user toggles and row
     * taps, not during construction.
     */
    private CompoundButton.OnCheckedChangeListener darkThemeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Reads the switch itself rather than the argument: checked stores MODE_NIGHT_YES,
            // unchecked MODE_NIGHT_NO, under the "default_theme" key.
            PrefsManager.getInstance().putInt2("default_theme", darkThemeSwitch.isChecked() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            // The cached theme is refreshed from preferences before recolouring and notifying, so
            // code run after this sees the new mode.
            ScreenMetrics.defaultTheme = PrefsManager.getDefaultTheme();
            applyTheme();
            listener.onThemeChanged();
        }
    };

    /**
     * buildLayout runs before the listener is stored; the click handlers read the field only when
     * tapped, so they see it.
     */
    public SettingsView(Context context, SettingsListener listener) {
        super(context);
        buildLayout();
        this.listener = listener;
    }

    /**
     * The review card has no theme code of its own, so its titles are recoloured here with the
     * other labels.
     */
    private void onThemeReset() {
        ((TextView) reviewView.findViewById(R.id.title0)).setTextColor(ThemeResources.getShadowColor());
        ((TextView) reviewView.findViewById(R.id.title1)).setTextColor(ThemeResources.getShadowColor());
        ((TextView) reviewView.findViewById(R.id.title2)).setTextColor(ThemeResources.getShadowColor());
    }

    /**
     * Recolours every theme-dependent view from ThemeResources and rebuilds the toolbar shadow
     * gradient; the share icon keeps its fixed drawable and the switch is left as is. Needs every
     * field created by buildLayout, so it runs at its end and on each theme toggle.
     */
    private void applyTheme() {
        onThemeReset();
        settingsTitle.setTextColor(ThemeResources.getHeaderColor());
        divider1.setBackgroundColor(ThemeResources.getBackgroundColor());
        divider2.setBackgroundColor(ThemeResources.getBackgroundColor());
        divider4.setBackgroundColor(ThemeResources.getBackgroundColor());
        divider3.setBackgroundColor(ThemeResources.getBackgroundColor());
        darkThemeLabel.setTextColor(ThemeResources.getShadowColor());
        textSizeValue.setTextColor(ThemeResources.getShadowColor());
        textSizeTitle.setTextColor(ThemeResources.getShadowColor());
        feedbackLabel.setTextColor(ThemeResources.getShadowColor());
        shareLabel.setTextColor(ThemeResources.getShadowColor());
        toolbarShadow.setBackground(getToolbarGradientDrawable());
        feedbackIcon.setImageResource(ThemeResources.getArrowRightIconRes());
    }

    /**
     * The 60 dp LinearLayout height here is only a default: every caller replaces the params with
     * 56 dp FrameLayout params carrying the row's top margin.
     */
    private FrameLayout createRow() {
        FrameLayout row = new FrameLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(60)));
        // The ripple background plus clickable gives the touch feedback for the whole row.
        row.setBackgroundResource(ScreenMetrics.rippleResourceId);
        row.setClickable(true);
        return row;
    }

    /**
     * Left-aligned and vertically centred inside a row; the 16 sp size is overridden in
     * buildLayout with the chat text size plus 2.
     */
    private TextView createRowText() {
        TextView textView = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textParams);
        textView.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    /**
     * No inner LinearLayout is used; every child is added straight to this FrameLayout and placed
     * by its top margin, so a row's position is k times 56 dp: text size 56, dark theme 112,
     * feedback 168, share 224, ad 5.5 steps. Each divider takes the top margin of the row it sits
     * on. Adding or moving a row means changing these multiples by hand.
     */
    private void buildLayout() {
        // A clickable root consumes touches on empty areas so they do not reach views lying
        // underneath this screen.
        setClickable(true);
        Toolbar toolbar = new Toolbar(getContext());
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
        toolbar.setLayoutParams(toolbarParams);

        // Toolbar.LayoutParams is a subclass of ActionBar.LayoutParams; horizontal-centre gravity
        // centres the title in the toolbar.
        ActionBar.LayoutParams settingsTitleLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsTitleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        settingsTitle = new TextView(getContext());
        settingsTitle.setGravity(Gravity.CENTER_VERTICAL);
        settingsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        settingsTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        settingsTitle.setText(R.string.menu_settings);
        settingsTitle.setLayoutParams(settingsTitleLayoutParams);
        toolbar.addView(settingsTitle);
        addView(toolbar);

        FrameLayout sizeRow = createRow();
        sizeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextSizeDialog();
            }
        });
        FrameLayout.LayoutParams sizeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
        sizeParams.topMargin = ScreenMetrics.dpToPx(56);
        sizeRow.setLayoutParams(sizeParams);
        addView(sizeRow);

        textSizeTitle = createRowText();
        textSizeTitle.setText(R.string.messages_text_size);
        sizeRow.addView(textSizeTitle);

        textSizeValue = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        textSizeValue.setLayoutParams(textParams);
        textSizeValue.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
        textSizeValue.setSingleLine(true);
        // This size is only the starting value; it is replaced below by chat size plus 2 like the
        // other labels.
        textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize());
        textSizeValue.setGravity(Gravity.CENTER_HORIZONTAL);
        textSizeValue.setText(String.valueOf(PrefsManager.getChatTextSize()));
        sizeRow.addView(textSizeValue);

        FrameLayout darkThemeRow = createRow();
        darkThemeRow.setClickable(true);
        darkThemeRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the switch fires darkThemeListener, so tapping the row and tapping the
                // switch follow the same path.
                darkThemeSwitch.setChecked(!darkThemeSwitch.isChecked());
            }
        });
        FrameLayout.LayoutParams darkThemeRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
        darkThemeRowParams.topMargin = ScreenMetrics.dpToPx(56) * 2;
        darkThemeRow.setLayoutParams(darkThemeRowParams);
        addView(darkThemeRow);

        darkThemeLabel = createRowText();
        darkThemeLabel.setText(R.string.dark_theme);
        darkThemeRow.addView(darkThemeLabel);

        darkThemeSwitch = new Switch(getContext());
        FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        switchParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        darkThemeSwitch.setLayoutParams(switchParams);
        darkThemeSwitch.setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(8));
        // Set before the change listener is attached, so restoring the saved mode does not write
        // preferences or call the listener.
        darkThemeSwitch.setChecked(PrefsManager.getDefaultTheme() == AppCompatDelegate.MODE_NIGHT_YES);
        darkThemeRow.addView(darkThemeSwitch);

        divider1 = new View(getContext());
        LinearLayout.LayoutParams div1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        div1Params.topMargin = ScreenMetrics.dpToPx(56) * 2;
        divider1.setLayoutParams(div1Params);
        addView(divider1);

        FrameLayout feedbackRow = createRow();

        feedbackIcon = new ImageView(getContext());
        feedbackIcon.setImageResource(ThemeResources.getArrowRightIconRes());
        FrameLayout.LayoutParams addOnReportIconParams = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(24), ScreenMetrics.dpToPx(24));
        addOnReportIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addOnReportIconParams.rightMargin = ScreenMetrics.dpToPx(16);
        feedbackIcon.setLayoutParams(addOnReportIconParams);
        feedbackRow.addView(feedbackIcon);
        feedbackRow.setClickable(true);
        feedbackRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFeedbackRequest();
            }
        });

        FrameLayout.LayoutParams feedbackRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
        feedbackRowParams.topMargin = ScreenMetrics.dpToPx(56) * 3;
        feedbackRow.setLayoutParams(feedbackRowParams);
        addView(feedbackRow);

        feedbackLabel = createRowText();
        feedbackLabel.setText(R.string.send_feedback);
        feedbackRow.addView(feedbackLabel);

        divider2 = new View(getContext());
        LinearLayout.LayoutParams div2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        div2Params.topMargin = ScreenMetrics.dpToPx(56) * 3;
        divider2.setLayoutParams(div2Params);
        addView(divider2);

        FrameLayout shareRow = createRow();

        shareIcon = new ImageView(getContext());
        shareIcon.setImageResource(R.drawable.vector_favorite_black_24dp);
        FrameLayout.LayoutParams addOnShareIconParams = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(24), ScreenMetrics.dpToPx(24));
        addOnShareIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addOnShareIconParams.rightMargin = ScreenMetrics.dpToPx(16);
        shareIcon.setLayoutParams(addOnShareIconParams);
        shareRow.addView(shareIcon);
        shareRow.setClickable(true);
        shareRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareRequest();
            }
        });

        FrameLayout.LayoutParams shareRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
        shareRowParams.topMargin = ScreenMetrics.dpToPx(56) * 4;
        shareRow.setLayoutParams(shareRowParams);
        addView(shareRow);

        shareLabel = createRowText();
        shareLabel.setText("Рассказать другу");
        shareRow.addView(shareLabel);

        divider3 = new View(getContext());
        LinearLayout.LayoutParams div3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        div3Params.topMargin = ScreenMetrics.dpToPx(56) * 4;
        divider3.setLayoutParams(div3Params);
        addView(divider3);

        // The layout chosen depends on whether PrefsManager reports itself initialized.
        if (PrefsManager.getInstance().isInitialized()) {
            // Inflated without a parent, so its layout params are set explicitly below.
            adView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
        } else {
            adView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
        }
        adView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClick();
            }
        });
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The margin is computed in pixels and then truncated: with dpToPx(56) returning 168, 168
        // * 5.5 gives 924 px.
        adParams.topMargin = (int) (ScreenMetrics.dpToPx(56) * 5.5);
        adView.setLayoutParams(adParams);
        addView(adView);

        divider4 = new View(getContext());
        LinearLayout.LayoutParams div4Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
        div4Params.topMargin = ScreenMetrics.dpToPx(56) * 4;
        divider4.setLayoutParams(div4Params);
        addView(divider4);

        // Bottom gravity with a 24 dp margin pins the review card to the bottom, independent of
        // the stacked top margins.
        reviewView = (Review) LayoutInflater.from(getContext()).inflate(R.layout.review, null, false);
        reviewView.setMode(1);
        FrameLayout.LayoutParams reviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        reviewParams.gravity = Gravity.BOTTOM;
        reviewParams.bottomMargin = ScreenMetrics.dpToPx(24);
        reviewView.setLayoutParams(reviewParams);
        reviewView.setListener(new Review.Listener() {
            @Override
            public void onPlayYes() {
                // Both review callbacks check for null, since the listener field can be reassigned
                // through setListener.
                if (listener != null) {
                    listener.onRateRequest();
                }
            }

            @Override
            public void onReportYes() {
                if (listener != null) {
                    listener.onFeedbackRequest();
                }
            }
        });

        addView(reviewView);

        toolbarShadow = new View(getContext());
        FrameLayout.LayoutParams toolbarShadowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // Placed at ScreenMetrics.toolbarHeight rather than the 56 dp toolbar height; added last,
        // so it draws over the rows beneath it.
        toolbarShadowParams.topMargin = ScreenMetrics.toolbarHeight;
        toolbarShadow.setLayoutParams(toolbarShadowParams);
        toolbarShadow.setBackground(getToolbarGradientDrawable());
        addView(toolbarShadow);

        darkThemeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textSizeValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textSizeTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        feedbackLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        shareLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Labels use chat text size plus 2 sp, e.g. 14 gives 16 sp; the OK handler of the text
        // size dialog repeats this block, and the two must stay in step.
        darkThemeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
        textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
        textSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
        feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
        shareLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
        darkThemeSwitch.setOnCheckedChangeListener(darkThemeListener);
        // Runs after all views exist, because applyTheme touches every one of them.
        applyTheme();

        // Hides the ad and its divider at build time; hideAds does the same later.
        adsHidden = !AdsConfig.shouldShowAds();
        if (adsHidden) {
            adView.setVisibility(GONE);
            divider4.setVisibility(GONE);
        }
    }

    /**
     * BOTTOM_TOP puts the first colour at the bottom: fully transparent (0) there, rising to the
     * secondary colour at the top, so the shadow is strongest right under the toolbar and fades
     * downward. Public and static so other screens can build the same gradient.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        return gradient;
    }

    /**
     * Each call builds a new picker and dialog and stores the dialog in the field, replacing the
     * previous reference.
     */
    private void showTextSizeDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.messages_text_size);
        dialogBuilder.setCancelable(true);
        // Wrapping the context applies the NumberPickerText style to the picker's own views.
        Context contextThemeWrapper = new ContextThemeWrapper(
                getContext(),
                R.style.NumberPickerText);

        textSizePicker = new NumberPicker(contextThemeWrapper);
        // Blocking descendant focus keeps the picker's inner edit field from taking focus, so
        // values are chosen by scrolling rather than typing.
        textSizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Selectable sizes run from 12 to 20 sp and start at the stored chat size.
        textSizePicker.setMinValue(12);
        textSizePicker.setMaxValue(20);
        textSizePicker.setValue(PrefsManager.getChatTextSize());

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only closes the dialog; nothing is saved.
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                // Saved first, then read back from preferences for the label, so the label shows
                // what was stored.
                PrefsManager.setChatTextSize(textSizePicker.getValue());
                textSizeValue.setText(String.valueOf(PrefsManager.getChatTextSize()));
                darkThemeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textSizeValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textSizeTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                feedbackLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                shareLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                darkThemeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                textSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                shareLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                // Notified last, after the preference is written and this screen's labels are
                // resized.
                listener.onTextSizeChanged();
            }
        });

        dialogBuilder.setView(textSizePicker);
        dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Same hiding as at build time, for callers that decide later that ads should not be shown.
     */
    public void hideAds() {
        adsHidden = true;
        adView.setVisibility(GONE);
        divider4.setVisibility(GONE);
    }

    /**
     * Hands off to the review card's own refresh; the null check covers calls before it has been
     * inflated.
     */
    public void refreshReview() {
        if (reviewView != null) {
            reviewView.refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Replaces the listener given to the constructor; every handler reads the field when tapped,
     * so the change takes effect at once.
     */
    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the owner; onThemeChanged and onTextSizeChanged come after the preference is
     * written and this screen has been restyled.
     */
    public interface SettingsListener {
        void onRateRequest();

        void onFeedbackRequest();

        void onThemeChanged();

        void onShareRequest();

        void onTextSizeChanged();

        void onAdClick();

    }
}
