/*
 * Shows one ad profile taken from AdConfig in a view inflated from a layout: headline,
 * description, button text, optional colors and an image. onFinishInflate looks up the child
 * views, fills them from the profile, and wires clicks on both the button and the whole container
 * to onAdClick. onAdClick tracks the click and opens the profile's final URL. The image comes from
 * a bitmap cached in AdConfig; when that bitmap is missing or belongs to another URL, AdConfig is
 * asked to load it with this view as the listener, and updateImage shows the cached result.
 * Impressions are tracked only once a tracking key is set.
 */
package ru.telrira.drugs.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.yandex.mobile.ads.R;

import ads.AdConfig;
import ads.AdConstants;
import ru.telrira.drugs.model.AdProfile;

public class ThirdPartyAdView extends FrameLayout implements AdConfig.AdListener {
    boolean bound = false;
    String trackingKey;
    String trackingCategory;
    String trackingAction;
    String trackingLabel;
    private MaterialButton actionButton;
    private TextView headlineView;
    private TextView descriptionView, buttonDescriptionView;
    private ImageView imageView;
    private RelativeLayout container;
    private AdProfile profile;

    public ThirdPartyAdView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview the view stays as declared in XML and AdConfig is not
        // touched.
        if (!isInEditMode()) {
            container = findViewById(R.id.container);
            imageView = (ImageView) findViewById(R.id.image);
            headlineView = (TextView) findViewById(R.id.headline);
            descriptionView = (TextView) findViewById(R.id.description);
            buttonDescriptionView = (TextView) findViewById(R.id.button_info);
            actionButton = (MaterialButton) findViewById(com.ironsource.sdk.mediation.R.id.button);
            profile = AdConfig.getInstance().getProfile();
            // Without a profile the view is INVISIBLE, which keeps its space in the layout, and
            // none of the children are filled or made clickable.
            if (profile == null) {
                setVisibility(INVISIBLE);
            } else {
                setVisibility(VISIBLE);
                headlineView.setText(profile.headline);
                descriptionView.setText(profile.description);
                buttonDescriptionView.setText(profile.button_description);
                actionButton.setText(profile.button_text);

                // The default headline limit depends on whether there is a description: 3 lines
                // without one, 2 with one. Profile values of 1 or more then override either limit,
                // and 0 or negative values keep the defaults.
                if (TextUtils.isEmpty(profile.description)) {
                    headlineView.setMaxLines(3);
                } else {
                    headlineView.setMaxLines(2);
                }

                if (profile.description_max_lines >= 1) {
                    descriptionView.setMaxLines(profile.description_max_lines);
                }
                if (profile.headline_max_lines >= 1) {
                    headlineView.setMaxLines(profile.headline_max_lines);
                }
                // Each color is optional. A value that Color.parseColor rejects is ignored, and
                // the layout's own color stays.
                if (!TextUtils.isEmpty(profile.headline_color)) {
                    try {
                        headlineView.setTextColor(Color.parseColor(profile.headline_color));
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(profile.button_color)) {
                    try {
                        actionButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(profile.button_color)));
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(profile.background_color)) {
                    try {
                        container.setBackgroundColor(Color.parseColor(profile.background_color));
                    } catch (Exception e) {
                    }
                }
                // The description color is applied to both the description and the text under the
                // button.
                if (!TextUtils.isEmpty(profile.description_color)) {
                    try {
                        descriptionView.setTextColor(Color.parseColor(profile.description_color));
                        buttonDescriptionView.setTextColor(Color.parseColor(profile.description_color));
                    } catch (Exception e) {
                    }
                }
                // Shows a cached bitmap right away if it matches; a load starts when no bitmap
                // is cached or the cached one belongs to another URL.
                updateImage();

                // A load starts only when the profile has an image URL and the cache holds either
                // no bitmap or a bitmap for a different URL.
                if ((profile.image != null) && ((AdConfig.getInstance().imageBitmap == null)
                        || !profile.image.equals(AdConfig.getInstance().imageUrl))) {
                    AdConfig.getInstance().loadImage(this);
                }
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onAdClick();
                    }
                });
                container.setClickable(true);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onAdClick();
                    }
                });

                bound = true;
                // Reported here only if a tracking key was already set; otherwise setTrackingData
                // reports it later.
                reportImpression();
            }
        }
    }

    private void reportImpression() {
        // All three must be present. imageView stays null until onFinishInflate has run outside
        // edit mode.
        if ((profile != null) && (trackingKey != null) && (imageView != null)) {
            AdConstants.trackImpression(profile.profile_id,
                    trackingKey, trackingCategory, trackingAction, trackingLabel);
        }
    }

    /**
     * Tracks the click first, then opens the profile's final URL with ACTION_VIEW. When no app can
     * handle that URL, a long toast asks the user to install a web browser.
     */
    private void onAdClick() {
        AdConstants.trackClick(profile.profile_id,
                trackingKey, trackingCategory, trackingAction, trackingLabel);
        Intent browse = null;
        try {
            browse = new Intent(Intent.ACTION_VIEW, Uri.parse(profile.final_url));
            getContext().startActivity(browse);
        } catch (final ActivityNotFoundException anfe) {
            Toast.makeText(getContext(), "Установите web-браузер", Toast.LENGTH_LONG).show();
            anfe.printStackTrace();
        }
    }

    /**
     * Implements the AdListener method and is also called directly from onFinishInflate. The
     * cached bitmap is shown only if it belongs to this profile's image URL. With no image URL the
     * image view is hidden; with a URL whose bitmap is not ready yet, its visibility is left
     * unchanged.
     */
    @Override public void updateImage() {
        if ((profile.image != null) &&
                (profile.image.equals(AdConfig.getInstance().imageUrl)) &&
                (AdConfig.getInstance().imageBitmap != null)) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageBitmap(AdConfig.getInstance().imageBitmap);
        }
        if (profile.image == null) {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Stores the tracking values and reports an impression. Each call with a non-null key and a
     * bound profile tracks one more impression.
     */
    public void setTrackingData(String key, String category, String action, String label) {
        trackingKey = key;
        trackingCategory = category;
        trackingAction = action;
        trackingLabel = label;
        reportImpression();
    }
}
