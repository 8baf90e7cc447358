/*
 * Builds, in code, a dark vertical panel inside a view animator: a title, one report button for
 * each entry of REASONS in that order, and a close button. Every report button sends the stored
 * URL, URL type and its reason to the listener, then asks it to close the pop-up. The close button
 * only asks it to close. The listener must be set before any button is pressed. The URL and type
 * are read at click time, so a later setReportedUrl still applies, and values never set are sent
 * as null.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

/**
 * The "why this ad" pop-up: a short text, a button for each reason to report the ad, and a close
 * button. A report names the reported URL and its type, as the presenter sets them.
 */
public class InfoPopupView extends ViewAnimator {

    public static final String[] REASONS = {"Offensive", "Misleading", "Does not play"};
    public static final String TAG_CLOSE = "tellalin_tag_info_close";

    public interface ReportListener {
        void onReportSubmitted(String url, String urlType, String reason);

        void onPopupClosed();
    }

    private ReportListener listener;
    private String reportedUrl;
    private String reportedUrlType;

    public InfoPopupView(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(32, 32, 32));
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setText("This is an ad. Report it:");
        content.addView(title);
        for (final String reason : REASONS) {
            Button button = new Button(context);
            button.setText(reason);
            // Tagging each button with its reason text lets it be found by tag, as the close
            // button is by TAG_CLOSE.
            button.setTag(reason);
            button.setOnClickListener(v -> {
                listener.onReportSubmitted(reportedUrl, reportedUrlType, reason);
                listener.onPopupClosed();
            });
            content.addView(button);
        }
        Button close = new Button(context);
        close.setText("Close");
        close.setTag(TAG_CLOSE);
        close.setOnClickListener(v -> listener.onPopupClosed());
        content.addView(close);
        addView(content);
    }

    public void setReportedUrl(String url, String urlType) {
        this.reportedUrl = url;
        this.reportedUrlType = urlType;
    }

    public void setOnReportSubmitListener(ReportListener listener) {
        this.listener = listener;
    }
}
