package com.prilelia.desktop.foundation;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.Group;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;
import org.controlsfx.control.PopOver;

import com.evernote.edam.type.Resource;

/**
 * Dialogs, messages and the small helpers of the views: showing and hiding nodes, style classes, colours, the FX thread.
 */
public final class DialogUtils {

    /** Number of mail jobs scheduled and not finished yet. */
    public static int scheduledCount = 0;
    /** Number of mail loads running. */
    public static int loadingCount = 0;

    /** Effect that turns the (white) icons black, for light backgrounds. */
    public static final ColorAdjust darkEffect = new ColorAdjust(0, 0, -1, 0);
    /** Effect that turns the icons white, for dark backgrounds. */
    public static final ColorAdjust lightEffect = new ColorAdjust(0, 0, 1, 0);
    /** Effect for the icons drawn beside event texts. */
    public static final ColorAdjust iconColorAdjust = new ColorAdjust(0, 0, -0.5, 0);

    // Colours of the Exchange (Graph) category presets that JavaFX has no constant for, ARGB.
    public static final int PRESET1_COLOR = 0xFFFF8C00;  // orange
    public static final int PRESET2_COLOR = 0xFFA0522D;  // brown
    public static final int PRESET3_COLOR = 0xFFFFD700;  // yellow
    public static final int PRESET5_COLOR = 0xFF008080;  // teal
    public static final int PRESET6_COLOR = 0xFF808000;  // olive
    public static final int PRESET8_COLOR = 0xFF800080;  // purple
    public static final int PRESET9_COLOR = 0xFF9F1E48;  // cranberry
    public static final int PRESET10_COLOR = 0xFF708090; // steel
    public static final int PRESET11_COLOR = 0xFF36454F; // dark steel
    public static final int PRESET13_COLOR = 0xFF404040; // dark grey
    public static final int PRESET15_COLOR = 0xFF8B0000; // dark red
    public static final int PRESET16_COLOR = 0xFFC04000; // dark orange
    public static final int PRESET17_COLOR = 0xFF5C4033; // dark brown
    public static final int PRESET18_COLOR = 0xFFB8860B; // dark yellow
    public static final int PRESET19_COLOR = 0xFF006400; // dark green
    public static final int PRESET20_COLOR = 0xFF004C4C; // dark teal
    public static final int PRESET21_COLOR = 0xFF556B2F; // dark olive
    public static final int PRESET23_COLOR = 0xFF4B0082; // dark purple
    public static final int PRESET24_COLOR = 0xFF6E102F; // dark cranberry

    /** The Evernote resources of the shown notes by the hex of their body hash, for the web view's resource URLs. */
    public static final Map<String, WeakReference<Resource>> resourcesByHash = new ConcurrentHashMap<>();

    /**
     * Only static helpers, so no instances.
     */
    private DialogUtils() {
    }

    // ---- the FX thread

    /** Runs the task on the FX thread: at once when called there, else later. */
    public static void runOnFxThread(Runnable task) {
        // Called on the FX thread, the task has finished when this returns; otherwise it only has
        // been queued.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /** Runs the task on the FX thread after the delay. */
    public static void runDelayed(long millis, Runnable task) {
        runOnFxThread(() -> {
            // The pause is built on the FX thread, so the delay counts from when the queued code
            // runs, not from the call.
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.millis(millis));
            pause.setOnFinished(e -> task.run());
            pause.play();
        });
    }

    /** Runs the computation on the FX thread and waits for its result. */
    public static <T> T runAndWait(ResultSupplier<T> supplier) {
        // On the FX thread the computation runs directly, because waiting for a runLater task
        // there would block forever.
        if (Platform.isFxApplicationThread()) {
            return supplier.computeResult();
        }
        FutureTask<T> task = new FutureTask<>(supplier::computeResult);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (ExecutionException ex) {
            // The computation's own exception is passed on as the cause, not the
            // ExecutionException wrapper.
            throw new IllegalStateException(ex.getCause());
        }
    }

    // ---- windows

    /** The title of the main window, with the licence state after the program's name. */
    public static String formatTitle(String text) {
        // Null or blank text gives the bare program name. With text, the name and the text are
        // joined by " - ".
        if (StringUtils.isBlank(text)) {
            return "PrileLia";
        }
        return "PrileLia - " + text;
    }

    /** Gives the scene the program's style sheet. */
    public static void styleScene(Scene scene) {
        if (scene == null) {
            return;
        }
        String css = DialogUtils.class.getResource("/com/prilelia/desktop/controller/main.css").toExternalForm();
        // Checked first, so calling this again does not add the sheet twice.
        if (!scene.getStylesheets().contains(css)) {
            scene.getStylesheets().add(css);
        }
    }

    /** Moves the window to the middle of the screen. */
    public static void centerOnScreen(Window window, Screen screen) {
        Rectangle2D bounds = screen.getVisualBounds();
        // Example: visual bounds at x 0 and 1920 wide, with a window 800 wide, put the window at x
        // 560.
        window.setX(bounds.getMinX() + (bounds.getWidth() - window.getWidth()) / 2);
        window.setY(bounds.getMinY() + (bounds.getHeight() - window.getHeight()) / 2);
    }

    /** Takes the node out of the pane or group that holds it. */
    public static void removeFromParent(Node node) {
        if (node == null) {
            return;
        }
        Parent parent = node.getParent();
        // Only the children of a Pane or Group can be changed here; under any other parent the
        // node stays.
        if (parent instanceof Pane) {
            ((Pane) parent).getChildren().remove(node);
        } else if (parent instanceof Group) {
            ((Group) parent).getChildren().remove(node);
        }
    }

    public static Separator createSeparator() {
        return new Separator();
    }

    /** Shows the icon (a file in controller/icons) on the button. */
    public static void setButtonImage(String iconName, Button button) {
        button.setGraphic(new ImageView(new Image(DialogUtils.class.getResourceAsStream("/com/prilelia/desktop/controller/icons/" + iconName))));
    }

    /** Shows the (contact) picture in a circle. */
    public static void styleImage(ImageView imageView) {
        // Without a fit size (0), the image's own size is used. For a 120x80 image the clip is a
        // circle of radius 40 at (40, 40).
        double size = Math.min(imageView.getFitWidth(), imageView.getFitHeight());
        if (size <= 0) {
            size = imageView.getImage() != null ? Math.min(imageView.getImage().getWidth(), imageView.getImage().getHeight()) : 0;
        }
        double radius = size / 2;
        imageView.setPreserveRatio(true);
        imageView.setClip(new Circle(radius, radius, radius));
    }

    /** Plays the help video (from the vendor's site) beside its explanation. */
    public static void showHelpVideo(String videoFile, String text, Window owner, LayoutContext context) {
        openDialog(formatTitle(null), "/com/prilelia/desktop/controller/helpvideo.fxml", context,
                new HelpVideoConfigurer(videoFile, text), false, owner);
    }

    // ---- nodes

    /** Shows or hides the node; a hidden node takes no room in its parent. */
    public static void setNodeVisible(Node node, boolean visible) {
        if (node == null) {
            return;
        }
        node.setVisible(visible);
        // An unmanaged node is left out of its parent's layout, so a hidden node leaves no gap.
        node.setManaged(visible);
    }

    /** A click without a modifier key: what it opens replaces what is open. */
    public static boolean isPlainClick(javafx.scene.input.MouseEvent event) {
        // Shortcut covers Ctrl or Meta depending on the platform; the other keys are checked
        // explicitly as well.
        return !(event.isShortcutDown() || event.isControlDown() || event.isShiftDown() || event.isMetaDown() || event.isAltDown());
    }

    /** Marks the nodes with the style class "today" when the day shown is today, else unmarks them. */
    public static void setTodayStyle(boolean today, Node... nodes) {
        for (Node node : nodes) {
            toggleStyleClass(today, "today", node);
        }
    }

    /** Adds the style class to the node, or removes it. */
    public static void toggleStyleClass(boolean add, String styleClass, Node node) {
        if (add) {
            // A style class list can hold duplicates, so the class is added only once. removeAll
            // below removes every copy.
            if (!node.getStyleClass().contains(styleClass)) {
                node.getStyleClass().add(styleClass);
            }
        } else {
            node.getStyleClass().removeAll(styleClass);
        }
    }

    /** Removes the style class from each of the nodes. */
    public static void removeStyleClass(String styleClass, Node... nodes) {
        for (Node node : nodes) {
            node.getStyleClass().removeAll(styleClass);
        }
    }

    /** Lets the region grow as large as its parent allows. */
    public static void resetMaxSize(Region region) {
        region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** Makes the node fill its anchor pane. */
    public static void anchorToParent(Node node) {
        AnchorPane.setTopAnchor(node, 0.0);
        AnchorPane.setRightAnchor(node, 0.0);
        AnchorPane.setBottomAnchor(node, 0.0);
        AnchorPane.setLeftAnchor(node, 0.0);
    }

    /** The input with the button at its right; the input takes the room left. The box takes the input's place in its parent. */
    public static HBox wrapWithButton(Node input, Node button) {
        // The index is read before the HBox is built, because adding the input to the box takes it
        // out of its old parent. Without a Pane parent the box is returned unplaced.
        Pane parent = input.getParent() instanceof Pane ? (Pane) input.getParent() : null;
        int index = parent != null ? parent.getChildren().indexOf(input) : -1;
        HBox box = new HBox(2, input, button);
        box.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(input, Priority.ALWAYS);
        if (parent != null) {
            HBox.setHgrow(box, Priority.ALWAYS);
            // After the input was removed, the old index is exactly its former place.
            parent.getChildren().add(index, box);
        }
        return box;
    }

    public static Button createButton(String text, javafx.event.EventHandler<javafx.event.ActionEvent> onAction) {
        Button button = new Button(text);
        button.setOnAction(onAction);
        return button;
    }

    /** The width the text takes in the font. */
    public static double textWidth(Font font, String text) {
        // The layout bounds of a Text not in a scene give the width. A null font means the default
        // font.
        Text t = new Text(text);
        if (font != null) {
            t.setFont(font);
        }
        return t.getLayoutBounds().getWidth();
    }

    /** Where the top of a preview of the height goes so that its middle is at the mouse. */
    public static double centerOffset(double mouseY, double previewHeight) {
        // Example: mouse at 300 and a preview 100 high gives a top of 250.
        return mouseY - previewHeight / 2;
    }

    /** Gives the node the colour as its background (the colour of a module of the layout). */
    public static void setNodeColor(Node node, Color color) {
        // Nodes that are not Regions are left as they are. A null colour removes the background.
        if (node instanceof Region) {
            ((Region) node).setBackground(color == null ? null : new Background(new BackgroundFill(color, null, null)));
        }
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setDisable(!enabled);
    }

    /** A grey centred text that tells why a list is empty. */
    public static Node createHintLabel(String text, double maxWidth) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(maxWidth);
        label.setTextAlignment(TextAlignment.CENTER);
        label.getStyleClass().add("hint-label");
        StackPane pane = new StackPane(label);
        pane.setAlignment(Pos.CENTER);
        return pane;
    }

    /**
     * A text of the given font and colour. Without wrapping it is kept to one line; with limitToOneLine
     * (and wrapping) only the first line of the text is shown, wrapped.
     */
    public static Region createTextRegion(String text, Font font, Color color, boolean wrapping, boolean limitToOneLine) {
        String s = text == null ? "" : text;
        // Without wrapping, or when limited, only the text before the first newline is kept:
        // "a\nb" shows "a".
        if (limitToOneLine || !wrapping) {
            int nl = s.indexOf('\n');
            if (nl >= 0) {
                s = s.substring(0, nl);
            }
        }
        Label label = new Label(s);
        if (font != null) {
            label.setFont(font);
        }
        if (color != null) {
            label.setTextFill(color);
        }
        label.setWrapText(wrapping);
        // A minimum width of 0 lets the label shrink below its text's width inside its parent.
        label.setMinWidth(0);
        return label;
    }

    /** The picture shown under the mouse while the text is dragged. */
    public static Image createDragImage(String text, int maxLength, int maxLines) {
        String s = text == null ? "" : text;
        String[] lines = s.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length && i < maxLines; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            // abbreviate throws for widths below 4, hence the floor. Example: "Meeting with team"
            // at 10 gives "Meeting...". Lines after maxLines are dropped.
            sb.append(StringUtils.abbreviate(lines[i], Math.max(4, maxLength)));
        }
        Label label = new Label(sb.toString());
        label.setStyle("-fx-background-color: rgba(255,255,255,0.8); -fx-padding: 4; -fx-text-fill: black;");
        // A throwaway scene, because applyCss needs the label to be in a scene to apply the inline
        // style before the snapshot.
        new Scene(new StackPane(label));
        label.applyCss();
        label.autosize();
        SnapshotParameters params = new SnapshotParameters();
        // A transparent fill keeps the area around the label out of the picture.
        params.setFill(Color.TRANSPARENT);
        return label.snapshot(params, null);
    }

    public static PopOver createPopOver() {
        PopOver popOver = new PopOver();
        popOver.setDetachable(false);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
        popOver.setAutoHide(true);
        return popOver;
    }

    /**
     * A pop-over with the content; its arrow points left or right, to the side of the window where the anchor is,
     * so that the pop-over opens towards the middle of the window.
     */
    public static PopOver createPopOver(Node content, Node anchor, Window window) {
        PopOver popOver = createPopOver();
        popOver.setContentNode(content);
        // localToScreen gives null for a node that is not shown; then the arrow points left.
        // Example: window at x 0 and 1000 wide, anchor centre at 700, gives RIGHT_TOP.
        javafx.geometry.Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        if (bounds != null && window != null && bounds.getCenterX() > window.getX() + window.getWidth() / 2) {
            popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
        } else {
            popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
        }
        return popOver;
    }

    /** Closes the window that shows the node. */
    public static void closeWindow(Node node) {
        // Nothing happens for a node that is not in a shown scene.
        if (node.getScene() != null && node.getScene().getWindow() != null) {
            node.getScene().getWindow().hide();
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    // ---- texts

    /** The text with the addition as a new line below it. */
    public static String appendLine(String text, String addition) {
        // Null or blank text gives only the addition. Otherwise ("a", "b") gives "a\nb".
        if (StringUtils.isBlank(text)) {
            return addition;
        }
        return text + "\n" + addition;
    }

    /** The text with the addition after a space. */
    public static String joinText(String text, String addition) {
        if (StringUtils.isBlank(text)) {
            return addition;
        }
        return text + " " + addition;
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // A modifiable copy; Arrays.asList alone would be fixed in size.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The numbers from..to (both included) as texts, for a chooser. */
    public static List<String> numberRange(int from, int to) {
        List<String> list = new ArrayList<>();
        // Empty when from is greater than to.
        for (int i = from; i <= to; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    public static boolean isNotEmpty(Object[] items) {
        // False for null as well as for an empty array.
        return items != null && items.length > 0;
    }

    /** The characters of an emoji given by its code points in hex, joined by '-' (e.g. "1f1e9-1f1ea"). */
    public static String emojiCharacter(String unicode) {
        StringBuilder sb = new StringBuilder();
        for (String codePoint : unicode.split("-")) {
            // A part that is not hex makes parseInt throw NumberFormatException.
            sb.appendCodePoint(Integer.parseInt(codePoint, 16));
        }
        return sb.toString();
    }

    /** The bytes as lower-case hex digits. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a negative byte into 0..255, so -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- colours (ints are ARGB as the settings store them)

    public static Color toColor(int argb) {
        // Example: 0x80FF0000 gives alpha 128 (opacity about 0.5) and pure red.
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return Color.rgb(r, g, b, a / 255.0);
    }

    public static int colorToInt(Color color) {
        int a = (int) Math.round(color.getOpacity() * 255);
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);
        // An alpha of 128 or more sets the sign bit, so opaque colours come out as negative ints,
        // as the settings store them.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** RRGGBB of the colour, without '#'. */
    public static String colorToHex(int argb) {
        // Alpha is dropped and the digits are zero-padded: 0x80123456 gives "123456".
        return String.format("%06X", argb & 0xffffff);
    }

    /** RRGGBB of the colour, without '#'. */
    public static String colorToHex(Color color) {
        return colorToHex(colorToInt(color));
    }

    /** The colour with the given alpha (0-255). */
    public static int toOpaqueArgb(int argb, int alpha) {
        // Only the low 8 bits of alpha are used: (0x00123456, 255) gives 0xFF123456.
        return (argb & 0xffffff) | ((alpha & 0xff) << 24);
    }

    /** The colour's opposite (for text on a background that switched between light and dark). */
    public static Color invertColor(Color color) {
        return color.invert();
    }

    /** True when the colour is bright, so that dark text (and dark icons) read better on it. */
    public static boolean isDarkColor(Color color) {
        // Weighted brightness with a threshold of 0.6. Pure yellow gives 0.886 (true), pure blue
        // 0.114 (false).
        double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
        return luminance > 0.6;
    }

    // ---- messages

    public static void showError(String message) {
        // Logged on the calling thread; the alert goes to the FX thread, so any thread may call
        // this.
        Logger.getGlobal().warning(message);
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            alert.setHeaderText(null);
            alert.show();
        });
    }

    /** Shows the message as an error, owned by the window (if any); the title is the bundle's "error". */
    public static void showError(String message, ResourceBundle bundle, Window owner) {
        Logger.getGlobal().warning(message);
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            alert.setHeaderText(null);
            if (bundle != null) {
                // The bundle must hold the key "error", else getString throws
                // MissingResourceException.
                alert.setTitle(bundle.getString("error"));
            }
            if (owner != null) {
                // The owner must be set before the alert is shown.
                alert.initOwner(owner);
            }
            alert.show();
        });
    }

    public static void showError(Throwable throwable) {
        // Without a title, the alert keeps its default title and has no header.
        showError(null, throwable);
    }

    /** Shows the failure of the named action, its stack trace expandable below. */
    public static void showError(String title, Throwable throwable) {
        Logger.getGlobal().log(Level.WARNING, title, throwable);
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String trace = sw.toString();
        // The trace and message are built on the calling thread. A throwable without a message
        // shows its class name.
        String message = throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.getClass().getName();
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            if (title != null) {
                alert.setTitle(title);
            }
            alert.setHeaderText(title);
            TextArea area = new TextArea(trace);
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
            alert.show();
        });
    }

    /** Writes the failure of the named action to the log, without telling the user. */
    public static void logError(String title, Throwable throwable) {
        Logger.getGlobal().log(Level.WARNING, title, throwable);
    }

    public static void showMessage(String message) {
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
            alert.setHeaderText(null);
            alert.show();
        });
    }

    /** Shows the message with the bundle's text for the title key as the window title, owned by the window (if any). */
    public static void showMessage(String message, String titleKey, ResourceBundle bundle, Window owner, Window reference) {
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
            alert.setHeaderText(null);
            if (titleKey != null && bundle != null) {
                alert.setTitle(bundle.getString(titleKey));
            }
            if (owner != null) {
                alert.initOwner(owner);
            }
            if (reference != null) {
                // Placed once shown, because the dialog's size is known only then.
                alert.setOnShown(e -> UiHelper.positionNextTo(reference, alert.getDialogPane().getScene().getWindow()));
            }
            alert.show();
        });
    }

    /**
     * Asks the user to pick one of the options; the listener gets the index of the one picked
     * (nothing when the dialog is closed otherwise).
     */
    public static void showOptionDialog(OptionSelectionListener listener, String... options) {
        showOptionDialog(listener, null, null, null, options);
    }

    /**
     * As {@link #showOptionDialog(OptionSelectionListener, String...)}, owned by the window and shown beside the
     * reference window. With a text registry, a text field above the options lets the user type a new entry:
     * the registry gives the hint for the typed text and takes the text when return is pressed.
     */
    public static void showOptionDialog(OptionSelectionListener listener, com.prilelia.desktop.view.TextNodeRegistry registry,
                                        Window owner, Window reference, String... options) {
        runOnFxThread(() -> {
            Stage stage = new Stage();
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.initModality(Modality.WINDOW_MODAL);
            VBox box = new VBox(4);
            box.setStyle("-fx-padding: 10;");
            if (registry != null) {
                javafx.scene.control.TextField field = new javafx.scene.control.TextField();
                Label hint = new Label();
                // Blank text clears the hint instead of looking it up.
                field.textProperty().addListener((o, oldText, text) -> hint.setText(StringUtils.isBlank(text) ? "" : registry.lookupText(text)));
                field.setOnAction(e -> {
                    if (!StringUtils.isBlank(field.getText())) {
                        // Blank text is not handed to the registry.
                        registry.putNode(field.getText(), field);
                    }
                });
                box.getChildren().addAll(field, hint);
            }
            for (int i = 0; i < options.length; i++) {
                // A copy per button, since the lambda needs an effectively final index.
                int index = i;
                Button button = new Button(options[i]);
                button.setMaxWidth(Double.MAX_VALUE);
                button.setOnAction(e -> {
                    stage.close();
                    listener.optionSelected(index);
                });
                box.getChildren().add(button);
            }
            stage.setScene(new Scene(box));
            if (reference != null) {
                stage.setOnShown(e -> {
                    // Centred on the reference window once shown, when the stage's size is known.
                    stage.setX(reference.getX() + (reference.getWidth() - stage.getWidth()) / 2);
                    stage.setY(reference.getY() + (reference.getHeight() - stage.getHeight()) / 2);
                });
            }
            stage.show();
        });
    }

    /** The buttons in the order given, for {@link #confirmDeleteRecurring}. */
    public static List<ButtonType> buttonList(ButtonType[] buttons) {
        // A fixed-size view of the array: adding throws, and writes go through to the array.
        return Arrays.asList(buttons);
    }

    /**
     * Asks which occurrences of the recurring event to delete, offering the buttons given;
     * the callback gets the button picked.
     */
    public static void confirmDeleteRecurring(com.prilelia.desktop.model.db.Event event, CalendarActionsManager actions,
                                              LayoutContext context, java.util.function.Consumer<ButtonType> callback,
                                              List<ButtonType> buttons, Window owner) {
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, event.getTitle(), buttons.toArray(new ButtonType[0]));
            alert.setHeaderText(context.bundle.getString("delete"));
            if (owner != null) {
                alert.initOwner(owner);
            }
            // The callback runs only when the dialog returns a button.
            alert.showAndWait().ifPresent(callback);
        });
    }

    /** Asks whether to delete the event; OK runs onConfirm. */
    public static void confirmDelete(com.prilelia.desktop.model.db.Event event, CalendarActionsManager actions,
                                     LayoutContext context, Runnable onConfirm, Window owner) {
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, event.getTitle(), ButtonType.OK, ButtonType.CANCEL);
            alert.setHeaderText(context.bundle.getString("reallydeleteevents"));
            if (owner != null) {
                alert.initOwner(owner);
            }
            // Closing the dialog counts as Cancel.
            if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                onConfirm.run();
            }
        });
    }

    /** Shows the node in a window of its own. */
    public static Stage showNodeDialog(String title, Node node, boolean modal, Window owner) {
        Stage stage = createStage(title, node, modal, owner);
        stage.show();
        return stage;
    }

    /** Shows the node in a window of its own, owned by the window and placed beside the reference window. */
    public static Stage showNodeDialog(String title, Node node, Window owner, Window reference) {
        Stage stage = createStage(title, node, false, owner);
        placeBeside(stage, reference);
        stage.show();
        return stage;
    }

    /** Shows the node in a window of the given size, placed beside the reference window. */
    public static Stage showNodeDialog(String title, Node node, double width, double height, boolean modal, Window owner, Window reference) {
        Stage stage = createStage(title, node, modal, owner);
        stage.setWidth(width);
        stage.setHeight(height);
        placeBeside(stage, reference);
        stage.show();
        return stage;
    }

    private static void placeBeside(Stage stage, Window reference) {
        // Without a reference window, the stage keeps its default place.
        if (reference != null) {
            stage.setOnShown(e -> {
                // Runs once shown, so the stage's size is known. It is then kept within the
                // screen.
                UiHelper.positionNextTo(reference, stage);
                UiHelper.keepOnScreen(stage);
            });
        }
    }

    private static Stage createStage(String title, Node node, boolean modal, Window owner) {
        // A scene's root must be a Parent, so any other node is wrapped in a StackPane.
        Parent root = node instanceof Parent ? (Parent) node : new StackPane(node);
        Stage stage = new Stage();
        stage.setTitle(title);
        if (owner != null) {
            stage.initOwner(owner);
        }
        if (modal) {
            // With an owner, only the owner's windows are blocked; without one, the whole
            // application is.
            stage.initModality(owner != null ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
        }
        stage.setScene(new Scene(root));
        styleScene(stage.getScene());
        return stage;
    }

    // ---- FXML dialogs

    /**
     * Opens the FXML file (loaded with the translations of the context) in a window of its own. A controller that
     * wants the context ({@code ProgramSettingsAware2}) gets it, then the configurator gets the controller.
     * @return the window, shown
     */
    public static <T> Stage openDialog(String title, String fxml, LayoutContext context, ControllerConfigurator<T> configurator,
                                       boolean modal, Window owner) {
        FXMLLoader loader = new FXMLLoader(DialogUtils.class.getResource(fxml), context != null ? context.bundle : null);
        Parent root;
        try {
            root = loader.load();
        } catch (IOException ex) {
            // A load failure is shown, and the caller gets null instead of a stage.
            showError(title, ex);
            return null;
        }
        Object controller = loader.getController();
        // The context is set before the configurator runs, so the configurator sees a prepared
        // controller.
        if (controller instanceof com.prilelia.desktop.controller.ProgramSettingsAware2 && context != null) {
            ((com.prilelia.desktop.controller.ProgramSettingsAware2) controller).setProgramSettings(context);
        }
        if (configurator != null) {
            // Unchecked cast: a controller of another type fails with ClassCastException inside
            // the configurator.
            configurator.configureController((T) controller);
        }
        Stage stage = createStage(title, root, modal, owner);
        if (modal) {
            // A modal dialog blocks here until closed, so the stage returned is already closed.
            stage.showAndWait();
        } else {
            stage.show();
        }
        return stage;
    }

    public static <T> Stage openDialog(String title, String fxml, LayoutContext context, ControllerConfigurator<T> configurator,
                                       boolean modal) {
        return openDialog(title, fxml, context, configurator, modal, null);
    }

    public static Stage openDialog(String title, String fxml, LayoutContext context, boolean modal) {
        return openDialog(title, fxml, context, null, modal, null);
    }

    // used by view/edit
    /**
     * Shows the text as the only content of the text flow, in the given font and color.
     */
    public static void setTitleText(TextFlow flow, String text, Font font, Color color) {
        Text title = new Text(text);
        title.setFont(font);
        title.setFill(color);
        // Replaces whatever the flow showed before.
        flow.getChildren().setAll(title);
    }

    // used by the controllers (settings, login, setup, devices)
    /** Shows the context menu at the mouse wherever a context menu is asked for on the node. */
    public static void attachContextMenu(Node node, javafx.scene.control.ContextMenu contextMenu) {
        // Shown at the screen point of the request, whether it came from the mouse or the
        // keyboard.
        node.setOnContextMenuRequested(event -> contextMenu.show(node, event.getScreenX(), event.getScreenY()));
    }

    // used by controller (Exchange contacts)
    /** Runs the task on the FX thread; an exception it throws is shown in an error dialog. */
    public static void runWithErrorDialog(Runnable task) {
        runOnFxThread(() -> {
            try {
                // Only exceptions are caught; errors still propagate.
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
                showError(e);
            }
        });
    }

    // used by foundation / app.content
    /**
     * Shows the nodes one under the other in a window owned by the given one; a click on a node closes the
     * window and hands the node to the listener.
     */
    public static void showNodeChooser(List<Node> nodes, NodeSelectionListener<Node> listener, Window owner) {
        // A VBox is a Parent, so createStage uses it as the root itself and the cast below holds.
        Stage stage = createStage(null, new VBox(), true, owner);
        VBox box = (VBox) stage.getScene().getRoot();
        for (Node node : nodes) {
            // Replaces any click handler the node had.
            node.setOnMouseClicked(e -> {
                stage.close();
                listener.nodeSelected(node);
            });
            box.getChildren().add(node);
        }
        stage.show();
    }

    /** While above 0, the http(s) handlers serve every connection from {@link #createOverrideConnection()}. */
    public static int connectionOverrideCount;

    /**
     * @return a connection with no content, served instead of a network connection while connections are overridden
     */
    public static java.net.URLConnection createOverrideConnection() {
        // No URL, a connect that does nothing, and a new empty stream on every call.
        return new java.net.URLConnection(null) {
            @Override
            public void connect() {
            }

            @Override
            public java.io.InputStream getInputStream() {
                return new java.io.ByteArrayInputStream(new byte[0]);
            }
        };
    }

    /**
     * Opens the stored data of a mail attachment, addressed as emailattachment://&lt;attachment pk&gt;.
     * @param forDisplay true to get an empty stream (not null) for an attachment that is not stored
     */
    public static java.io.InputStream openAttachmentStream(java.net.URL url, boolean forDisplay) {
        String pk = url.getHost() == null || url.getHost().isEmpty() ? url.getPath().replace("/", "") : url.getHost();
        // isNumeric is true for an empty string, hence the extra check. A number beyond int range
        // makes parseInt throw NumberFormatException.
        com.prilelia.desktop.model.db.mails.MailAttachment attachment = org.apache.commons.lang.StringUtils.isNumeric(pk) && !pk.isEmpty()
                ? com.prilelia.desktop.persistency.Database.getInstance().findByPk(Integer.parseInt(pk), com.prilelia.desktop.model.db.mails.MailAttachment.class) : null;
        if (attachment == null || attachment.data == null) {
            // Display callers get an empty stream; everyone else gets null.
            return forDisplay ? new java.io.ByteArrayInputStream(new byte[0]) : null;
        }
        return new java.io.ByteArrayInputStream(attachment.data);
    }

    /** Appends a line to a text (a note), on a line of its own. */
    public static String appendText(String text, String line) {
        // The text must not be null. Unlike appendLine, blank text is kept: (" ", "x") gives "
        // \nx".
        return text.isEmpty() ? line : text + "\n" + line;
    }

    /** Sets what the platform needs before the program's windows and files are used (the application name on macOS). */
    public static void initPlatformSupport() {
        if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
            // Set early, because the name is read when the desktop toolkit starts.
            System.setProperty("apple.awt.application.name", "PrileLia");
        }
    }

    /**
     * Adds a reset button after the node, in the node's pane.
     * @return the reset button
     */
    public static Node addResetButton(Node node, javafx.event.EventHandler<javafx.scene.input.MouseEvent> resetHandler) {
        Button reset = new Button("\u21BA");
        reset.setOnMouseClicked(resetHandler);
        if (node.getParent() instanceof Pane) {
            Pane pane = (Pane) node.getParent();
            // Placed right after the node. Under a parent that is not a Pane, the button is
            // returned but not added.
            pane.getChildren().add(pane.getChildren().indexOf(node) + 1, reset);
        }
        return reset;
    }

    /** Reloads the page of the web view (after the language or layout changed). */
    public static void refreshWebView(javafx.scene.web.WebView webView, ResourceBundle bundle) {
        webView.getEngine().reload();
    }

    /**
     * Account changes are written to the database at once (it runs in auto-commit outside
     * {@link com.prilelia.desktop.persistency.Database#runInTransaction}), so nothing is left to commit.
     */
    public static void commit() {
    }
    /** Loads the image from the stream (in the calling thread), fitted into width x height, and shows it in the image view. */
    public static void setImageFromStream(javafx.scene.image.ImageView imageView, java.io.InputStream inputStream, int width, int height) {
        // Loads synchronously on the calling thread, fitted keeping the ratio: 400x200 into
        // 100x100 gives 100x50. Only setImage goes to the FX thread.
        Image image = new Image(inputStream, width, height, true, true);
        javafx.application.Platform.runLater(() -> imageView.setImage(image));
    }

    /** Applies the style sheets to the node now (so that its size is known before the next pulse). */
    public static void applyStyle(Node node) {
        node.applyCss();
    }

    /** Sets the CSS property of the node's inline style to the value (keeping its other properties). */
    public static void applyStyle(Node node, String value, String property) {
        // Every earlier declaration of the property is removed; quote makes the property match
        // literally. A null value only removes it.
        String style = node.getStyle() == null ? "" : node.getStyle().replaceAll(java.util.regex.Pattern.quote(property) + "\\s*:[^;]*;?", "");
        node.setStyle(value == null ? style : style + property + ": " + value + ";");
    }

    /** The ARGB colour as CSS colour (#RRGGBB), null for no colour. */
    public static String toCssColor(Integer argb) {
        // Null stays null; alpha is dropped.
        return argb == null ? null : "#" + colorToHex(argb);
    }

    /** Takes the keyboard focus from the element in the web view that holds it. */
    public static void removeFocus(javafx.scene.web.WebView webView) {
        webView.getEngine().executeScript("if (document.activeElement) { document.activeElement.blur(); }");
    }

    /** Makes the dialog's button of the type its cancel button (closed by Escape). */
    public static void setCloseButton(javafx.scene.control.Dialog<?> dialog, ButtonType buttonType) {
        ((Button) dialog.getDialogPane().lookupButton(buttonType)).setCancelButton(true);
    }
    /** A node showing the emoji's characters in the font size given. */
    public static Node createEmojiNode(com.uz.emojione.Emoji emoji, double size) {
        StringBuilder text = new StringBuilder();
        for (String codePoint : emoji.unicode.split("-")) {
            text.appendCodePoint(Integer.parseInt(codePoint, 16));
        }
        Label label = new Label(text.toString());
        label.setFont(Font.font(size));
        return label;
    }

    // used by the calendar/task views and model
    /** Sets the looked-up colour {@code -fx-<colorName>} of the node's style to {@code #hexColor}. */
    public static void applyColorStyle(Node node, String hexColor, String colorName) {
        // Replaces the whole inline style, unlike applyStyle. ("FF0000", "accent") gives
        // "-fx-accent: #FF0000;".
        node.setStyle("-fx-" + colorName + ": #" + hexColor + ";");
    }

    /**
     * Asks whether to attach the dropped items to the event, offering the buttons given (OK and Cancel when null);
     * the callback gets the button picked.
     */
    public static void confirmEventAction(com.prilelia.desktop.model.db.Event event, CalendarActionsManager actions,
                                          LayoutContext context, java.util.function.Consumer<ButtonType> callback,
                                          List<ButtonType> buttons, Window owner) {
        runOnFxThread(() -> {
            // Without buttons, OK and Cancel are offered.
            ButtonType[] types = buttons != null ? buttons.toArray(new ButtonType[0]) : new ButtonType[]{ButtonType.OK, ButtonType.CANCEL};
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, event.getTitle(), types);
            alert.setHeaderText(context.bundle.getString("attach"));
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.showAndWait().ifPresent(callback);
        });
    }

    /** Asks whether to remove the completed tasks of the list (of all lists when null); then deletes them and uploads the change. */
    public static void clearCompletedTasks(ResourceBundle resources, com.prilelia.desktop.persistency.CalendarDataManager calendarData,
                                           com.prilelia.desktop.model.TaskList taskList) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("clearcompleted"), ButtonType.OK, ButtonType.CANCEL);
        // Anything other than OK, including closing the dialog, cancels.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        for (com.prilelia.desktop.model.TaskList list : taskList != null ? List.of(taskList) : calendarData.getNetworkService().getTaskLists()) {
            clearCompletedTasks(calendarData, list);
        }
        // One notification after all lists are cleared.
        calendarData.getNetworkService().onEntriesUpdated();
    }

    private static void clearCompletedTasks(com.prilelia.desktop.persistency.CalendarDataManager calendarData, com.prilelia.desktop.model.TaskList taskList) {
        // Collected first, so the task list is not changed while it is being iterated.
        List<com.prilelia.desktop.model.db.GTasksTask> completed = new ArrayList<>();
        for (com.prilelia.desktop.model.db.GTasksTask task : taskList.get_tasks()) {
            if (task.isCompleted()) {
                completed.add(task);
            }
        }
        taskList.deleteTasks(completed, calendarData.getNetworkService());
        // Only GTasksList lists upload the change at once.
        if (taskList instanceof com.prilelia.desktop.model.db.GTasksList) {
            ((com.prilelia.desktop.model.db.GTasksList) taskList).performUpload(new app.content.UiUtils<>(), new com.prilelia.android.ConvertTranslations(), calendarData.getTimeZone());
        }
    }

    /** Empties the time field when the date is cleared; the time field (may be null) is usable only with a date. */
    public static void linkDatePickers(com.prilelia.desktop.view.DateTimePicker datePicker, javafx.scene.control.ComboBox<String> timePicker) {
        if (timePicker == null) {
            return;
        }
        // Matches the initial state: no date means no time.
        timePicker.setDisable(datePicker.getDateTimeValue() == null);
        datePicker.dateTimeValueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                timePicker.setValue(null);
            }
            timePicker.setDisable(newValue == null);
        });
    }

    /** Shows the title in the title font of the detail views and lays it out. */
    public static void attachTitleEditor(com.prilelia.desktop.view.TitleEditor titleEditor, LayoutContext context) {
        titleEditor.setFont(com.prilelia.desktop.persistency.PropertyUtils.fontPreference("detailfonttitle", "20:0:Normal:Roboto"));
        titleEditor.refreshLayout();
    }

    /** Adds the items "edit" and "delete" for the event to the menu, if the event may be changed. */
    public static void addEventMenuItems(Node node, ResourceBundle bundle, CalendarActionsManager actions,
                                         com.prilelia.desktop.persistency.CalendarDataManager database,
                                         com.prilelia.desktop.model.db.SimpleEvent event, javafx.scene.control.ContextMenu contextMenu) {
        // Events that cannot be changed get no items.
        if (!database.isEventWritable(event)) {
            return;
        }
        javafx.scene.control.MenuItem edit = new javafx.scene.control.MenuItem(bundle.getString("edit"));
        // The event is resolved when the item is clicked, not when the menu is built.
        edit.setOnAction(e -> actions.editEvent(database.resolveEvent(event)));
        javafx.scene.control.MenuItem delete = new javafx.scene.control.MenuItem(bundle.getString("delete"));
        delete.setOnAction(e -> actions.deleteEvent(database.resolveEvent(event), node.getScene() != null ? node.getScene().getWindow() : null, null));
        contextMenu.getItems().addAll(edit, delete);
    }

    /** Puts a new VBox or HBox (by the orientation) with the box's children and style classes in the box's place. */
    public static Pane toLayout(Pane box, javafx.geometry.Orientation orientation) {
        Pane layout = orientation == javafx.geometry.Orientation.VERTICAL ? new VBox() : new HBox();
        layout.getStyleClass().setAll(box.getStyleClass());
        // A copy, because moving the children to the new pane takes them out of the box while the
        // list is being read.
        layout.getChildren().setAll(new ArrayList<>(box.getChildren()));
        if (box.getParent() instanceof Pane) {
            List<Node> siblings = ((Pane) box.getParent()).getChildren();
            // The new pane takes the box's index; the box is left empty and detached.
            siblings.set(siblings.indexOf(box), layout);
        }
        return layout;
    }

    /** Links that open a new window are shown in the web view itself. */
    public static void configureWebView(javafx.scene.web.WebView webView) {
        // Returning the same engine loads the new window's content into this view.
        webView.getEngine().setCreatePopupHandler(features -> webView.getEngine());
    }

    /** Marks the node of the day with the style class "today" when the day is today. */
    public static void styleDay(java.util.Date date, com.prilelia.desktop.persistency.CalendarDataManager database, Node node) {
        setTodayStyle(database.isToday(date), node);
    }

    /** The day view's time grid is panned by the week view's own drag handler, not by its scroll pane. */
    public static void prepareRegion(com.prilelia.desktop.view.day.DayView dayView) {
        dayView.scrollPaneTimedEvents.setPannable(false);
    }

    /** A press of the primary button starts panning the scroll pane: the cursor shows a closed hand. */
    public static void startDrag(javafx.scene.control.ScrollPane scrollPane, javafx.scene.input.MouseEvent event) {
        if (event.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
            scrollPane.setCursor(javafx.scene.Cursor.CLOSED_HAND);
        }
    }

    /** Panning the scroll pane ended. */
    public static void endDrag(javafx.scene.control.ScrollPane scrollPane) {
        scrollPane.setCursor(javafx.scene.Cursor.DEFAULT);
    }

    /** While an event is dragged, the view under it is not panned. */
    public static boolean isScrollBlocked(javafx.scene.control.ScrollPane scrollPane) {
        return DragDropContainer.draggedNode != null || DragDropContainer.draggedEvent != null;
    }

    /** Gives the label a context menu whose item "edit" hands the label's text to the action. */
    public static void installLabelAction(Label label, LayoutContext context, kotlin.jvm.functions.Function1<? super String, kotlin.Unit> action) {
        javafx.scene.control.MenuItem edit = new javafx.scene.control.MenuItem(context.bundle.getString("edit"));
        // The label's text is read when the item is clicked.
        edit.setOnAction(e -> action.invoke(label.getText()));
        label.setContextMenu(new javafx.scene.control.ContextMenu(edit));
    }

    /** The program's emoji font in the size. */
    private static Font emojiFont(double size) {
        // Loaded on every call. When loading fails, the default font of that size is used.
        Font font = Font.loadFont(DialogUtils.class.getResource("/com/prilelia/desktop/controller/fonts/OpenSansEmoji.ttf").toExternalForm(), size);
        return font != null ? font : Font.font(size);
    }

    /** The text as a flow in the font and colour (null: the default colour), its emoji drawn with the emoji font. */
    public static TextFlow getEmojiTextFlow(String text, Font font, Color color) {
        TextFlow flow = new TextFlow();
        // Null text is treated as empty. The font must not be null, since its size sizes the
        // emoji.
        for (Object part : com.uz.emojione.EmojiOne.getInstance().toEmojiAndText(StringUtils.defaultString(text), false)) {
            Text piece;
            if (part instanceof com.uz.emojione.Emoji) {
                piece = new Text(emojiCharacter(((com.uz.emojione.Emoji) part).unicode));
                piece.setFont(emojiFont(font.getSize()));
            } else {
                piece = new Text((String) part);
                piece.setFont(font);
            }
            if (color != null) {
                piece.setFill(color);
            }
            flow.getChildren().add(piece);
        }
        return flow;
    }

    /** Draws the emoji in the texts of the flow with the emoji font. */
    public static void addEmojiSupport(TextFlow flow) {
        // Iterates over a copy, because the loop replaces children of the flow.
        for (Node node : new ArrayList<>(flow.getChildren())) {
            if (!(node instanceof Text)) {
                continue;
            }
            Text text = (Text) node;
            List<Object> parts = com.uz.emojione.EmojiOne.getInstance().toEmojiAndText(StringUtils.defaultString(text.getText()), false);
            // Texts without emoji are left as they are.
            if (parts.stream().noneMatch(part -> part instanceof com.uz.emojione.Emoji)) {
                continue;
            }
            int index = flow.getChildren().indexOf(text);
            flow.getChildren().remove(index);
            for (Object part : parts) {
                boolean emoji = part instanceof com.uz.emojione.Emoji;
                Text piece = new Text(emoji ? emojiCharacter(((com.uz.emojione.Emoji) part).unicode) : (String) part);
                piece.setFont(emoji ? emojiFont(text.getFont().getSize()) : text.getFont());
                piece.setFill(text.getFill());
                piece.getStyleClass().setAll(text.getStyleClass());
                // Incrementing the index puts the pieces at the text's old place, in their
                // original order.
                flow.getChildren().add(index++, piece);
            }
        }
    }

    /** The emoji (its hex code points) drawn with the emoji font, as a PNG in a data: URL for an img tag. */
    public static String emojiImageTag(String unicode) throws EmojiImageException {
        // A snapshot must be taken on the FX thread; runAndWait also works when called there.
        Image image = runAndWait(() -> {
            Text text = new Text(emojiCharacter(unicode));
            text.setFont(emojiFont(40));
            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(Color.TRANSPARENT);
            return text.snapshot(parameters, null);
        });
        try {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // A null image, or no PNG writer (write returns false), ends in EmojiImageException.
            if (image == null || !javax.imageio.ImageIO.write(javafx.embed.swing.SwingFXUtils.fromFXImage(image, null), "png", png)) {
                throw new EmojiImageException();
            }
            return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            throw new EmojiImageException();
        }
    }
    // used by view (event views)
    /** The effect that tints the (white) event icons in the given text colour. */
    public static ColorAdjust colorAdjustFor(Color color) {
        // Brightness minus 1: white text (1) leaves the white icons unchanged, black text (0)
        // gives -1, fully dark.
        return new ColorAdjust(0, 0, color.getBrightness() - 1, 0);
    }

    /** A text flow showing the text in the given font and colour. */
    public static TextFlow createTextFlow(String text, Font font, Color color) {
        TextFlow flow = new TextFlow();
        setTitleText(flow, text, font, color);
        return flow;
    }

    /** Adds the style class to each of the nodes, or removes it. */
    public static void toggleStyleClass(boolean add, String styleClass, Node... nodes) {
        for (Node node : nodes) {
            toggleStyleClass(add, styleClass, node);
        }
    }

    /** A context menu on the node with the items "edit" and "delete" for the event, if the event may be changed. */
    public static void installContextMenu(Node node, ResourceBundle bundle, CalendarActionsManager actions,
                                          com.prilelia.desktop.persistency.CalendarDataManager database,
                                          com.prilelia.desktop.model.db.SimpleEvent event) {
        if (!database.isEventWritable(event)) {
            return;
        }
        javafx.scene.control.MenuItem edit = new javafx.scene.control.MenuItem(bundle.getString("edit"));
        edit.setOnAction(e -> actions.editEvent(database.resolveEvent(event)));
        javafx.scene.control.MenuItem delete = new javafx.scene.control.MenuItem(bundle.getString("delete"));
        delete.setOnAction(e -> actions.deleteEvent(database.resolveEvent(event), node.getScene() != null ? node.getScene().getWindow() : null, null));
        attachContextMenu(node, new javafx.scene.control.ContextMenu(edit, delete));
    }

    /** The colour of the event as shown in the views (its own colour, else its calendar's). */
    private static Color eventColor(com.prilelia.desktop.model.db.SimpleEvent event, com.prilelia.desktop.persistency.CalendarDataManager database) {
        return toColor(com.prilelia.desktop.model.EventDisplayHelper.getEventColor(event, true, database.getCalendarOf(event), false));
    }

    /** A small dot in the colour of the event. */
    public static Node createCalendarDot(com.prilelia.desktop.model.db.SimpleEvent event, com.prilelia.desktop.persistency.CalendarDataManager database) {
        // Radius 4, so the dot is 8 pixels wide.
        Circle dot = new Circle(4, eventColor(event, database));
        dot.getStyleClass().add("calendar-dot");
        return dot;
    }

    /** A narrow bar in the colour of the event, shown beside its text. */
    public static Region createStatusRegion(com.prilelia.desktop.model.db.SimpleEvent event, com.prilelia.desktop.persistency.CalendarDataManager database) {
        Region bar = new Region();
        // The same minimum and preferred width keep the bar from shrinking below 4.
        bar.setMinWidth(4);
        bar.setPrefWidth(4);
        bar.setMaxHeight(Double.MAX_VALUE);
        bar.setBackground(new Background(new BackgroundFill(eventColor(event, database), null, null)));
        return bar;
    }

    /** The region (a scrolled column of a grid) grows to the full height of its grid row. */
    public static void fitScrollPane(Region region) {
        region.setMaxHeight(Double.MAX_VALUE);
        javafx.scene.layout.GridPane.setVgrow(region, Priority.ALWAYS);
    }

    /** Empties the web view. */
    public static void clearWebView(javafx.scene.web.WebView webView) {
        webView.getEngine().loadContent("");
    }

    /** Shows the settings of the calendar in a window; saving them stores the calendar. */
    public static void showCalendarSettings(LayoutContext context, com.prilelia.desktop.model.db.Calendar calendar) {
        showNodeDialog(calendar.getDisplayTitle(), new com.prilelia.desktop.controller.CalendarSettingsController(context, calendar), true, null);
    }

    /** Shows the name and colour of the calendar folder in a window; saving them stores the folder. */
    public static void showFolderEditor(LayoutContext context, com.prilelia.desktop.model.db.CalendarFolder folder) {
        showNodeDialog(folder.getName(), new com.prilelia.desktop.controller.CalendarFolderController(context, folder), true, null);
    }

    /** Marks the node of the day with the style class "hasevents" when an event or task of the list is shown on the day. */
    public static void updateDayEvents(com.prilelia.desktop.persistency.CalendarDataManager database, java.util.Date day,
                                       List<com.prilelia.desktop.model.CalendarItem> events, Node node) {
        // The range is the one day from day to day + 1.
        boolean hasEvents = !com.prilelia.desktop.model.EventDisplayHelper.filterVisibleInRange(events, day, database.addDays(1, day)).isEmpty();
        toggleStyleClass(hasEvents, "hasevents", node);
    }

    /** Shows the items in a list under the title and header text, with the buttons given; the callback gets the button picked. */
    public static <T> void showDialog(List<T> items, LayoutContext context, java.util.function.Consumer<ButtonType> callback,
                                      java.util.Set<ButtonType> buttons, Window owner, String title, String header) {
        // Copied on the calling thread, before the dialog is built on the FX thread.
        javafx.collections.ObservableList<T> shown = javafx.collections.FXCollections.observableArrayList(items);
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, null, buttons.toArray(new ButtonType[0]));
            alert.setTitle(title);
            alert.setHeaderText(header);
            alert.getDialogPane().setContent(new javafx.scene.control.ListView<>(shown));
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.showAndWait().ifPresent(callback);
        });
    }

    /** The scroll pane of a day view shows a closed hand while the primary button pans it. */
    public static void configureScrollPane(javafx.scene.control.ScrollPane scrollPane) {
        // Event filters see the press before the content of the scroll pane can consume it.
        scrollPane.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> startDrag(scrollPane, event));
        scrollPane.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> endDrag(scrollPane));
    }

    /** The y coordinate of a drop on the time grid, not above its top. */
    public static double toYAxisValue(double y) {
        // A drop above the grid counts as its top: -12 gives 0.
        return Math.max(0, y);
    }

    /** Fades the node (built transparent) in. */
    public static void prepareNode(Node node) {
        // Over 200 ms to full opacity; the node must start transparent for a visible fade.
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(javafx.util.Duration.millis(200), node);
        fade.setToValue(1);
        fade.play();
    }

    /**
     * Whether one of the task filters shows a task on the day; tasks without due date count (on today)
     * when the boolean property of the key is set.
     */
    public static boolean dayMatchesFilters(java.util.Date day, com.prilelia.desktop.persistency.CalendarDataManager calendarData, String undatedKey,
                                            com.prilelia.desktop.model.TaskFilter... filters) {
        boolean undated = com.prilelia.desktop.persistency.PropertyUtils.getBooleanPropertyOrDefault(undatedKey, false);
        for (com.prilelia.desktop.model.TaskFilter filter : filters) {
            // The first matching filter decides. With no filters the result is false.
            if (filter.isVisibleOnDate(day, calendarData, undated)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the text flow of a list entry shrink with the entry, as {@link #createTextRegion} does with its label. */
    public static void styleTextFlow(TextFlow flow) {
        flow.setMinWidth(0);
    }

    /**
     * Shows the message (titled with the bundle's "error" text when a bundle is given). The configurator gets
     * the window's {@link com.prilelia.desktop.controller.ErrorController} to add rows and buttons.
     */
    public static void showMessage(String message, ResourceBundle bundle,
                                   ControllerConfigurator<com.prilelia.desktop.controller.ErrorController> configurator) {
        runOnFxThread(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
            alert.setHeaderText(null);
            if (bundle != null) {
                alert.setTitle(bundle.getString("error"));
            }
            if (configurator != null) {
                configurator.configureController(new com.prilelia.desktop.controller.ErrorController(alert));
            }
            alert.show();
        });
    }

    /**
     * The choices of a time format chooser: for each style of {@link com.prilelia.desktop.model.EventDisplayHelper}'s
     * time label (0..16, the stored index) how an event from 14:30 to 16:00 shows; style 11 shows no time.
     */
    public static List<String> timeFormatOptions(ResourceBundle bundle) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // A fixed day and times, so every option shows the same event whatever today is.
        calendar.set(2000, java.util.Calendar.JANUARY, 3, 14, 30, 0);
        java.util.Date start = calendar.getTime();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 16);
        calendar.set(java.util.Calendar.MINUTE, 0);
        java.util.Date end = calendar.getTime();
        java.text.DateFormat local = com.prilelia.desktop.persistency.CalendarEventStore.createTimeFormat(java.util.TimeZone.getDefault());
        // Removing ":00" drops the minutes of a full hour: 16:00 gives "4" and "16", while 14:30
        // stays "2:30".
        String s12 = StringUtils.remove(new java.text.SimpleDateFormat("h:mm").format(start), ":00");
        String e12 = StringUtils.remove(new java.text.SimpleDateFormat("h:mm").format(end), ":00");
        String s24 = StringUtils.remove(new java.text.SimpleDateFormat("H:mm").format(start), ":00");
        String e24 = StringUtils.remove(new java.text.SimpleDateFormat("H:mm").format(end), ":00");
        java.text.SimpleDateFormat amPm = new java.text.SimpleDateFormat("a");
        String sAmPm = amPm.format(start);
        String eAmPm = amPm.format(end);
        // The position in this list is the stored index. Inserting or moving an entry changes the
        // meaning of every stored choice after it.
        return new ArrayList<>(Arrays.asList(
                local.format(start),
                new java.text.SimpleDateFormat("h a").format(start),
                new java.text.SimpleDateFormat("h").format(start),
                new java.text.SimpleDateFormat("H").format(start),
                s12 + " " + sAmPm,
                s12,
                s24,
                s12 + "-" + e12,
                s24 + "-" + e24,
                new java.text.SimpleDateFormat("h").format(start) + "-" + new java.text.SimpleDateFormat("h").format(end),
                new java.text.SimpleDateFormat("H").format(start) + "-" + new java.text.SimpleDateFormat("H").format(end),
                bundle.getString("notime"),
                local.format(start) + "-" + local.format(end),
                (local.format(start) + "-" + local.format(end)).replace(" ", ""),
                s12 + sAmPm.substring(0, 1) + "-" + e12 + eAmPm.substring(0, 1),
                s12 + sAmPm.substring(0, 1),
                new java.text.SimpleDateFormat("H:mm").format(start)));
    }

    /** Shows the window and keeps it within the screen. */
    public static void showStage(Stage stage) {
        // Kept on screen once shown, when the window's size is known.
        stage.setOnShown(e -> UiHelper.keepOnScreen(stage));
        stage.show();
    }

    /** For a feature only Google calendars have: the node can be used only when the calendar is a Google one. */
    public static void setEnabledForGoogle(Node node, boolean google) {
        node.setDisable(!google);
    }

    /** Loads the native library of the macOS calendars and reminders (on the FX thread); elsewhere there is none. */
    public static void loadNativeLibrary() {
        if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
            // Called only for its effect of loading the library.
            com.prilelia.desktop.persistency.macos.MacCalendars.getInstance().getNativeLibrary();
        }
    }
    /** Moves the task to the date: sets its due date, saves it and hands it to its task list for upload. */
    public static void moveTaskToDate(java.util.Date date, com.prilelia.desktop.model.db.GTasksTask task,
                                      com.prilelia.desktop.persistency.CalendarDataManager calendarData, CalendarActionsManager actions) {
        task.setDueDate(date);
        // Saved through the network service, then the day views are told to redraw.
        calendarData.getNetworkService().saveTask(task);
        calendarData.notifyDaysChanged();
    }

    /** Copies the task to the date: a copy with that due date goes to the top of the task's list. */
    public static void copyTaskToDate(java.util.Date date, com.prilelia.desktop.model.db.GTasksTask task,
                                      com.prilelia.desktop.persistency.CalendarDataManager calendarData, CalendarActionsManager actions) {
        task.createCopyForDueDate(date);
        calendarData.notifyDaysChanged();
    }

    /** Asks whether to delete the folder (OK/Cancel unless other buttons are given); the callback gets the button picked. */
    public static void showDeleteFolderDialog(LayoutContext context, com.prilelia.desktop.model.db.CalendarFolder folder,
                                              java.util.function.Consumer<ButtonType> callback, List<ButtonType> buttons, Window owner) {
        runOnFxThread(() -> {
            Alert alert = buttons != null
                    ? new Alert(Alert.AlertType.CONFIRMATION, folder.getName(), buttons.toArray(new ButtonType[0]))
                    : new Alert(Alert.AlertType.CONFIRMATION, folder.getName(), ButtonType.OK, ButtonType.CANCEL);
            alert.setHeaderText(context.bundle.getString("deletefolder"));
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.showAndWait().ifPresent(callback);
        });
    }

    /** The style sheet of the program's windows. */
    public static java.io.File getCssFile() {
        return new java.io.File(DialogUtils.class.getResource("/com/prilelia/desktop/controller/main.css").getFile());
    }

    /** Makes the node's colours (text, icons) fit a dark (true) or a light (false) background. */
    public static void applyTheme(Node node, boolean darkBackground) {
        // A dark background gets the light effect (white icons), a light one the dark effect.
        node.setEffect(darkBackground ? lightEffect : darkEffect);
    }
}
