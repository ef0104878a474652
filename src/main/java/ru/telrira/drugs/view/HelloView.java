/*
 * Shows a role-selection screen: the user picks one of six radio buttons and presses a submit
 * button. Child views come from the inflated layout in onFinishInflate, which then sizes the
 * title, wires the submit click and colours everything through applyTheme. Pressing submit with
 * nothing chosen shows a warning dialog and scrolls back to the prompt. With a choice made, the
 * role is stored in AdConstants as an English label and the registered OnSubmitListener is
 * notified. When isInEditMode is true, none of this setup runs.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ironsource.sdk.mediation.R;

import ja.AdConstants;
import pa.ThemeColors;
import ru.telrira.drugs.Dimens;

/**
 * Must be inflated from XML, because the only constructor takes an AttributeSet and every child
 * view is looked up by id after inflation.
 */
public class HelloView extends RelativeLayout {
    private ScrollView scrollView;

    /**
     * Stays null until setListener is called; while null, a valid submit does nothing, and not
     * even the role is stored.
     */
    private OnSubmitListener listener;

    private TextView titleView;
    private TextView subtitleView;
    private TextView targetView;
    private RadioGroup radioGroup;
    private RadioButton doctorButton;
    private RadioButton pharmacyButton;
    private RadioButton nursingButton;
    private RadioButton juniorStaffButton;
    private RadioButton studentButton;
    private RadioButton patientButton;
    private TextView footerView;
    private MaterialButton submitButton;
    private View toolbarView;

    public HelloView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {

    }

    /**
     * Every field it touches is assigned in onFinishInflate, so it is only safe to call after that
     * lookup has run.
     */
    private void applyTheme() {
        setBackgroundColor(ThemeColors.getBackgroundColor());
        titleView.setTextColor(ThemeColors.getTextColor());
        subtitleView.setTextColor(ThemeColors.getTextColor());
        targetView.setTextColor(ThemeColors.getTextColor());
        doctorButton.setTextColor(ThemeColors.getTextColor());
        pharmacyButton.setTextColor(ThemeColors.getTextColor());
        nursingButton.setTextColor(ThemeColors.getTextColor());
        juniorStaffButton.setTextColor(ThemeColors.getTextColor());
        studentButton.setTextColor(ThemeColors.getTextColor());
        patientButton.setTextColor(ThemeColors.getTextColor());
        footerView.setTextColor(ThemeColors.getTextColor());
        toolbarView.setBackground(getToolbarGradientDrawable());
    }

    /**
     * Builds a new drawable on each call, so the toolbar gets the toolbar colour that ThemeColors
     * reports at that moment.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = new int[2];

        // As an ARGB int, 0 is fully transparent, so the gradient fades from clear at the top to
        // the toolbar colour at the bottom.
        colors[0] = 0;
        colors[1] = ThemeColors.getToolbarColor();

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        return gd;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview the lookups and listeners are skipped, so the fields stay
        // null and applyTheme is never reached.
        if(!isInEditMode()) {
            titleView = findViewById(R.id.title_view);
            subtitleView = findViewById(R.id.subtitle_view);
            targetView = findViewById(R.id.textview);
            radioGroup = findViewById(R.id.radiogroup);
            doctorButton = findViewById(R.id.radio_doctor);
            pharmacyButton = findViewById(R.id.radio_pharmacy);
            nursingButton = findViewById(R.id.radio_nursing);
            juniorStaffButton = findViewById(R.id.radio_junior_staff);
            studentButton = findViewById(R.id.radio_student);
            patientButton = findViewById(R.id.radio_patient);
            footerView = findViewById(R.id.textview_bottom);
            submitButton = findViewById(R.id.button);
            toolbarView = findViewById(R.id.view_push);
            scrollView = findViewById(R.id.scrollView);

            try {
                // DENSITY_DEVICE_STABLE needs API 24, so older devices keep the title size and
                // margin set in XML.
                if (Build.VERSION.SDK_INT >= 24) {
                    float scale = getResources().getConfiguration().fontScale;
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    // The cast assumes the title sits in a LinearLayout; if it does not, the
                    // exception is caught and the XML values stay.
                    LinearLayout.LayoutParams titleViewParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                    // The large title, 32sp with a 48dp top margin, is used only when display
                    // density and font scale are both unchanged. For example, at font scale 1.15
                    // the smaller 24sp and 24dp setting is chosen.
                    if ((metrics.densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE) && (scale == 1.0f)) {
                        Log.d("DENSITY", "normal " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        titleViewParams.topMargin = Dimens.dpToPx(48);
                        titleView.setLayoutParams(titleViewParams);
                    } else {
                        Log.d("DENSITY", "zoomed " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE + " " + scale);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        titleViewParams.topMargin = Dimens.dpToPx(24);
                        titleView.setLayoutParams(titleViewParams);
                    }
                }
            } catch (Exception e) {
            }

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // RadioGroup returns -1 when no button is checked.
                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        Log.d("test", "test " + radioGroup.getCheckedRadioButtonId());
                        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(getContext());
                        alert
                                .setTitle("Внимание!")
                                .setMessage("Для продолжения необходимо выбрать кто Вы")
                                .setPositiveButton("Понятно", null);
                        AlertDialog dialog = alert.show();
                        // The message view can only be found after show() has built the dialog,
                        // hence the null check before restyling it.
                        final TextView tv = dialog.findViewById(android.R.id.message);
                        if (tv != null) {
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            tv.setTextColor(Color.BLACK);
                        }

                        // Scrolls the prompt text back into view 100 ms later. getTop() is its
                        // offset within its parent, used here as the scroll position.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, targetView.getTop());
                            }
                        }, 100);
                        return;
                    }

                    if (listener != null) {
                        // Maps the checked id to a fixed English label; an id matching none of the
                        // six buttons stores "-".
                        AdConstants.setUserRole(radioGroup.getCheckedRadioButtonId() == R.id.radio_doctor ? "Doctor" :
                                radioGroup.getCheckedRadioButtonId() == R.id.radio_pharmacy ? "Pharmacy worker" :
                                        radioGroup.getCheckedRadioButtonId() == R.id.radio_nursing ? "Nursing staff" :
                                                radioGroup.getCheckedRadioButtonId() == R.id.radio_junior_staff ? "Junior medical staff" :
                                                        radioGroup.getCheckedRadioButtonId() == R.id.radio_student ? "Student" :
                                                                radioGroup.getCheckedRadioButtonId() == R.id.radio_patient ? "Patient" : "-");
                        listener.onSubmit();
                    }
                }
            });

            // Runs last so that every view it colours has already been found.
            applyTheme();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops a submit from doing anything once a role
     * is chosen.
     */
    public void setListener(OnSubmitListener l) {
        this.listener = l;
    }

    /**
     * Called only after a role is chosen and recorded, so a receiver can read the role from
     * AdConstants.
     */
    public interface OnSubmitListener {
        void onSubmit();
    }
}
