/*
 * Plays a video from a URL inside an FXML-loaded control, with a progress indicator, an error
 * label and a play-button overlay. configure stores the media and sizes the view. checkAndPlay
 * then probes the URL with a blocking HEAD request, and only after that does playMedia create the
 * player. A playback error retries once with the same path ending in .flv. A failure there, or a
 * failed probe, is shown in the error label.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.view.custom.BaseControl;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;

public class VideoView extends BaseControl {

    @FXML
    public MediaView mediaView;

    @FXML
    public ImageView imageViewPlayButton;

    @FXML
    public ProgressIndicator progressIndicatorVideo;

    @FXML
    public Label labelErrorVideo;

    @FXML
    public StackPane videoStackPane;

    private MediaPlayer mediaPlayer;

    private Media media;
    private ResourceBundle resourceBundle;

    public VideoView() {
    }

    public VideoView(ResourceBundle resourceBundle) {
        super(resourceBundle);
    }

    /**
     * v is the video width in pixels, and the surrounding pane is 32 pixels wider: 640 gives a
     * 672-pixel pane. The injected FXML fields are used directly, so loading must come first.
     */
    public void configure(final Media media, int v, ResourceBundle resourceBundle) {

        this.media = media;
        this.resourceBundle = resourceBundle;

        videoStackPane.setPrefWidth(v+32);
        mediaView.setFitWidth(v);

        checkAndPlay();
    }

    private void checkAndPlay() {
        // Any failure ends in showError with the localized hint plus the exception text, and no
        // player is created. This includes a status outside 2xx, which is turned into an
        // HttpException.
        try {
            // check with a HEAD request that the video is reachable before playing it
            OkHttpClient client = OkHttpHelper.getClient();
            Request request = new Request.Builder()
                    .head()
                    .url(media.getSource())
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.message());
            }
            response.close();
            playMedia(media);
        } catch (Exception e) {
            e.printStackTrace();
            showError(resourceBundle.getString("pleasecheckyourinternetconnection")
                    + " (" + e.toString() + ")");
        }
    }

    /**
     * Hides the spinner so the error text is the only feedback left.
     */
    private void showError(String s) {
        progressIndicatorVideo.setVisible(false);
        labelErrorVideo.setText(s);
    }

    private void playMedia(Media media) {
        this.mediaPlayer = new MediaPlayer(media);

        mediaView.setMediaPlayer(this.mediaPlayer);

        this.mediaPlayer.setOnReady(() -> progressIndicatorVideo.setVisible(false));

        // Replaces everything after the last dot, so ".../clip.mp4" becomes ".../clip.flv", and
        // recurses into playMedia with a new player. A source that already ends in .flv stops the
        // retries and shows the player's own error.
        this.mediaPlayer.setOnError(() -> {
            // fall back to the .flv version of the video
            if (!VideoView.this.media.getSource().endsWith(".flv")) {
                try {
                    VideoView.this.media = new Media(StringUtils.substringBeforeLast(VideoView.this.media.getSource(), ".") + ".flv");
                    playMedia(VideoView.this.media);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(resourceBundle.getString("pleasecheckyourinternetconnection")
                            + " (" + e.toString() + ")");
                }

            } else {
                showError(VideoView.this.mediaPlayer.getError().getLocalizedMessage());
            }
        });
        this.mediaPlayer.setOnEndOfMedia(() -> imageViewPlayButton.setVisible(true));

        // Sources ending in .flv are mirrored vertically. Otherwise the scale is reset to 1,
        // because a retry can switch the same control between the two kinds of source.
        if (media.getSource().endsWith(".flv")) {
            VideoView.this.setScaleY(-1);
        } else {
            VideoView.this.setScaleY(1);
        }

        this.mediaPlayer.play();

        // A single primary click resumes playback only when the player is PAUSED and hides the
        // overlay. Any other status, including playing, pauses the player and shows the overlay.
        mediaView.setOnMouseClicked(mouseEventHandler -> {
            MouseEvent mouseEvent = (MouseEvent)mouseEventHandler;
            if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (this.mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
                    this.mediaPlayer.play();
                    imageViewPlayButton.setVisible(false);
                } else {
                    this.mediaPlayer.pause();
                    imageViewPlayButton.setVisible(true);
                }
            }
        });
    }

    /**
     * At the end of the media, a fresh check and a new player restart the video from the
     * beginning. Otherwise the current player resumes where it stopped. This assumes playMedia has
     * already created a player.
     */
    public void onPlay(MouseEvent mouseEvent) {
        imageViewPlayButton.setVisible(false);
        if (this.mediaPlayer.getCurrentTime().equals(this.mediaPlayer.getTotalDuration())) {
            checkAndPlay();
        } else {
            this.mediaPlayer.play();
        }
    }


    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/video.fxml";
    }
}
