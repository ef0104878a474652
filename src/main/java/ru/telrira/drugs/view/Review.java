/*
 * Shows an in-app rating card that moves through three steps: a rating bar, then either a "play"
 * prompt or a "report" prompt, depending on the stars given. refresh reads saved preference flags
 * and the month of the last dismissal to decide whether the card is shown at all. The hide button
 * and the two "yes" buttons hide the card and persist a flag or month, so later refresh calls keep
 * it gone. setState and setMode may be called before inflation; onFinishInflate binds the views
 * and applies both stored values, and setMode ends by running refresh.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;

public class Review extends RelativeLayout {


    /**
     * 0 shows the hide button and lets refresh suppress the card in the month it was dismissed;
     * any other value hides that button and skips the month check.
     */
    private int mode = 0;

    /**
     * Notified once the user accepts the play or report prompt, after the card has been hidden;
     * both calls are skipped when no listener is set.
     */
    public interface Listener{
        void onPlayYes();
        void onReportYes();
    }
    private Listener listener;
    public void setListener(Listener listener){
        this.listener = listener;
    }
    public void reset(){

    }

    /**
     * Step of the prompt: 0 rating, 1 play prompt, 2 report prompt; any other value leaves every
     * step view hidden. It is kept even before inflation so onFinishInflate can apply it.
     */
    private int state = 0;

    public Review(Context context) {
        super(context);
    }

    public Review(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Review(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Review(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores Calendar.MONTH, which runs 0 to 11 with no year, so refresh treats a dismissal as
     * covering that month number in any year.
     */
    private void saveReviewMonth(){
        int month = Calendar.getInstance().get(Calendar.MONTH);
        PrefsManager.getInstance().putInt2("review_last_month", month);
    }

    /**
     * Records the step first and returns if views are not yet bound; onFinishInflate calls it
     * again with the stored value. All six step views are hidden and then only the pair for this
     * step is shown, so the last call alone decides what is visible.
     */
    public void setState(int state){
        this.state = state;
        if(firstTitle == null){
            return;
        }
        firstTitle.setVisibility(View.INVISIBLE);
        secondTitle.setVisibility(View.INVISIBLE);
        thirdTitle.setVisibility(View.INVISIBLE);
        ratingBar.setVisibility(View.INVISIBLE);
        playButtons.setVisibility(View.INVISIBLE);
        reportButtons.setVisibility(View.INVISIBLE);

        if(this.state == 0){
            firstTitle.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.VISIBLE);
        }else if(this.state == 1){
            secondTitle.setVisibility(View.VISIBLE);
            playButtons.setVisibility(View.VISIBLE);
        }else if(this.state == 2){
            thirdTitle.setVisibility(View.VISIBLE);
            reportButtons.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Keeps the card gone for good once the play prompt was accepted or both report flags are set.
     * In mode 0 it also stays gone for the rest of the month saved by the hide button; otherwise
     * the card is shown again from a zero rating at step 0.
     */
    public void refresh(){
        int lastMonth = PrefsManager.getInstance().getInt("review_last_month",-1);
        boolean isReportSend = PrefsManager.getInstance().getBoolean("is_report_send", false);
        boolean isReportReallySend = PrefsManager.getInstance().getBoolean("is_report_really_send", false);
        boolean isPlayYesClicked = PrefsManager.getInstance().getBoolean("is_play_yes_clicked",false);

        Log.d("review","____");
        Log.d("review","lastMonth "+lastMonth);
        Log.d("review","IS_REPORT_SEND "+isReportSend);
        Log.d("review","IS_REPORT_REALLY_SEND "+isReportReallySend);
        Log.d("review","IS_PLAY_YES_CLICKED "+isPlayYesClicked);

        if((isReportSend && isReportReallySend) || (isPlayYesClicked)){
            content.setVisibility(GONE);
            return;
        }

        // -1 is the default when nothing was saved, so a card never dismissed skips the month
        // check. Example: with month 4 saved, a refresh while the month is still 4 hides the card,
        // and one in month 5 shows it.
        if((lastMonth != -1) && (mode == 0)){
            int month = Calendar.getInstance().get(Calendar.MONTH);
            Log.d("review","month "+month);
            if(month == lastMonth){
                content.setVisibility(GONE);
                return;
            }
        }

        content.setVisibility(VISIBLE);
        // Clearing the rating also fires the rating listener, whose delayed step change finds a
        // value below 1 and just re-applies step 0.
        ratingBar.setRating(0.0f);
        setState(0);
    }

    public int getState() {
        return state;
    }

    private ImageButton hideButton;
    private TextView firstTitle;
    private TextView secondTitle;
    private TextView thirdTitle;
    private RatingBar ratingBar;
    private LinearLayout playButtons;
    private Button playNoButton;
    private Button playYesButton;
    private LinearLayout reportButtons;
    private Button reportNoButton;
    private Button reportYesButton;
    private RelativeLayout content;

    /**
     * Binds children after inflation; in the layout editor it returns early, leaving the fields
     * null so setState and setMode return without touching views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(isInEditMode()){
            return;
        }

        hideButton = findViewById(R.id.hide_button);
        firstTitle = findViewById(R.id.title0);
        secondTitle = findViewById(R.id.title1);
        thirdTitle = findViewById(R.id.title2);
        ratingBar = findViewById(R.id.ratingBar);
        playButtons = findViewById(R.id.play_buttons);
        playNoButton = findViewById(R.id.play_no_button);
        playYesButton = findViewById(R.id.play_yes_button);
        reportButtons = findViewById(R.id.report_buttons);
        reportNoButton = findViewById(R.id.report_no_button);
        reportYesButton = findViewById(R.id.report_yes_button);
        content = findViewById(R.id.content);

        // Hiding records the month, so in mode 0 refresh keeps the card gone until the month
        // number changes.
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(GONE);
                saveReviewMonth();
            }
        });

        // Declining either prompt returns to a cleared rating at step 0 without saving anything,
        // so the card stays visible.
        playNoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingBar.setRating(0.0f);
                setState(0);
            }
        });

        playYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(GONE);
                if(listener != null){
                    listener.onPlayYes();
                }
                // This flag alone makes refresh hide the card from now on.
                PrefsManager.getInstance().putBoolean2("is_play_yes_clicked", true);
            }
        });

        reportNoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingBar.setRating(0.0f);
                setState(0);
            }
        });

        reportYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(GONE);
                if(listener != null){
                    listener.onReportYes();
                }
                // Only is_report_send is written here; refresh needs is_report_really_send as well
                // before it hides the card permanently, so until then the month rule decides.
                PrefsManager.getInstance().putBoolean2("is_report_send", true);
            }
        });

        // Applies values set before inflation; setMode then runs refresh, which resets to step 0
        // unless the card stays hidden.
        setState(state);
        setMode(mode);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float v, boolean b) {
                Log.d("review",""+bar.getRating()+" "+v+" "+b);
                // The step is picked 300 ms later from the bar's rating at that moment, not from
                // v. Example: 5 stars is above 4, giving step 1 (play); 3 stars lies in 1 to 4,
                // giving step 2 (report); 0 or 0.5 matches neither and keeps the current step.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if((ratingBar.getRating() >= 1.0)&&(ratingBar.getRating() <= 4.0)){
                            state = 2;
                        }else if(ratingBar.getRating() > 4.0){
                            state = 1;
                        }
                        setState(state);
                    }
                },300);
            }
        });
    }

    /**
     * Stores the mode even before views exist; once bound, it sets the hide button's visibility
     * and calls refresh, because the mode changes the month rule.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if(hideButton == null){
            return;
        }
        if(mode == 0){
            hideButton.setVisibility(View.VISIBLE);
        }else{
            hideButton.setVisibility(View.INVISIBLE);
        }

        this.refresh();
    }
}
