/*
 * Builds the whole ad screen in code on a black frame and hands each piece out through getters, so
 * the presenter works on these exact instances. Children are stacked in the order they are added,
 * with later ones drawn above earlier ones. The six texts from the field initializers come first,
 * then the player container with the video surface, the controls, the progress views, the action
 * row, the MRAID overlay and, last and topmost, the info pop-up. Views that depend on playback or
 * ad state start GONE or INVISIBLE.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalin.sdk.userinterface.view.drawable.ProgressDrawable;

/**
 * The video ad's screen, built in code: the video (a GL surface for a 360 video), its controls
 * and texts, the info pop-up and the MRAID overlay. The presenter tells the controls apart by
 * their tags.
 */
public class TellalinVideoLayout extends FrameLayout {

    private final FrameLayout playerContainer;
    private final SurfaceView videoView;
    /**
     * These initializers run after super(context) and before the constructor body, which is why
     * text() can already call getContext() and addView; they add the texts in field order.
     */
    private final TextView brandingText = text(Gravity.TOP | Gravity.START);
    private final TextView durationText = text(Gravity.BOTTOM | Gravity.START);
    private final TextView idleText = text(Gravity.CENTER);
    private final TextView incentText = text(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    private final TextView skipText = text(Gravity.BOTTOM | Gravity.END);
    private final TextView icon360 = text(Gravity.TOP | Gravity.END);
    private final Button skipButton;
    private final ImageButton muteButton;
    private final ImageButton infoButton;
    private final InfoPopupView infoPopupView;
    private final View videoProgressBar;
    /**
     * The track is white at alpha 80 of 255, and the played part is yellow.
     */
    private final ProgressDrawable progressDrawable = new ProgressDrawable(Color.argb(80, 255, 255, 255), Color.YELLOW);
    private final ProgressBar bufferProgress;
    private final LinearLayout videoAction;
    private final MraidOverlayView mraid;

    public TellalinVideoLayout(Context context, boolean is360) {
        super(context);
        setBackgroundColor(Color.BLACK);
        playerContainer = new FrameLayout(context);
        playerContainer.setTag("tellalin_tag_player_container_ad");
        // GLSurfaceView extends SurfaceView, so one field and getTellalinSurfaceholder serve both
        // kinds of video.
        videoView = is360 ? new GLSurfaceView(context) : new SurfaceView(context);
        playerContainer.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(playerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        brandingText.setTag("tellalin_tag_branding_text");
        idleText.setTag("tellalin_tag_device_idle");
        idleText.setVisibility(GONE);
        incentText.setTag("tellalin_tag_incent_text");
        incentText.setVisibility(GONE);
        skipText.setTag("tellalin_tag_skip_text");
        icon360.setText("360");
        // The 360 badge shows only for a 360 video, and its visibility is fixed here.
        icon360.setVisibility(is360 ? VISIBLE : GONE);

        skipButton = new Button(context);
        skipButton.setText("Skip");
        skipButton.setTag("tellalin_tag_skip_button");
        skipButton.setVisibility(GONE);
        // The skip button and the skip text share the bottom-end corner, and the button starts
        // GONE.
        addView(skipButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        muteButton = new ImageButton(context);
        muteButton.setTag("tellalin_tag_mute_button");
        addView(muteButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        infoButton = new ImageButton(context);
        infoButton.setImageResource(android.R.drawable.ic_dialog_info);
        // Tints the info icon a translucent white.
        infoButton.setColorFilter(Color.parseColor("#50ffffff"));
        infoButton.setTag("tellalin_tag_trigger_info_button");
        addView(infoButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));

        videoProgressBar = new View(context);
        videoProgressBar.setTag("tellalin_tag_video_progress_bar");
        videoProgressBar.setBackground(progressDrawable);
        // Starts INVISIBLE; its ProgressDrawable background draws the bar once the view is made
        // visible.
        videoProgressBar.setVisibility(INVISIBLE);
        // The bar spans the full width along the bottom and is 8 pixels high, since layout params
        // take raw pixels.
        addView(videoProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM));

        bufferProgress = new ProgressBar(context);
        bufferProgress.setTag("tellalin_tag_buffer_progress_bar");
        bufferProgress.setVisibility(GONE);
        addView(bufferProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        videoAction = new LinearLayout(context);
        videoAction.setTag("tellalin_tag_extra_actions");
        videoAction.setVisibility(GONE);
        addView(videoAction, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));

        mraid = new MraidOverlayView(context);
        // Hidden until showMraidView is called; the overlay's own close bridge sets it GONE again.
        mraid.setVisibility(GONE);
        addView(mraid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        infoPopupView = new InfoPopupView(context);
        infoPopupView.setTag("tellalin_tag_info_pop_up");
        infoPopupView.setVisibility(GONE);
        // Added last, so when it is visible it sits above the MRAID overlay, which shares its
        // bottom edge.
        addView(infoPopupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private TextView text(int gravity) {
        // Shared style for every on-video text: white with a black shadow of radius 2 offset by 1
        // px, wrap-sized at the given gravity.
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(2, 1, 1, Color.BLACK);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /**
     * Extra actions stand in a column in portrait and in a row in landscape.
     */
    public void applyOrientation(int orientation) {
        // Any value other than ORIENTATION_LANDSCAPE, including undefined, gives a column.
        videoAction.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    public void showMraidView() {
        // Only makes the overlay visible; its page is loaded through
        // getTellalinMRAID().loadContent.
        mraid.setVisibility(VISIBLE);
    }

    public View getTellalinPlayerContainer() {
        return playerContainer;
    }

    public SurfaceView getTellalinVideoView() {
        return videoView;
    }

    public SurfaceHolder getTellalinSurfaceholder() {
        // Returns the holder of whichever surface was built, GL or plain.
        return videoView.getHolder();
    }

    public TextView getTellalinBrandingText() {
        return brandingText;
    }

    public TextView getTellalinDurationText() {
        return durationText;
    }

    public TextView getTellalinIdleText() {
        return idleText;
    }

    public TextView getTellalinIncentText() {
        return incentText;
    }

    public TextView getTellalinSkipText() {
        return skipText;
    }

    public View getImgIcon360() {
        return icon360;
    }

    public Button getTellalinSkipButton() {
        return skipButton;
    }

    public ImageButton getTellalinMuteButton() {
        return muteButton;
    }

    public ImageButton getImgBtnTriggerInfoPopUp() {
        return infoButton;
    }

    public InfoPopupView getTellalinInfoPopupView() {
        return infoPopupView;
    }

    public View getTellalinVideoProgressBar() {
        return videoProgressBar;
    }

    public Drawable getTellalinProgressDrawable() {
        // Typed as Drawable, so setProgress needs a cast to ProgressDrawable.
        return progressDrawable;
    }

    public View getTellalinVideoBufferProgress() {
        return bufferProgress;
    }

    public LinearLayout getTellalinVideoAction() {
        return videoAction;
    }

    public MraidOverlayView getTellalinMRAID() {
        return mraid;
    }
}
