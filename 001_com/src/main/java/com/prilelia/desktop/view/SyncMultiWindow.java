package com.prilelia.desktop.view;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

/**
 * A scene with a {@link EqualSizesLayout} to display multiple {@link Node}s arranged horizontally and a 'close' button.
 */
public class SyncMultiWindow extends BorderPane implements SyncFinishHandler {
	private final EqualSizesLayout layout;
	/**
	 * Tracks unfinished views apart from the layout children. Finished views stay on screen but
	 * leave this list.
	 */
	private List<Node> progressViews = new ArrayList<>();

	/**
	 * Create a new layout.
	 * @param layoutContext a context containing a {@link java.util.ResourceBundle} for translations
	 * @param nodes the initial {@link Node} to display
	 */
	public SyncMultiWindow(LayoutContext layoutContext, Node... nodes) {
		layout = new EqualSizesLayout(Orientation.HORIZONTAL);
		// A zero minimum height lets the row shrink with the window.
		layout.setMinHeight(0);
		layout.setSpacing(15);
		for (Node view : nodes) {
			addSyncProgressView(view);
		}

		getStyleClass().add("sync-view");
		setStyle("-fx-base: white");
		setCenter(layout);

		Button closeButton = new Button(layoutContext.bundle.getString("close"));
		// Closing only hides the window. Progress views and their tracking stay as they are.
		closeButton.setOnAction(e -> closeButton.getScene().getWindow().hide());
		ToolBar bar = new ToolBar(closeButton);
		setBottom(bar);
	}

	/**
	 * Add a Node to the SyncView, arranged horizontally.
	 * @param view the Node to display
	 */
	public void addSyncProgressView(Node view) {
		layout.getChildren().add(view);
		progressViews.add(view);
	}

	/**
	 * Remove all nodes from the sync view. The close button remains.
	 */
	public void clearProgressViews() {
		layout.getChildren().clear();
		progressViews.clear();
	}

	/**
	 * Marks a progress view as finished and removes it from the progress view list.
	 * Hides the sync view if there's no active progress view left.
	 * @param view the progress view to remove
	 */
	@Override
	public void finished(Node view) {
		// Removing an unknown view changes nothing, yet an empty list still hides the window
		// again.
		progressViews.remove(view);
		if (progressViews.size() == 0) {
			// Hiding is queued on the JavaFX application thread. The scene is looked up when it
			// runs, not now.
			Platform.runLater(() -> getScene().getWindow().hide());
		}
	}

	/**
	 * Whether this View is being used to sync data.
	 * @return {@code true} if there's an active sync operation, {@code false} otherwise
	 */
	public boolean isSyncRunning() {
		// Only unfinished views count, so finished views still on screen do not keep this true.
		if (progressViews.size() > 0) {
			return true;
		}
		return false;
	}
}
