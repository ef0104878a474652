/*
 * Builds, entirely in code, a full-screen form for a message with an optional reply email, sends
 * it as a document to a Firestore collection, and keeps an unsent draft in PrefsManager between
 * openings. The constructor lays out a toolbar, a gradient divider and a vertical column of input
 * fields, then restores the saved draft into the fields. The toolbar's send item runs
 * sendFeedback, which validates the input, sets the sent flag, clears the stored draft, stores the
 * day of month and writes the document before handing control to the listener. saveDraft runs
 * again when the view is detached, and the sent flag decides whether the draft is kept or wiped.
 */
package ru.telrira.drugs.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.util.AppUtils;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.instruction.DrugFrame;

public class FeedbackView extends DrugFrame {

    /**
     * Receives this view both when the back arrow is pressed and after a successful send, so the
     * caller handles closing the screen in one place.
     */
    private DrugFrame.DrugActionListener listener;

    private Toolbar toolbar;
    private View divider;
    private TextView tomorrowHint;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private TextInputLayout messageLayout;
    private EditText messageInput;
    private TextView emailHint;
    /**
     * Set only after validation passes in sendFeedback; saveDraft reads it to store empty strings
     * instead of the field text, so a sent message is not restored the next time the form opens.
     */
    boolean sent = false;

    @SuppressLint("ViewConstructor")
    public FeedbackView(Context context, DrugFrame.DrugActionListener listener){
        super(context);
        // A clickable view consumes touches, so taps on empty parts of this frame do not reach
        // views underneath it.
        setClickable(true);

        this.listener = listener;
        setBackgroundColor(ThemeResources.getBorderColor());
        toolbar = new Toolbar(getContext());
        // A theme value of 2 selects the dark popup overlay for the toolbar's overflow menu; any
        // other value uses the light one.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        // On API 21 and above the toolbar is moved down 24 dp; the divider and the form column
        // below add the same 24 dp so all three stay stacked in line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            params.topMargin = ScreenMetrics.dpToPx(24);
        }
        toolbar.setLayoutParams(params);
        addView(toolbar);
        toolbar.setTitle(R.string.send_feedback);
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackView.this.listener.onViewClicked(FeedbackView.this);
            }
        });
        toolbar.inflateMenu(R.menu.send_feedback);
        MenuItem sendAction = toolbar.getMenu().findItem(R.id.action_send_feedback);
        // A theme value of 1 uses the light-theme send icon; any other value uses the dark-theme
        // one.
        sendAction.setIcon(ScreenMetrics.defaultTheme == 1 ? R.drawable.vector_send_accent_light_24dp : R.drawable.vector_send_accent_dark_24dp);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the send item is handled here; returning false for any other item leaves it
                // to the toolbar's default handling.
                if (item.getItemId() == R.id.action_send_feedback){
                    sendFeedback();
                    return true;
                }
                return false;
            }
        });
        divider = new FrameLayout(getContext());
        params = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // The top margin equals the toolbar height, so the 4 dp gradient strip sits directly under
        // the toolbar.
        params.topMargin = ScreenMetrics.toolbarHeight;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            params.topMargin += ScreenMetrics.dpToPx(24);
        }

        divider.setLayoutParams(params);
        divider.setBackground(ViewHelper.createBottomGradient());
        addView(divider);

        //--------------------Завтра отзыв------------------------------

        tomorrowHint = new TextView(getContext());
        tomorrowHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize());
        tomorrowHint.setText("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u043e\u0442\u0437\u044b\u0432 \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u0432\u0442\u0440\u0430");
        tomorrowHint.setTextColor(ThemeResources.getShadowColor());
        tomorrowHint.setGravity(Gravity.CENTER_HORIZONTAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Placed three toolbar heights from the top and centred; the constructor hides it again
        // further down.
        params.topMargin = ScreenMetrics.toolbarHeight * 3;
        params.leftMargin = ScreenMetrics.dpToPx(24);
        params.rightMargin = ScreenMetrics.dpToPx(24);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tomorrowHint.setLayoutParams(params);
        addView(tomorrowHint);

        //--------------------Завтра отзыв------------------------------

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            params.topMargin += ScreenMetrics.dpToPx(24);
        }
        linearLayout.setLayoutParams(params);
        addView(linearLayout);

        emailHint = new TextView(getContext());
        emailHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize());
        emailHint.setText("\u0415\u0441\u043b\u0438 \u0445\u043e\u0442\u0438\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043e\u0442\u0432\u0435\u0442 - \u0443\u043a\u0430\u0436\u0438\u0442\u0435 email");
        emailHint.setTextColor(ThemeResources.getDividerColor());
        emailHint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenMetrics.dpToPx(16);
        params.leftMargin = ScreenMetrics.dpToPx(20);
        params.rightMargin = ScreenMetrics.dpToPx(16);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        emailHint.setLayoutParams(params);
        linearLayout.addView(emailHint);

        // A theme value of 1 picks the light input style, anything else the dark one; both input
        // layouts are built through a ContextThemeWrapper so the style applies to them.
        int style = ScreenMetrics.defaultTheme == 1 ? R.style.TextInputLayoutLight : R.style.TextInputLayoutDark;
        emailLayout = new TextInputLayout(new ContextThemeWrapper(getContext(), style));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = ScreenMetrics.dpToPx(16);
        params.rightMargin = ScreenMetrics.dpToPx(16);
        emailLayout.setLayoutParams(params);
        linearLayout.addView(emailLayout);

        // Adding the EditText into the TextInputLayout makes the layout use the field's hint as
        // its floating label.
        emailInput = new EditText(getContext());
        emailInput.setSingleLine(true);
        emailInput.setHint("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 Email");
        emailInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        emailLayout.addView(emailInput);

        messageLayout = new TextInputLayout(new ContextThemeWrapper(getContext(), style));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenMetrics.dpToPx(8);
        params.bottomMargin = ScreenMetrics.dpToPx(16);
        params.leftMargin = ScreenMetrics.dpToPx(16);
        params.rightMargin = ScreenMetrics.dpToPx(16);
        messageLayout.setLayoutParams(params);
        linearLayout.addView(messageLayout);

        messageInput = new EditText(getContext());
        messageInput.setSingleLine(false);
        messageInput.setHint(R.string.message);
        messageInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        messageLayout.addView(messageInput);

        emailInput.setTextColor(ThemeResources.getShadowColor());
        messageInput.setTextColor(ThemeResources.getShadowColor());

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error from the last failed send as soon as the user edits the email.
                emailLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the "message missing" error from sendFeedback as soon as the user types.
                messageLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        int currentDay = getCurrentDay();
        PrefsManager.getInstance().getInt("fday", currentDay - 1);
        // The daily limit is not enforced: the form is always shown
        tomorrowHint.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        toolbar.getMenu().findItem(R.id.action_send_feedback).setVisible(true);

        // Restores what saveDraft stored; after a successful send these keys hold empty strings,
        // so the fields start blank.
        emailInput.setText(PrefsManager.getInstance().getString("feedback_email"));
        messageInput.setText(PrefsManager.getInstance().getString("feedback_message"));

    }

    /**
     * The message must be non-blank after trimming; the email may be left empty, but if given it
     * must match the address pattern. Each failure shows an error on its own layout and returns
     * before any state or preference is changed.
     */
    private void sendFeedback() {

        if (messageInput.getText().toString().trim().isEmpty()){
            messageLayout.setError("\u041e\u0442\u0437\u044b\u0432 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d");
            return;
        }
        // An email of "   " trims to empty and skips the check; "name@" is non-empty, fails
        // isValidEmail and stops the send here.
        if (!TextUtils.isEmpty(emailInput.getText().toString().trim()) && !isValidEmail(emailInput.getText().toString().trim())){
            emailLayout.setError("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 email");
            return;
        }

        PrefsManager.getInstance().putBoolean2("is_report_really_send", true);

        // Has to be set before saveDraft so that call blanks the stored draft; the saveDraft call
        // made on detach then keeps it blank.
        sent = true;

        saveDraft();

        // Stores today's day of month under the same key the constructor reads.
        PrefsManager.getInstance().putInt2("fday", getCurrentDay());

        AppUtils.hideKeyboard(messageInput);
        AppUtils.hideKeyboard(emailInput);

        // push().getKey() on a Realtime Database reference creates a unique key on the device
        // without writing any data; here it serves only as the Firestore document id.
        String uid = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().push().getKey();
        // The statistics object is turned into one JSON string and stored as a single field rather
        // than as nested fields.
        String statistics = new Gson().toJson(AnalyticsLogger.buildStatInfo(true));
        Map<String, Object> feedback = new HashMap<>();
        feedback.put("email", emailInput.getText().toString().trim());
        feedback.put("message", messageInput.getText().toString().trim());
        feedback.put("info", statistics);
        // The write runs asynchronously and its result is not awaited, so the listener is called
        // right away.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("feedback").document(uid).set(feedback);
        listener.onViewClicked(this);
    }

    /**
     * Returns only the day of the month (1 to 31) from the device's default calendar; for example,
     * the 5th of any month gives 5.
     */
    private int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Public, so a host can also call it; it writes the trimmed field text, or empty strings once
     * sent is true.
     */
    public void saveDraft(){
        if (sent){
            PrefsManager.getInstance().putString2("feedback_email", "");
            PrefsManager.getInstance().putString2("feedback_message", "");
        }else{
            PrefsManager.getInstance().putString2("feedback_email", emailInput.getText().toString().trim());
            PrefsManager.getInstance().putString2("feedback_message", messageInput.getText().toString().trim());
        }
    }

    public boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs each time the view leaves the window, including after a send, so the sent flag
        // decides whether the draft is kept.
        saveDraft();
    }

    /**
     * For non-empty text it fills the message field and opens the keyboard on it 400 ms later;
     * null or empty text leaves the field and the keyboard unchanged.
     */
    public void setText(String text){
        if (!TextUtils.isEmpty(text)){
            messageInput.setText(text);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showKeyboard(messageInput);
                }
            }, 400);
        }
    }
}
