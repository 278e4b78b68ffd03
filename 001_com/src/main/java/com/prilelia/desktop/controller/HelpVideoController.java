package com.prilelia.desktop.controller;

import com.prilelia.desktop.view.VideoView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;

/**
 * Help video controller.
 */
public class HelpVideoController implements Initializable {
	@FXML
	public Label labelHelp;
	@FXML
	public VideoView videoView;
	@FXML
	public BorderPane helpvideowindow;
	private ResourceBundle bundle;

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Kept so that configure can pass the same bundle on to the video view; configure
		// therefore has to run after FXML loading.
		this.bundle = resources;
	}
	
	/**
	 * Set the video window to configure.
	 * @param media Media.
	 * @param helpText Help text.
	 * @param videoWidth Width of the video.
	 */
	public void configure(final Media media, final String helpText, final int videoWidth) {
		this.videoView.configure(media, videoWidth, this.bundle);
		
		// Adds 32 pixels of margin to the video width, e.g. 640 gives 672.
		this.helpvideowindow.setPrefWidth(videoWidth + 32);
		this.labelHelp.setText(helpText);
	}
	
	/**
	 * On close.
	 * @param event Event.
	 */
	public void onClose(final ActionEvent event) {
		// Works only while the label is attached to a shown scene.
		this.labelHelp.getScene().getWindow().hide();
	}
	
	/**
	 * On play.
	 * @param event Event.
	 */
	public void onPlay(final MouseEvent event) {
		this.videoView.onPlay(event);
	}
}
