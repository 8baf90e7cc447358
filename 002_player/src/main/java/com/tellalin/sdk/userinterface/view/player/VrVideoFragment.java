/*
 * Plays the ad video through the MDVRLibrary renderer on a GLSurfaceView instead of a
 * SurfaceHolder, reusing the base player logic. initSurface creates the player directly and builds
 * the library; the library's surface-ready callback points the player at its surface and notifies
 * the presenter, so surfaceCreated and playerCreated play no part here. Hotspots become library
 * plugins whose clicks go to the presenter. Touches, orientation changes, player changes and
 * lifecycle events are all passed on to the library.
 */
package com.tellalin.sdk.userinterface.view.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.tellalin.md360director.vrlib.MD360Director;
import com.tellalin.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.md360director.vrlib.MDVRLibrary;
import com.tellalin.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.md360director.vrlib.model.MDPosition;
import com.tellalin.md360director.vrlib.model.MDRay;
import com.tellalin.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.md360director.vrlib.texture.MD360BitmapTexture;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.userinterface.model.HotspotData;

import java.io.IOException;

public class VrVideoFragment extends BaseVideoFragment {
    /**
     * Created in initSurface and released in onDestroy.
     */
    private MediaMetadataRetriever metadataRetriever;
    private MDVRLibrary vrLibrary;
    @Override
    public void initSurface() {

        // prepareMediaPlayer runs first so mediaPlayer exists before the library's surface
        // callback uses it.
        metadataRetriever = new MediaMetadataRetriever();
        prepareMediaPlayer();
        vrLibrary = createVrLibrary();

        if( vrLibrary != null ) {
            // Replaces the base size listener: the library's texture is resized instead of the
            // view's layout params.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    vrLibrary.onTextureResize(width, height);
                }
            });
        }
    }

    /**
     * Casts the layout's video view to GLSurfaceView, so it must run after onCreateView and needs
     * a layout that supplies one.
     */
    private MDVRLibrary createVrLibrary() {
        return MDVRLibrary.with(getActivity())
                .displayMode(101)
                .interactiveMode(3)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        // Mirrors the base surfaceCreated: the player renders to the library's
                        // surface, then the presenter is told.
                        mediaPlayer.setSurface(surface);
                        presenter.onSurfaceCreated();
                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // Shows the unsupported mode to the user in a short toast.
                        String tip = mode == 1
                                ? "onNotSupport:MOTION" : "onNotSupport:" + String.valueOf(mode);
                        Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
                    }
                })
                .directorFactory(new MD360DirectorFactory() {
                    @Override
                    public MD360Director createDirector(int index) {
                        // Each director index gets a default director from the builder.
                        return MD360Director.builder().build();
                    }
                })
                .build((GLSurfaceView) videoLayout.getTellalinVideoView());
    }

    @Override
    public void setVideoUri(Uri path) throws IOException {
        // The presenter prepares for VR before the base class sets the data source and starts
        // async preparation.
        presenter.prepareForVrVideo();
        super.setVideoUri(path);
    }

    @Override
    public void addHotspot(HotspotData hotspotData) {

        double x = hotspotData.getPixelX();
        double y = hotspotData.getPixelY();
        double lookAtX = hotspotData.getLookAtX();
        double lookAtY = hotspotData.getLookAtY();
        final String text = hotspotData.getText();
        final Bitmap bitmap = hotspotData.getBitmap();

        // Places the hotspot from the data's pixel coordinates and look-at values.
        MDPosition position = MDPosition.newInstance();
        position.setPixelX(x);
        position.setPixelY(y);
        position.calculateLookAt(lookAtX, lookAtY);

        // Builds a 4 by 4 hotspot drawn with the captured bitmap; a hit reports the hotspot's
        // trimmed text to the presenter.
        MDHotspotBuilder builder = MDHotspotBuilder.create()
                .size(4, 4)
                .provider(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                        callback.texture(bitmap);
                    }
                })
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {
                    @Override
                    public void onHotspotHit(IMDHotspot hitHotspot, MDRay ray) {
                        presenter.onHotspotClicked(text.trim());
                    }
                })
                ;

        MDHotspotPlugin plugin = new MDHotspotPlugin(builder);
        // The library draws the plugin and runs its hit tests.
        vrLibrary.addPlugin(plugin);
    }

    @Override
    public void attachPlayer(MediaPlayer player) {
        super.attachPlayer(player);
        if( vrLibrary != null ) {
            // After the base registration, the library is told a new player is attached.
            vrLibrary.notifyPlayerChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( vrLibrary != null ) {
            vrLibrary.onOrientationChanged(getActivity());
        }
    }


    @Override
    public void onPause() {

        if (getActivity() == null ) return;

        if( vrLibrary != null ) {
            // The library pauses before the base class pauses the presenter and player.
            vrLibrary.onPause(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        if (getActivity() == null ) return;

        // Shows the 360 icon each time the fragment resumes.
        videoLayout.getImgIcon360().setVisibility(View.VISIBLE);
        if( vrLibrary != null ) {
            vrLibrary.onResume(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The library and retriever are released before the base class destroys the presenter.
        if( vrLibrary != null ) {
            vrLibrary.onDestroy();
        }
        if( metadataRetriever != null ) {
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void forwardTouch(MotionEvent ev) {
        // Lets the library handle touches on the player container; the base class calls this only
        // after the video is prepared.
        vrLibrary.forceTouchEvent(ev);
    }
}
