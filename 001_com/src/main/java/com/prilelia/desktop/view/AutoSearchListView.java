/*
 * Search field above a list that narrows as the user types, and that reports the chosen item to a
 * SelectionListener. Items match when every camel-case chunk of the query occurs in the item's
 * filter text, in order and ignoring case. An item is chosen by mouse click, by Enter on the list,
 * or by Enter in the field when exactly one item matches. With a TextNodeRegistry, a label appears
 * over the list while nothing matches, and Enter then passes the typed text and this view to
 * putNode.
 */
package com.prilelia.desktop.view;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AutoSearchListView<T> extends BorderPane {
	private final SelectionListener<T> selectionHandler;
	private final TextField searchField;
	private Label createLabel;

	public AutoSearchListView(ObservableList<T> items, ItemFormatter<T> filterTextFunction, SelectionListener<T> selectionHandler,
							  ItemFormatter<T> cellTextFunction, @Nullable TextNodeRegistry instance) {
		this.selectionHandler = selectionHandler;
		getChildren().clear();

		searchField = new TextField();
		ListView<T> selectionView = new ListView<T>();
		if (cellTextFunction != null) {
			selectionView.setCellFactory(new CellFactory(this, cellTextFunction));
		}

		// The list shows this wrapper, so the source items are never changed; the predicate only
		// hides entries.
		FilteredList<T> filteredData = new FilteredList<>(items);

		searchField.setPadding(new Insets(5));
		searchField
				.textProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							// A new predicate is built on each text change, and blank text shows
							// every item.
							filteredData.setPredicate(t -> {
								if (StringUtils.isBlank(newValue)) {
									return true;
								}
								// Each chunk is searched from just after the previous match. For
								// example, "newEv" splits into "new" and "Ev": "New Event" matches
								// "new" at 0, then finds "Ev" at 4 when searching from 3, but
								// "Event New" fails because no "Ev" follows "New".
								final String[] wordsToSearchFor = StringUtils.splitByCharacterTypeCamelCase(newValue);
								final String textForCell = filterTextFunction.toString(t);

								int lastMatchedPosition = 0;
								for (String s : wordsToSearchFor) {
									int index = StringUtils.indexOfIgnoreCase(textForCell, s, lastMatchedPosition);
									if (index == -1) {
										// -1 marks a failed chunk and stops the loop, so later
										// chunks are not checked.
										lastMatchedPosition = -1;
										break;
									} else {
										lastMatchedPosition = index + s.length();
									}
								}
								if (lastMatchedPosition == -1) {
									return false;
								} else {
									return true;
								}
							});
						});
		Node component = selectionView;
		if (instance != null) {
			createLabel = new Label(instance.lookupText(""));
			createLabel.getStyleClass().add("autosearchcreatebutton");
			// Visible only while no item passes the filter.
			createLabel.visibleProperty().bind(Bindings.isEmpty(filteredData));
			searchField
					.textProperty()
					.addListener((observable, oldValue, newValue) -> createLabel.setText(instance.lookupText(searchField.getText())));
			component = new StackPane(selectionView, createLabel);
		}

		searchField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				// Enter selects the single remaining match; with no match it hands the text to the
				// registry when there is one; with several matches it does nothing and the event
				// goes on.
				if (filteredData.size() == 1) {
					select(filteredData.get(0));
					event.consume();
				} else if (filteredData.size() == 0) {
					if (instance != null) {
						instance.putNode(searchField.getText(), this);
						event.consume();
					}
				}
			}
			// Down moves focus into the list and selects the first row.
			if (event.getCode() == KeyCode.DOWN) {
				selectionView.requestFocus();
				selectionView.getSelectionModel().select(0);
				event.consume();
			}
		});

		setTop(searchField);

		selectionView.setItems(filteredData);

		selectionView.setOnMouseClicked(event -> {
			if (selectionView.getSelectionModel().getSelectedItem() != null) {
				select(selectionView.getSelectionModel().getSelectedItem());
			}
		});

		selectionView.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				if (selectionView.getSelectionModel().getSelectedItem() != null) {
					select(selectionView.getSelectionModel().getSelectedItem());
					event.consume();
				}
			}
		});
		setCenter(component);
	}

	/**
	 * Puts the caret in the search field so typing filters at once.
	 */
	public void onViewWillShow() {
		searchField.requestFocus();
	}

	/**
	 * The selection is reported together with this view as its source.
	 */
	private void select(T calendar) {
		selectionHandler.onSelected(calendar, this);
	}
}
