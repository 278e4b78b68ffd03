/*
 * Shows a row or column of calendar views in a scroll pane and keeps the visible area near the
 * middle so the user can page on without end. populateViews fills the layout from createHBox with
 * width views plus additionalViewsPerSide on each side, and setSimpleStartDate dates each one
 * moveByDays apart around a reference date. When scrolling comes within 1% of either end,
 * checkHvalueChanges centers the views and scrolls back to 0.5, and the recentering flag holds
 * those checks off while such a jump settles. The class also follows an outer start date property,
 * scrolls during drags near the edges and forwards CalendarDisplay calls to every view.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;

public abstract class PagingViewsView<T extends Region & CalendarDisplay> extends ScrollPane implements CalendarDisplay, ChangeListener<Date> {

	/**
	 * Null until a subclass calls populateViews, so resize, getCenteredView, the visibility
	 * queries and the forwarding methods all need that call first.
	 */
	protected T[] views;
	/**
	 * The view container.
	 */
	public final ReorderLayout hBox;
	
	/**
	 * Set on drag entry only when the pointer enters away from the edge bands, so a drag that
	 * comes in through an edge does not scroll until it has first moved inward past
	 * AUTOSCROLL_BORDER.
	 */
	private boolean autoscrollActive;
	
	/**
	 * Depth in pixels of the band along each edge in which a drag scrolls the pane.
	 */
	public static final int AUTOSCROLL_BORDER = 50;

	public CalendarDataManager calendarData;
	/**
	 * Spare views kept beyond the visible ones on each side; for example width 7 with 2 per side
	 * gives 11 views.
	 */
	public int additionalViewsPerSide;
	public ObjectProperty<Date> startDate;
    /**
     * True while a programmatic scroll settles; the scroll listener skips checkHvalueChanges then
     * and clears the flag once the value is back inside 0.01 to 0.99.
     */
    protected boolean recentering;

    protected final ResourceBundle resourceBundle;
  
	public PagingViewsView(CalendarDataManager calendarData, int width, int additionalViewsPerSide, ResourceBundle resourceBundle) {
		this.calendarData = calendarData;
		this.additionalViewsPerSide = additionalViewsPerSide;
		this.resourceBundle = resourceBundle;
		
		setHbarPolicy(ScrollBarPolicy.NEVER);
		setVbarPolicy(ScrollBarPolicy.NEVER);
		setVmin(0);
		setVmax(1);
		setStyle("-fx-background-color: white; -fx-box-border: transparent; -fx-focus-color: transparent; -fx-faint-focus-color: transparent");
		setPadding(Insets.EMPTY);

		// set to fit
		if (getOrientation() == Orientation.HORIZONTAL) {
			// Only the axis that scrolls keeps its own size; across it the content is stretched to
			// fill the pane.
			setFitToHeight(true);
		} else {
			setFitToWidth(true);
		}

		// createHBox is abstract and runs during construction, before any subclass field
		// initializers have run.
		this.hBox = createHBox(width);
		setContent(this.hBox);

		// setup callback to recenter on scrolling to edges
        recentering = true;

		(getOrientation() == Orientation.HORIZONTAL ? hvalueProperty() : vvalueProperty()).addListener((observable, oldValue, newValue) -> {
            // Outside a recentering jump, every change of the scroll value updates the viewed
            // range and may trigger recentering.
            if (!recentering) {
                checkHvalueChanges(additionalViewsPerSide, newValue);
            }

            // The flag clears only once the value has moved back inside 0.01 to 0.99, so the reset
            // to 0.5 after an edge hit does not itself start another recenter.
            if (recentering) {
                if (newValue.floatValue() >= 0.01 && newValue.floatValue() <= 0.99) {
                    recentering = false;
                }
            }
        });

		// Queued with runLater, so the first centering runs after this constructor has returned;
		// the runnable then clears recentering.
		Platform.runLater(() -> recenterAfterDateWasSet(() -> recentering = false));

		// setup drop and drag autoscroll
        setOnDragEntered(event -> {
            if (getOrientation() == Orientation.HORIZONTAL) {
                // Enables autoscroll at once only when the drag enters through the middle of the
                // pane, between the two edge bands.
                autoscrollActive = event.getX() >= AUTOSCROLL_BORDER && event.getX() <= getWidth() - AUTOSCROLL_BORDER;
            } else {
                autoscrollActive = event.getY() >= AUTOSCROLL_BORDER && event.getY() <= getHeight() - AUTOSCROLL_BORDER;
            }
        });
		setOnDragOver(event -> {
			event.acceptTransferModes(TransferMode.ANY);

			// Autoscroll applies only while DragDropContainer holds a dragged node; any other drag
			// is merely accepted.
			if (DragDropContainer.draggedNode != null) {
				if (getOrientation() == Orientation.HORIZONTAL) {
					if (event.getX() >= AUTOSCROLL_BORDER && event.getX() <= getWidth() - AUTOSCROLL_BORDER) {
						autoscrollActive = true;
					}
					if (autoscrollActive) {
						if (event.getX() < AUTOSCROLL_BORDER) {
							// Steps about 20 pixels per drag-over event, turned into scroll units
							// by dividing by the content width; a 2000-wide content moves 0.01 per
							// event.
							setHvalue(getHvalue() - 20f / this.hBox.getWidth());
						}
						if (event.getX() > getWidth() - AUTOSCROLL_BORDER) {
							setHvalue(getHvalue() + 20f / this.hBox.getWidth());
						}
					}
				} else {
					if (event.getY() >= AUTOSCROLL_BORDER && event.getY() <= getHeight() - AUTOSCROLL_BORDER) {
						autoscrollActive = true;
					}
					if (autoscrollActive) {
						if (event.getY() < AUTOSCROLL_BORDER) {
							setVvalue(getVvalue() - 20f / this.hBox.getHeight());
						}
						if (event.getY() > getHeight() - AUTOSCROLL_BORDER) {
							setVvalue(getVvalue() + 20f / this.hBox.getHeight());
						}
					}
				}
			}

			// Consumed so the drag-over event does not travel further up the scene graph.
			event.consume();
		});
	}

    /**
     * Maps the scroll value to a pixel offset within the scrollable extent, which is the content
     * size minus the viewport, and tells the layout which range is in view. For example content
     * 3000, viewport 1000 and value 0.25 give offset 500 and range 500 to 1500. A value below 0.01
     * or above 0.99 sets recentering, centers the views and queues a scroll back to 0.5.
     */
    protected void checkHvalueChanges(int additionalViewsPerSide, Number newValue) {
        final boolean horizontal = getOrientation() == Orientation.HORIZONTAL;
        final double dim = horizontal ? getWidth() : getHeight();
        // Nothing is done while the pane has no size along its scroll axis, since no offset could
        // be derived.
        if (dim > 0) {
            final double containerDim = horizontal ? this.hBox.getWidth() - getWidth() : this.hBox.getHeight() - getHeight();
            final double offset = newValue.floatValue() * containerDim;
            this.hBox.viewedRange(offset, offset + dim);

            if (newValue.floatValue() < 0.01 || newValue.floatValue() > 0.99) {
                recentering = true;

                // The scroll reset is queued, so centerViews below runs first within this call and
                // the value jumps to 0.5 only afterwards.
                Platform.runLater(() -> {
                    if (horizontal) {
                        setHvalue(0.5f);
                    } else {
                        setVvalue(0.5f);
                    }
                });
                this.hBox.centerViews(additionalViewsPerSide, getOrientation() == Orientation.HORIZONTAL ? getWidth() : getHeight());
            }
        }
    }

	/**
	 * Create views for width and additional views.
	 * Don't call this method from the constructor, it can call abstract methods.
	 *
	 * @param width number of views
	 * @param additionalViewsPerSide number of views added to each side
	 */
	protected final void populateViews(int width, int additionalViewsPerSide) {
		// The shift doubles the per-side count: width 7 with 2 per side creates 11 views, and
		// createView receives indices 0 to 10.
		views = createViewsArray(width + (additionalViewsPerSide << 1));
		for (int a = 0; a < views.length; a++) {
			T view = createView(a);
			views[a] = view;
			hBox.addChild(view);
		}
	}

	/**
	 * Centers the views and scrolls to the middle.
	 */
	private void recenter() {
		// Centers the views and sets the scroll value to 0.5 at once; forceScrollToDate sets
		// recentering before calling this so the resulting value change is not taken for user
		// scrolling.
		this.hBox.centerViews(this.additionalViewsPerSide, getOrientation() == Orientation.HORIZONTAL ? getWidth() : getHeight());
		if (getOrientation() == Orientation.HORIZONTAL) {
			setHvalue(0.5f);
		} else {
			setVvalue(0.5f);
		}
	}

	/**
	 * Creates the layout that holds the views.
	 *
	 * @param width
	 *            number of views
	 * @return HBox
	 */
	protected abstract ReorderLayout createHBox(int width);

	/**
	 * pos is the midpoint of the two arguments, for example 400 and 1200 give 800; returns the
	 * first view whose span along the scroll axis contains pos, or null when none does.
	 */
	public final Region getCenteredView(double dim, double containerDim) {
		int pos = (int) ((dim + containerDim) / 2);
		Region currentView = null;
		for (Region view : views) {
			if (getOrientation() == Orientation.HORIZONTAL) {
				if (view.getLayoutX() <= pos && view.getLayoutX() + view.getWidth() > pos) {
					currentView = view;
					break;
				}
			} else if (view.getLayoutY() <= pos && view.getLayoutY() + view.getHeight() > pos) {
				currentView = view;
				break;
			}
		}
		return currentView;
	}

	public List<T> getFullyVisibleViews(){
        final List<T> views = new ArrayList<>();
        // dim is the current scroll offset and containerDim the far edge of the viewport, so a
        // view counts only when it lies wholly between the two.
        final double dim = getOrientation() == Orientation.HORIZONTAL ? Utils.getHorizontalScrollOffset(this) : Utils.getVerticalScrollOffset(this);
        final double containerDim = getOrientation() == Orientation.HORIZONTAL ? dim + getWidth() : dim + getHeight();
        for (final T view : this.views) {
            if (getOrientation() == Orientation.HORIZONTAL) {
                if (view.getLayoutX() >= dim && view.getLayoutX() + view.getWidth() <= containerDim) {
                    views.add(view);
                }
            } else if (view.getLayoutY() >= dim && view.getLayoutY() + view.getHeight() <= containerDim) {
                    views.add(view);
            }
        }

        return views;
	}
	
	public List<T> getPartiallyVisibleViews(){
        final List<T> views = new ArrayList<>();
        final double dim = getOrientation() == Orientation.HORIZONTAL ? Utils.getHorizontalScrollOffset(this) : Utils.getVerticalScrollOffset(this);
        final double containerDim = getOrientation() == Orientation.HORIZONTAL ? dim + getWidth() : dim + getHeight();
        for (final T view : this.views) {
            if (getOrientation() == Orientation.HORIZONTAL) {
            	// The view's span ends at its start plus size minus one before it is tested for
            	// overlap with the viewport span.
            	if (DateUtils.intervalsOverlap(view.getLayoutX(), view.getLayoutX() + view.getWidth() - 1, dim, containerDim)){
                    views.add(view);
            	}
            } else {
            	if (DateUtils.intervalsOverlap(view.getLayoutY(), view.getLayoutY() + view.getHeight() - 1, dim, containerDim)){
                    views.add(view);
            	}
            }
        }

        return views;
	}

	protected abstract T[] createViewsArray(int width);

	protected abstract T createView(int x);

	/**
	 * Return HORIZONTAL or VERTICAL.
	 *
	 * @return the orientation
	 */
	protected abstract Orientation getOrientation();

	@Override
	public void resize(double width, double height) {
		// Layout work runs only when the size really changes, so repeated calls with the same size
		// do nothing.
		if (width != getWidth() || height != getHeight()) {
			boolean horizontal = getOrientation() == Orientation.HORIZONTAL;

			super.resize(width, height);

			// The size of one view is the viewport length divided by the visible count; for
			// example width 700 with 11 views and 2 per side gives 100.
			double minSize = getMinSize(width, height, horizontal);

			double prefSize = getSingleViewSize(minSize);

			if (prefSize > 0) {
				// The size is cast to int for the layout, and this step is skipped while the size
				// is zero or less, as before the first layout.
				this.hBox.setItemSize((int) prefSize, this.additionalViewsPerSide, getOrientation() == Orientation.HORIZONTAL ? getWidth() : getHeight());
			}

			if (horizontal) {
				this.hBox.setPrefHeight(height);
			} else {
				this.hBox.setPrefWidth(width);
			}
			// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the container is held to its
			// preferred size.
			this.hBox.setMinWidth(Double.NEGATIVE_INFINITY);
			this.hBox.setMinHeight(Double.NEGATIVE_INFINITY);

			for (Region view : views) {
				view.setMinWidth(Double.NEGATIVE_INFINITY);
				if (horizontal) {
					view.setPrefWidth(prefSize);
					// In horizontal mode the minimum width just reset is replaced by the computed
					// minimum size; the maximum is pinned to the preferred size in both modes.
					view.setMinWidth(minSize);
					view.setPrefHeight(height);
				} else {
					view.setPrefWidth(width);
					view.setMinHeight(minSize);
					view.setPrefHeight(prefSize);
				}
				view.setMaxWidth(Double.NEGATIVE_INFINITY);
			}

			// update the viewed range
			if ((horizontal && getHvalue() > 0 && width > 0 && this.hBox.getWidth() > 0)
					|| (!horizontal && getVvalue() > 0 && height > 0 && this.hBox.getHeight() > 0)) {
				// The viewed range is refreshed only when scrolled off zero and both sizes are
				// known; the offset is the scroll value times the scrollable extent, as in
				// checkHvalueChanges.
				double curOffset;
				double curSize;
				if (horizontal) {
					curOffset = getHvalue() * (this.hBox.getWidth() - getWidth());
					curSize = getWidth();
				} else {
					curOffset = getVvalue() * (this.hBox.getHeight() - getHeight());
					curSize = getHeight();
				}
				this.hBox.viewedRange(curOffset, curOffset + curSize);
			}
		}
	}

	protected double getMinSize(double width, double height, boolean horizontal) {
		// The divisor works out to the width passed to populateViews; the float cast drops
		// precision from the result.
		return (float) ((horizontal ? width : height) / (views.length - (additionalViewsPerSide << 1)));
	}

	/**
	 * Subclasses can override this; by default a view's preferred size equals its minimum size.
	 */
	protected double getSingleViewSize(double minSize) {
		return minSize;
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		for (Region view : views) {
			((CalendarDisplay) view).setCalendarData(calendarData);
		}
	}

	/**
	 * Update date on all scrolling panes.
	 *
	 * @param startDate
	 *            the start date property
     */
	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
		// Keeps its own aligned copy of the date while listening to the caller's property, so
		// later outer changes arrive through changed instead of through a shared property.
		this.startDate = new SimpleObjectProperty<>(alignStartDate(startDate.get()));
		// The weak listener lets the outer property hold this pane without keeping it reachable.
		listenToStartDate(startDate);

		setSimpleStartDate(this.startDate.get());

		// Off by default, so only subclasses that enable partial scrolling also scroll to the
		// exact date here.
		if (isSupportsPartialScrolling()) {
            scrollToDate(startDate.get());
        }
	}

	protected Date alignStartDate(Date date) {
		return date;
	}

	protected final void listenToStartDate(ObjectProperty<Date> startDate) {
		startDate.addListener(new WeakChangeListener(this));
	}

	/**
	 * Scroll to date that is shown on mid row
	 *
	 * @param date
	 */
	public void scrollToDate(Date date) {
		// If a laid-out view already shows the date, only scrolling is needed; otherwise all views
		// are redated around the date and recentered so the middle block shows it.
		if (!scrollToVisibleDate(date, true)) {
			// we need to scroll date which isn't visible to visible position

			// so set dates for all views around and scroll to mid view
			setSimpleStartDate(date);
			recenterAfterDateWasSet(null);
		}
	}

	public boolean scrollToVisibleDate(final Date date, boolean animated) {
		// Before the pane has a height no view position is known, so the method reports false and
		// scrollToDate falls back to redating.
		if (getHeight() < 1) {
			return false;
		}

		for (int x = 0; x < this.hBox.getOrderedChildren().size(); x++) {
            final Region view = (Region) this.hBox.getOrderedChildren().get(x);
            // Views are walked in layout order and the first one that reports showing the date is
            // used.
            if (view instanceof CalendarDateView && ((CalendarDateView) view).showsDate(date)) {
                // calendar date view found showing required date, scroll to it
                recentering = true;
                // The target is the view's top plus, when the view can provide it, the offset of
                // the date inside that view.
                double topVerticalOffset = this.hBox.getOrderedChildren().get(x).getLayoutY();
                if (view instanceof YOffsetProvider) {
                    topVerticalOffset += ((YOffsetProvider) view).getYOffsetOfDate(date);
                }

                // The scroll is animated only when requested and partial scrolling is off.
                Utils.scrollToPosition(this, (int) topVerticalOffset, animated && !isSupportsPartialScrolling());
                // recentering stays set until the scroll has been applied; the queued runnable
                // then clears it and checks the viewed range once using the vertical scroll value.
                Platform.runLater(() -> {
                    recentering = false;
                    checkHvalueChanges(additionalViewsPerSide, getVvalue());
                });
                return true;
            }
		}
		return false;
	}

	/**
	 * Scroll to date that is shown on mid row
	 *
	 * @param date
	 */
	public void scrollToDateImmediately(Date date) {
		setSimpleStartDate(date);
		recenterAfterDateWasSet(null);
	}

	/**
	 * Set correct startDate to all viewed views. Some subclasses of this class can
	 * override this method to set special dates to children themselves.
	 *
	 * @param date
	 *            Reference date
	 */
	protected void setSimpleStartDate(Date date) {
		// so iterate through all other views and set their date
		for (int workingOnRow = 0; workingOnRow < this.hBox.getOrderedChildren().size(); workingOnRow++) {
			T view = (T) this.hBox.getOrderedChildren().get(workingOnRow);
			// Each row's date is derived from the reference date through getStartDateForRow and
			// handed over in a new property per view.
			Date startD = getStartDateForRow(date, workingOnRow);
			view.setStartDate(new SimpleObjectProperty<>(startD));
		}
	}

	public Date getStartDateForRow(Date date, int workingOnRow) {
		// Rows are offset from the first visible row; with moveByDays 7 and 2 spare per side, rows
		// 0 to 4 get the date shifted by -14, -7, 0, +7 and +14 days.
		return calendarData.addDays(moveByDays() * (workingOnRow - additionalViewsPerSide), date);
	}

    public abstract int moveByDays();

	@Override
	public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
		for (Region view : views) {
			((CalendarDisplay) view).setCalendarActionsManager(calendarActionsManager);
		}
	}

	@Override
	public void reloadData(TaskFilter... filters) {
		for (Region view : views) {
			((CalendarDisplay) view).reloadData(filters);
		}
	}

	
	@Override
	public void changed(ObservableValue<? extends Date> observable, Date oldValue, final Date newValue) {
		// A jump is forced unless a fully visible date view already shows the new date; with
		// partial scrolling it always happens, and while the pane has no size it always happens
		// too.
		boolean forceUpdate = true;
		// test if the date is still visible
		final boolean horizontal = getOrientation() == Orientation.HORIZONTAL;
		final double dim = horizontal ? getWidth() : getHeight();
		if (dim > 0) {
			List<T> views = getFullyVisibleViews();
			loop: for (final Region view : views) {
				if (view instanceof CalendarDateView) {
					if (((CalendarDateView) view).showsDate(newValue)) {
						forceUpdate = false;
						break loop;
					}
				}
			}
		}
		
		if (forceUpdate || isSupportsPartialScrolling()) {
			forceScrollToDate(newValue);
		}
	}
	
	public void forceScrollToDate(final Date newValue){
		// Nothing happens while the pane is not in a scene. Otherwise it recenters at once, then
		// in a queued runnable clears recentering, lets subclasses shrink the all-day area and
		// redates all views from the aligned date; a further queued runnable scrolls to the date
		// or recenters again.
		if (getScene() != null) {
			recentering = true;
			recenter();
			
			Platform.runLater(() -> {
				recentering = false;

				// it is a complete jump; adjust area size to events
				reduceAlldayAreaToFitEvents();

                Date date = alignStartDate(newValue);
                PagingViewsView.this.startDate = new SimpleObjectProperty<>(alignStartDate(date));
                setSimpleStartDate(date);
                Platform.runLater(() -> {
                    if (isSupportsPartialScrolling()) {
                        scrollToDate(newValue);
                    } else {
                        recenterAfterDateWasSet(null);
                    }
                });
            });
		}
	}

	/**
	 * Subclasses can override this; the default does nothing.
	 */
	protected void reduceAlldayAreaToFitEvents() {
		// do nothing
	}

	public void recenterAfterDateWasSet(Runnable runnable) {
		recenter();
		// The runnable, when given, runs right after recentering, in the same call.
		if (runnable != null) {
			runnable.run();
		}
	}

	public T[] getViews() {
		return views;
	}

	/**
	 * When a subclass returns true, date changes always scroll to the exact date and
	 * scrollToVisibleDate does not animate.
	 */
	protected boolean isSupportsPartialScrolling() {
		return false;
	}
}
