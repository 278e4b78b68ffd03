package com.prilelia.desktop.foundation;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Helpers of the e-mail view: copyable texts, placeholders.
 */
public final class FxUtils {

    private FxUtils() {
    }

    /** Gives the label a context menu that copies its text. */
    public static <T extends Labeled> T withCopyMenu(T label, LayoutContext context) {
        return withCopyText(label, context, label.getText());
    }

    /** Gives the node a context menu that copies the text. */
    public static <T extends Node> T withCopyText(T node, LayoutContext context, String text) {
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, new CopyableNodeHandler(null, node, text, context.bundle));
        return node;
    }

    public static VBox createVBox(int spacing, Node... children) {
        return new VBox(spacing, children);
    }

    public static Hyperlink createLinkButton(String text, EventHandler<ActionEvent> onAction) {
        Hyperlink link = new Hyperlink(text);
        link.setOnAction(onAction);
        return link;
    }

    /**
     * Points the "cid:" references of a mail's inline parts at temporary files holding them, so that a WebView shows them.
     */
    public static String replaceInlineImages(String html, int messagePk) {
        String result = html;
        for (com.prilelia.desktop.model.db.mails.MailAttachment attachment : com.prilelia.desktop.persistency.Database.getInstance()
                .selectWhereArgs(com.prilelia.desktop.model.db.mails.MailAttachment.class, "fkMailMessage=?", messagePk)) {
            if (attachment.cid != null && attachment.data != null) {
                String cid = org.apache.commons.lang.StringUtils.strip(attachment.cid, "<>");
                if (result.contains("cid:" + cid)) {
                    result = result.replace("cid:" + cid,
                            com.prilelia.desktop.controller.AppUtils.writeAttachmentToTempFile(attachment).toString());
                }
            }
        }
        return result;
    }

    /**
     * Runs the work on a background thread while a window with the message and a progress bar is shown.
     */
    public static void runWithProgress(LayoutContext context, String title, String message, javafx.stage.Window owner,
                                       ProgressRunnable runnable) {
        com.prilelia.desktop.controller.ProgressController progressController = new com.prilelia.desktop.controller.ProgressController();
        progressController.labelProgress = new javafx.scene.control.Label(message);
        javafx.scene.control.ProgressBar progressBar = new javafx.scene.control.ProgressBar();
        VBox box = new VBox(10, progressController.labelProgress, progressBar);
        box.setPadding(new javafx.geometry.Insets(15));
        progressController.anchorPane = new javafx.scene.layout.AnchorPane(box);
        javafx.stage.Stage stage = new javafx.stage.Stage();
        stage.setTitle(title);
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(javafx.stage.Modality.WINDOW_MODAL);
        }
        stage.setScene(new javafx.scene.Scene(progressController.anchorPane));
        stage.show();
        Thread thread = new Thread(() -> {
            try {
                runnable.run(progressController, stage);
            } finally {
                javafx.application.Platform.runLater(stage::close);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Makes the mail's HTML a whole document for the message view: UTF-8, in the language of the program
     * (the web view hyphenates and quotes by it) unless the mail names its own.
     */
    public static String prepareHtml(String html, javafx.scene.web.WebView webView, java.util.ResourceBundle bundle) {
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(html == null ? "" : html);
        document.charset(java.nio.charset.StandardCharsets.UTF_8);
        if (!document.selectFirst("html").hasAttr("lang") && !bundle.getLocale().getLanguage().isEmpty()) {
            document.selectFirst("html").attr("lang", bundle.getLocale().getLanguage());
        }
        return document.outerHtml();
    }
}
