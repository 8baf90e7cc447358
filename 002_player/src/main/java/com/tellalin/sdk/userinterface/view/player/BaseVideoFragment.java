/*
 * Plays an ad video in a fragment and relays player, surface and tap events to an AdPresenter,
 * which drives the view back through the PlayerView methods. Once the view exists, initSurface
 * waits for the SurfaceHolder; surfaceCreated makes a MediaPlayer, wires its listeners through
 * prepareMediaPlayer and tells the presenter. setVideoUri then prepares asynchronously, and
 * onPrepared marks the player ready and runs attachPlayer, which registers it with analytics and
 * calls presenter.onPlayerPrepared. The fields mediaPlayer, prepared, savedPosition and
 * controlsEnabled are shared by the listeners, play/pause and the lifecycle methods. Surface loss,
 * completion, errors and ad end all release the player and set the field to null, so later calls
 * become no-ops.
 */
package com.tellalin.sdk.userinterface.view.player;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.tellalin.sdk.analytics.tracking.AnalyticsHub;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.userinterface.model.HotspotData;
import com.tellalin.sdk.userinterface.presenter.AdContract;
import com.tellalin.sdk.userinterface.presenter.AdPresenter;
import com.tellalin.sdk.userinterface.presenter.MraidListener;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.presenter.CardAction;
import com.tellalin.sdk.userinterface.view.drawable.ProgressDrawable;
import com.tellalin.sdk.userinterface.view.layout.InfoPopupView;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;

import java.io.IOException;

/**
 * Hosts the ad video and owns its MediaPlayer, relaying player, surface and tap events to
 * AdPresenter. The host activity must be a TellalinAdActivity, because the ad callbacks cast to it.
 */
public class BaseVideoFragment extends Fragment implements AdContract.PlayerView {

    /**
     * Comes from presenter.getLayoutView() and is returned as the fragment's view; every widget
     * lookup below goes through it, so it is null until onCreateView runs.
     */
    protected TellalinVideoLayout videoLayout;
    protected AdPresenter presenter;
    private Context context;

    /**
     * Created in surfaceCreated or prepareMediaPlayer and set to null on completion, error,
     * surface loss and ad close, fail or finish, which is why nearly every use checks for null
     * first.
     */
    protected MediaPlayer mediaPlayer;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    /**
     * Set true in onPrepared and false in releasePlayer; play, getDuration, taps and the MRAID
     * callbacks check it before acting.
     */
    private boolean prepared = false;
    /**
     * Playback position in milliseconds, saved on pause and release. play seeks to it,
     * getCurrentPosition uses it as a floor, and onAdFinished resets it to 0.
     */
    private int savedPosition;
    /**
     * play does nothing while this is false. Showing the info popup and MRAID expand or open-URL
     * clear it; hiding or closing the popup sets it again.
     */
    private boolean controlsEnabled = true;
    /**
     * True only while a player created by surfaceCreated exists; surfaceDestroyed clears it.
     */
    private boolean playerCreated = false;

    /**
     * Slide the info popup vertically by its own height over 300 ms; both are built in
     * onViewCreated.
     */
    Animation outAnimation, inAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for setDataSource; onCreateView replaces it with the activity.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context  = getActivity();
        // A new presenter is built for each created view, and it supplies the layout, so it must
        // exist before any other method here runs.
        presenter = new AdPresenter(context, this);
        videoLayout = (TellalinVideoLayout) presenter.getLayoutView();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return videoLayout;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Moves from one full own-height below to its place: 1.0 to 0.0 on the Y axis, relative to
        // the view. outAnimation runs the reverse, 0.0 to 1.0.
        inAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inAnimation.setDuration(300);

        outAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        outAnimation.setDuration(300);

        // Some layouts have no info popup, so it is null-checked here and again in initListeners.
        if( videoLayout.getTellalinInfoPopupView() != null ){
            videoLayout.getTellalinInfoPopupView().setInAnimation( inAnimation );
            videoLayout.getTellalinInfoPopupView().setOutAnimation( outAnimation );
        }

        videoLayout.getTellalinBrandingText().setText( presenter.getBrandingText() );
        // Only registers the surface callback; the player is made once the surface exists. The VR
        // subclass replaces this step with its own.
        initSurface();
    }

    @Override
    public void setVideoUri(Uri path) throws IOException {

        // Before the surface is created, or after the player is released, the URI is dropped
        // without error, so callers must wait for onSurfaceCreated.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setDataSource(context, path);
        // Returns at once. The prepared listener set in initListeners finishes the setup, and
        // preparation failures arrive in the error listener.
        mediaPlayer.prepareAsync();
    }

    public void initSurface() {

        videoLayout.getTellalinSurfaceholder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // Reuses a player that still exists, for example one made by prepareMediaPlayer;
                // playerCreated marks only players made here.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    playerCreated = true;
                }

                if (mediaPlayer != null) {
                    // The display is attached before listeners are wired and before the presenter
                    // learns the surface is ready.
                    mediaPlayer.setDisplay(holder);
                    prepareMediaPlayer();
                    presenter.onSurfaceCreated();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

                Logger.d("surface changed");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                // Releasing saves the position and clears prepared, so a recreated surface needs a
                // new player, data source and prepare.
                releasePlayer();
                playerCreated = false;
                Logger.d("surface destroyed");
            }
        });
    }

    @Override
    public void showIdleText(String text) {

        videoLayout.getTellalinIdleText().setText(text);
    }


    /**
     * Requires mediaPlayer to be non-null and is called from prepareMediaPlayer. The buffering and
     * info listeners are only built here; attachPlayer later installs one of them.
     */
    private void initListeners(){

        bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(final MediaPlayer mediaplayer, final int bufferingProgress) {

                presenter.onBufferingUpdate( bufferingProgress );
            }
        };

        infoListener = new MediaPlayer.OnInfoListener() {
            public boolean onInfo(final MediaPlayer mediaplayer, final int infoType, final int extra) {
                presenter.onInfo( infoType );
                // Returning true tells MediaPlayer the info event was handled.
                return true;
            }
        };

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaplayer) {

                // Set before attachPlayer so getDuration already returns the real length when
                // presenter.onPlayerPrepared runs.
                prepared = true;
                attachPlayer(mediaplayer);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaplayer) {

                if (mediaplayer == null) {
                    return;
                }

                if (bufferingListener != null) {
                    mediaplayer.setOnBufferingUpdateListener(null);
                }

                // The finished player is stopped, released and set to null, so later play, pause
                // and setVolume calls do nothing. Progress tracking stops before the presenter
                // hears of completion.
                mediaplayer.stop();
                mediaplayer.release();

                mediaPlayer = null;
                presenter.stopProgressTracking();
                presenter.onVideoCompleted();
            }
        });

        // Consumes every touch. Before preparation it does nothing else. Otherwise the event goes
        // to forwardTouch, and outside the popup each ACTION_UP becomes a presenter click 100 ms
        // later.
        videoLayout.getTellalinPlayerContainer().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                if (!prepared) {
                    return true;
                }

                forwardTouch(event);

                Logger.e("tap detected during video play, checking for url to open...");

                if (isInfoPopupVisible()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A Handler made with no looper uses the calling thread's looper, here the UI
                    // thread that delivers touches.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presenter.onViewClicked(v);
                        }
                    }, 100);
                }
                return true;
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The player is released and the presenter is told of the error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaplayer, final int what, final int extra) {
                Logger.e("Media Player Error. what : " + what + " extra : " + extra);
                Logger.e("error playing video media, try again later!");

                if (mediaplayer != null) {
                    mediaplayer.stop();
                    mediaplayer.release();
                    mediaPlayer = null;
                }

                presenter.stopProgressTracking();
                presenter.onVideoError();
                return true;
            }
        });

        // The trigger button is optional, like the popup.
        if(videoLayout.getImgBtnTriggerInfoPopUp() != null ) {
            videoLayout.getImgBtnTriggerInfoPopUp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    presenter.onViewClicked(v);
                }
            });
        }

        if(videoLayout.getTellalinInfoPopupView() != null){
            videoLayout.getTellalinInfoPopupView().setOnReportSubmitListener(new InfoPopupView.ReportListener() {
                @Override
                public void onReportSubmitted(final String url, final String urlType, final String reason) {
                    presenter.onReportSubmitted(url, urlType, reason);
                }

                @Override
                public void onPopupClosed() {

                    // Restores the trigger button's tint, the same one setTagVisibility applies
                    // when the popup goes GONE. It enables controls again, then reports a click on
                    // the trigger button before telling the presenter the popup closed.
                    final int alphaColor = Color.parseColor("#50ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(alphaColor);

                    controlsEnabled = true;
                    presenter.onViewClicked(videoLayout.getImgBtnTriggerInfoPopUp());
                    presenter.onInfoPopupClosed();
                }
            });
        }

        // Skip and mute both arrive as plain view clicks; the presenter tells them apart by the
        // view passed.
        videoLayout.getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Logger.e("video skip requested! confirming...");
                presenter.onViewClicked(v);
            }
        });

        videoLayout.getTellalinMuteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                presenter.onViewClicked(v);
            }
        });
    }

    /**
     * Touch hook called for each touch once the video is prepared; it does nothing here, and
     * VrVideoFragment passes the event to its VR library.
     */
    protected void forwardTouch(MotionEvent event) {

    }

    /**
     * Chooses by API level: below 17 (JELLY_BEAN_MR1) buffering is reported through percent
     * updates, from 17 on through info events. The player is registered with both analytics
     * trackers before the presenter is told it is prepared.
     */
    public void attachPlayer(MediaPlayer mp) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mp.setOnBufferingUpdateListener(bufferingListener);
        } else {
            mp.setOnInfoListener(infoListener);
        }

        // In the prepared callback mp is already the field's player; the assignment matters when a
        // subclass or caller passes a different one.
        mediaPlayer = mp;

        AnalyticsHub.getInstance().getVideoTracker().registerPlayer(mp, videoLayout.getTellalinVideoView());
        AnalyticsHub.getInstance().getViewTracker().registerPlayer(mp, videoLayout.getTellalinVideoView());

        presenter.onPlayerPrepared();
    }

    @Override
    public boolean isPlayerCreated() {
        return playerCreated;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Null before onCreateView, when there is no layout to reorient.
        if( videoLayout != null ) {
            videoLayout.applyOrientation(newConfig.orientation);
        }
    }

    @Override
    public void setVolume(int left, int right) {

        // With no player the call is ignored. The ints widen to float, and the player's scale runs
        // from 0.0 to 1.0, so 0 is silent and 1 is full volume.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setMuteIcon(boolean isMuted) {

        if (isMuted) {
            videoLayout.getTellalinMuteButton().setImageResource(android.R.drawable.ic_lock_silent_mode);
        } else {

            videoLayout.getTellalinMuteButton().setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 until prepared, so the presenter never asks an unprepared player for its
        // length.
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {

        // Returns the larger of the saved and live positions, or 0 with no player. Example: paused
        // at 12000 ms, then the player reports 0 after a seek resets; the method returns 12000, so
        // time never appears to go backwards.
        return mediaPlayer != null ? (savedPosition > mediaPlayer.getCurrentPosition() ? savedPosition : mediaPlayer.getCurrentPosition()) : 0;
    }

    @Override
    public boolean isPlaying() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isControlsEnabled() {
        return controlsEnabled;
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        this.controlsEnabled = enabled;
    }

    /**
     * Both tap handling and the presenter rely on this visibility check.
     */
    @Override
    public boolean isInfoPopupVisible() {

        // Returns true only when the popup exists and is VISIBLE. A layout without a popup has
        // none to show, so taps are passed to the presenter.
        if ((videoLayout.getTellalinInfoPopupView() == null) ||
                (videoLayout.getTellalinInfoPopupView().getVisibility() != View.VISIBLE)) {
            return false;
        }
        return true;
    }

    @Override
    public void addActionView(View actionView) {

        // Action views collect in one container; hasActionViews counts its children.
        videoLayout.getTellalinVideoAction().addView(actionView);
    }

    @Override
    public boolean hasActionViews() {

        return (videoLayout.getTellalinVideoAction().getChildCount() > 0);
    }

    /**
     * Flat video has no hotspots; VrVideoFragment overrides this.
     */
    @Override
    public void addHotspot(final HotspotData hotspotData) {

    }


    @Override
    public void setTagVisibility( String tag, int visibility ) {

        // Tags are compared as exact strings, and an unknown tag changes nothing.
        switch (tag) {

            case "tellalin_tag_video_progress_bar":
                videoLayout.getTellalinVideoProgressBar().setVisibility( View.INVISIBLE );
                break;

            case "tellalin_tag_buffer_progress_bar":
                videoLayout.getTellalinVideoBufferProgress().setVisibility( visibility );
                break;
            case "tellalin_tag_skip_button":
                videoLayout.getTellalinSkipButton().setVisibility( visibility );
                break;

            case "tellalin_tag_skip_text":
                videoLayout.getTellalinSkipText().setVisibility( visibility );
                break;

            case "tellalin_tag_mute_button":
                videoLayout.getTellalinMuteButton().setVisibility( visibility );
                break;

            case "tellalin_tag_extra_actions":
                videoLayout.getTellalinVideoAction().setVisibility( visibility ) ;
                break;

            case "tellalin_tag_trigger_info_button":
                videoLayout.getImgBtnTriggerInfoPopUp().setVisibility( visibility );
                break;

            case "tellalin_tag_info_pop_up":

                // Only VISIBLE and GONE are handled; INVISIBLE leaves the popup, tint and controls
                // as they were. While the popup shows, controls are off, so play() does nothing.
                if( visibility == View.VISIBLE ){
                    final int alphaColor = Color.parseColor("#ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(alphaColor);
                    videoLayout.getTellalinInfoPopupView().setVisibility( visibility );
                    setControlsEnabled( false );

                }else if( visibility == View.GONE ){
                    final int alphaColor = Color.parseColor("#50ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(alphaColor);
                    videoLayout.getTellalinInfoPopupView().setVisibility( visibility );
                    setControlsEnabled( true );
                }
                break;

            case "tellalin_tag_branding_text":
                videoLayout.getTellalinBrandingText().setVisibility( visibility );
                break;

            case "tellalin_tag_device_idle":
                videoLayout.getTellalinIdleText().setVisibility( visibility );
                break;

            case "tellalin_tag_incent_text":
                break;

            case "tellalin_tag_player_container_ad":
                break;

            default:
                break;
        }
    }

    @Override
    public void setTagText( String tag, String text ) {

        // Progress text must parse as a float, because Float.valueOf throws NumberFormatException
        // on anything else. Incent text is made visible whenever it is set, and unknown tags are
        // ignored.
        switch( tag ){

            case "tellalin_tag_video_progress_bar":

                videoLayout.getTellalinVideoProgressBar().setVisibility( View.VISIBLE);
                ((ProgressDrawable) videoLayout.getTellalinProgressDrawable())
                        .setProgress(Float.valueOf(text));
                break;

                case "tellalin_tag_skip_text":
                    videoLayout.getTellalinSkipText().setText( text );
                    break;

                case "tellalin_tag_incent_text":
                    videoLayout.getTellalinIncentText().setVisibility( View.VISIBLE );
                    videoLayout.getTellalinIncentText().setText( text );
                    break;

                case "tellalin_tag_tv_total_duration":
                    videoLayout.getTellalinDurationText().setText( text );
                    break;
        }
    }


    @Override
    public void setMraidContent(final String overlayUrl, final String aspectRatio) {

        // Only layouts with an MRAID view load overlay content; otherwise the call does nothing.
        if (videoLayout.getTellalinMRAID() != null) {

            videoLayout.getTellalinMRAID().loadContent(overlayUrl, aspectRatio);

            videoLayout.getTellalinMRAID().setListener(new MraidListener.Callback() {

                @Override
                public void onLoaded() {

                }

                @Override
                public void onClosed() {

                }

                @Override
                public void onExpanded() {

                    // After expansion or a URL open, play() is blocked until something calls
                    // setControlsEnabled(true); this listener never does.
                    if (prepared) {
                        setControlsEnabled(false);
                    }
                }

                @Override
                public void onOpenUrl(String url) {
                    if (prepared) {
                        setControlsEnabled(false);
                    }
                }

                @Override
                public void onResized() {

                }
            });

            videoLayout.showMraidView();
        }
    }

    /**
     * Creates a player if none exists, which is the VR path where surfaceCreated never runs. It
     * then wires all listeners and adds a size listener that fits the video view to the display.
     */
    protected void prepareMediaPlayer() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        initListeners();

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {

                // Zero video sizes would cause division by zero below, and a detached fragment has
                // no display to measure.
                if(getActivity()==null || getActivity().getWindowManager()==null || getActivity().getWindowManager().getDefaultDisplay() == null || videoWidth == 0 || videoHeight == 0) return;

                int actualWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int actualHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

                ViewGroup.LayoutParams layoutParams = null;
                if( videoLayout.getTellalinVideoView() != null ) {
                    layoutParams = videoLayout.getTellalinVideoView().getLayoutParams();
                }

                // Nothing is resized when the video view or its params are missing. The aspect
                // comparison below multiplies in long so the cross products cannot overflow int.
                if( layoutParams != null ){

                    // Fits the video inside the display, keeping its aspect ratio, with integer
                    // division: a video wider than the display fills its width, any other its
                    // height. Example: 1080x1920 display, 1920x1080 video gives 1080x607.
                    // Display 1920 high, 720x1280 video gives 1080x1920.
                    if( (long) videoWidth * actualHeight > (long) videoHeight * actualWidth ) {
                        layoutParams.width = actualWidth;
                        layoutParams.height = actualWidth * videoHeight / videoWidth;
                    }else{
                        layoutParams.width = actualHeight * videoWidth / videoHeight;
                        layoutParams.height = actualHeight;
                    }

                }
                if( videoLayout.getTellalinVideoView() != null && layoutParams != null ) {
                    videoLayout.getTellalinVideoView().setLayoutParams(layoutParams);
                }

            }
        });
    }

    @Override
    public void play() {

        // Does nothing unless there is a player, controls are enabled and it is prepared.
        if (mediaPlayer != null && controlsEnabled) {

            if (prepared) {

                // Tracks the remaining time: a 30000 ms video paused at 12000 ms starts tracking
                // with 18000.
                presenter.startProgressTracking( getDuration() - getCurrentPosition() );

                if (savedPosition > 0) {
                    // Seeks first so playback resumes where pause or release left it.
                    mediaPlayer.seekTo(savedPosition);
                }

                mediaPlayer.start();
            }
        }
    }

    @Override
    public void pause() {

        if (mediaPlayer  != null) {

            // Progress tracking stops and the position is saved even when the player was not
            // playing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            presenter.stopProgressTracking();

            savedPosition = getCurrentPosition();
        }
    }


    /**
     * Saves the position before release, because a released player cannot be queried; clearing
     * prepared makes play and getDuration wait for a new prepare.
     */
    private void releasePlayer(){

        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            savedPosition = getCurrentPosition();
            mediaPlayer.release();
            prepared = false;
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            // The presenter hears about the pause before the player pauses and saves its position.
            presenter.onPause();
            pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        // onResume sets the surface opaque and onStop sets it transparent, so the format changes
        // with visibility.
        videoLayout.getTellalinSurfaceholder().setFormat(PixelFormat.OPAQUE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.onStop();
        }

        videoLayout.getTellalinSurfaceholder().setFormat(PixelFormat.TRANSPARENT);
        Logger.d("MediaPlayer onStop");
    }

    public void retryLoad() {
        if (presenter != null) {
            // Only delegates; does nothing before onCreateView has built the presenter.
            presenter.retryLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    public void refreshPresenter() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void onAdShown() {

        // A detached fragment has no activity to notify, so the callback is dropped; the same
        // guard appears in each ad callback below.
        if (getActivity() == null) return;

        ((TellalinAdActivity) getActivity()).onAdShown(CardAction.CardType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdClosed() {

        // The player is released without stopping and without saving the position, unlike
        // releasePlayer; onAdFailed does the same.
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (getActivity() == null) return;

        ((TellalinAdActivity) getActivity()).onAdClosed(CardAction.CardType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdCompleted() {

        if( getActivity() == null ) return;

        ( (TellalinAdActivity) getActivity()).onAdCompleted(CardAction.CardType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdFailed() {

        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (getActivity() == null) return;

        ((TellalinAdActivity) getActivity()).onAdFailed(CardAction.CardType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdSkipped() {

        if( getActivity() == null ) return;

        ( (TellalinAdActivity) getActivity()).onAdSkipped(CardAction.CardType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdFinished(boolean dismissedByUi) {

        // The MRAID view is stopped and destroyed before the player is released.
        if( videoLayout.getTellalinMRAID() != null ) {
            videoLayout.getTellalinMRAID().stopLoading();
            videoLayout.getTellalinMRAID().destroy();
        }

        releasePlayer();

        // Cleared after releasePlayer has saved it, so any later playback starts from the
        // beginning.
        savedPosition = 0;

        if (getActivity() == null) return;

        ((TellalinAdActivity) getActivity()).onAdFinished(CardAction.CardType.AD_TYPE_TELLALIN, dismissedByUi);
    }
}
