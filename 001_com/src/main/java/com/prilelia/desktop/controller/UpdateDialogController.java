/*
 * Controller for an update dialog that shows a version's news page and lets the user start or stop
 * a download. One button toggles between download and stop through a two-value state, relabelling
 * itself and showing or hiding the progress bar and label. The actual downloading is delegated to
 * a DownloadListener, which gets this controller so it can report progress and hide the dialog.
 * setDownloadSelectedListener must be called before the download or close buttons are used.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.json.PrileLiaVersion;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

public class UpdateDialogController implements Initializable {
    public WebView webview;
    public ProgressBar progressDownload;
    public Label labelDownloading;
    public Button buttonClose;
    public Button buttonDownload;
    public Pane paneDownloadProgress;

    private PrileLiaVersion version;
    private DownloadListener downloadListener;
    private ResourceBundle bundle;

    /**
     * The dialog starts in the DOWNLOAD state, matching the progress views being hidden in
     * initialize.
     */
    private ButtonDownloadStatus downloadStatus = ButtonDownloadStatus.DOWNLOAD;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.bundle = resourceBundle;

        // Progress views stay hidden until a download is started.
        showProgressViews(false);
    }

    public void showProgressViews(boolean visible) {
        DialogUtils.setNodeVisible(progressDownload, visible);
        DialogUtils.setNodeVisible(labelDownloading, visible);
    }

    public void onDownload(ActionEvent actionEvent) {
        switch (downloadStatus) {
            case DOWNLOAD:
                // The listener is started first, then the button turns into a stop button and the
                // progress views appear.
                downloadListener.download(this);
                buttonDownload.setText(bundle.getString("stop"));
                downloadStatus = ButtonDownloadStatus.STOP;
                showProgressViews(true);
                break;
            case STOP:
                // Stopping returns everything to the initial state, so the next click starts a new
                // download.
                downloadListener.stopDownload();
                buttonDownload.setText(bundle.getString("download"));
                downloadStatus = ButtonDownloadStatus.DOWNLOAD;
                showProgressViews(false);
                break;
        }

    }

    public void onClose(ActionEvent actionEvent) {
        // stopDownload is called on close even when no download is running.
        downloadListener.stopDownload();
        webview.getScene().getWindow().hide();
    }

    public void hide() {
        progressDownload.getScene().getWindow().hide();
    }

    public void setProgress(double progress) {
        // ProgressBar expects 0 to 1 for a known fraction, and a negative value shows
        // indeterminate progress.
        progressDownload.setProgress(progress);
    }

    public void setPrileLiaVersion(PrileLiaVersion version) {
        this.version = version;
        // The news page for the version is loaded into the web view as soon as it is set.
        webview.getEngine().load(version.newsurl);
    }

    public void setDownloadSelectedListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public PrileLiaVersion getPrileLiaVersion() {
        return version;
    }

    enum ButtonDownloadStatus {
        DOWNLOAD, STOP
    }
}
