/*
 * Shows one Evernote note in a JavaFX view, and lets the user open it elsewhere or save an edit.
 * The constructor fetches the note data on an IO thread. Back on the FX thread it keeps the
 * returned links and content, registers each resource by its hex body hash and rewrites the ENML
 * into HTML for the WebView. The button handlers open the stored URIs or hide the window. onSave
 * rebuilds the stored noteContent with the HTMLEditor's body, writes the title and content into
 * the local note, and updates it on a background thread.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.EvernoteManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.view.custom.BaseControlVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import io.reactivex.Single;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import javax.xml.transform.dom.DOMSource;

import org.apache.http.client.utils.URIBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evernote details view.
 * 
 */
public class EvernoteDetailsView extends BaseControlVBox 
{

	public Label labelTitle;
	public WebView webviewNote;
	public HTMLEditor htmlEditor;
	public ProgressIndicator progressIndicator;
	public Button buttonSave;
	public Button buttonCancel;
	public Button buttonEdit;
	public Button buttonOpenWithEvernote;
	public Button buttonClose;
	public TextField tfTitle;
	private Note evernoteNote;
	private URI evernoteUrl;
	private URI editUrl;
	private URI clientUrl;
	private String noteContent;
	
	   // these are what we need to hang onto: 
    private List<Resource> resources = new ArrayList <> (); 
	/**
	 * Local database note; its pk and identifier go into image URIs and it is the object updated
	 * on save.
	 */
	private com.prilelia.desktop.model.db.Note note;
	private LayoutContext settings;
	private NoteBook notebook;

	public EvernoteDetailsView(com.prilelia.desktop.model.db.Note note, 
								LayoutContext settings, 
								NoteBook notebook,
								boolean showButtons) 
	{
        super(settings.bundle);

        this.note = note;
        this.settings = settings;
        this.notebook = notebook;
		
		// The controls are used right after super, so they must already be set by the time the
		// base constructor returns.
		DialogUtils.setNodeVisible(buttonSave, false);
		DialogUtils.setNodeVisible(buttonCancel, false);
		DialogUtils.setNodeVisible(buttonClose, showButtons);
		DialogUtils.setNodeVisible(tfTitle, false);
		
		labelTitle.setText(note.getTitle());		
		// With JavaScript off, no scripts in the loaded note markup can run.
		webviewNote.getEngine().setJavaScriptEnabled(false);
		DialogUtils.clearWebView(webviewNote);
		progressIndicator.setVisible(true);
		
		// doOnError sits before observeOn, so it still runs off the FX thread and must post the
		// error text with Platform.runLater.
		Single.fromCallable(() -> {
			return EvernoteManager.getNoteData(note, settings, notebook);})
		.subscribeOn(Schedulers.io())
		.doOnError(throwable -> Platform.runLater(() -> webviewNote.getEngine().loadContent("Error: " + throwable.getLocalizedMessage())))
		.observeOn(JavaFxScheduler.platform())
		.subscribe(noteLinks -> {
			progressIndicator.setVisible(false);
			// viewUri backs onEvernote, linkUri backs onEdit and editUri backs onClient.
			evernoteUrl = noteLinks.viewUri;
			editUrl = noteLinks.linkUri;
			clientUrl = noteLinks.editUri;
			evernoteNote = noteLinks.note;
			noteContent = noteLinks.note.getContent();
			
	        // A note without attachments may return null here, so registration is skipped.
	        if (evernoteNote.getResources() != null) 
	        {
	            evernoteNote.getResources().forEach(n -> {
	                resources.add(n);
	                // The map holds only weak references; the resources list keeps strong ones, so
	                // entries stay reachable while this view lives.
	                DialogUtils.resourcesByHash.put (DialogUtils.bytesToHex(n.getData().getBodyHash()), new WeakReference <> (n));
	                
	            });
	        }
	        
	        Document document = AppUtils.INSTANCE.parseXml(noteContent);
	        NodeList list = document.getElementsByTagName("en-media");
	        // The NodeList is live, and replacing an en-media removes it from the list. Going
	        // backwards keeps the remaining indexes valid. Forward, with three items, replacing
	        // item 0 would shift the old item 1 to index 0, and it would be skipped.
	        for (int i = list.getLength() - 1; i >= 0; i--) 
	        {
	            Node node = list.item(i);
	
	            // create new element and copy attributes accross ...
	            Element newElement = document.createElement("img"); 
	            NamedNodeMap attrs = node.getAttributes();
	            for (int k = 0; k < attrs.getLength(); k++) 
	            {
	                Attr attribute = (Attr) attrs.item(k);
	                newElement.setAttribute(attribute.getName(), attribute.getValue());
	            }
	            // The hash attribute links the image to the resourcesByHash entry registered
	            // above.
	            String hashFor = node.getAttributes().getNamedItem("hash").getTextContent();
	            try 
	            {
	                newElement.setAttribute("src", new URIBuilder("evernote://localhost")
	                		.addParameter ("hash", hashFor)
	                		.addParameter("notePk", String.valueOf(this.note.getPk()))
	                		.addParameter("noteIdentifier", this.note.getIdentifier())
	                		.build().toString());
	            } 
	            catch (Exception error) 
	            {
	                // If building the URI fails, the img keeps only the copied attributes with no
	                // src, and the replacement still happens.
	                error.printStackTrace();
	            }
	
	            // replace en-media element with img element ...
	            node.getParentNode().replaceChild(newElement, node); 
	        }
	
	        // Renaming the en-note root to body lets the WebView treat the content as an HTML
	        // body.
	        Node root = document.getElementsByTagName("en-note").item(0);
	        document.renameNode(root, root.getNamespaceURI(), "body");    
	
	        webviewNote.getEngine().loadContent (AppUtils.INSTANCE.domToString(new DOMSource(document), null));
		});        
    }

	@Override
	public final String getXMLFilename() 
	{
		return "/com/prilelia/desktop/controller/evernotedetailsview.fxml";
	}

	public void onClose(ActionEvent e) 
	{
		// Hides the window that holds this view.
		webviewNote.getScene().getWindow().hide();
	}

	public void onEdit(ActionEvent e) 
	{
		// The URIs stay null until the load finishes, so a click before then does nothing.
		if (editUrl != null) 
		{
			Browser.openURLWithSystemBrowser(editUrl);
		}
	}

	public void onClient(ActionEvent e) 
	{
		if (clientUrl != null) 
		{
			Browser.openURLWithSystemBrowser(clientUrl);
		}
	}

	public void onEvernote(ActionEvent e) 
	{
		if (evernoteUrl != null) 
		{
			Browser.openURLWithSystemBrowser(evernoteUrl);
		}
	}

	public void onSave(ActionEvent e) 
	{
		progressIndicator.setVisible(true);
		
		org.jsoup.nodes.Document htmlDocument = AppUtils.INSTANCE.parseHtml(htmlEditor.getHtmlText());
		// XML output syntax makes the body markup well formed, so parseXml can read it below.
		htmlDocument.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);
		String htmlBodyContent = htmlDocument.body().html();
		
		try 
		{
			Document document = AppUtils.INSTANCE.parseXml(noteContent);
			Node newContent = document.getElementsByTagName("en-note").item(0);
			// Setting null text content removes all children of en-note.
			newContent.setTextContent(null);
			// Wrapping the body in en-note gives the fragment a single root. Its children belong
			// to another Document, so they are imported.
			Node editedContent = AppUtils.INSTANCE.parseXml("<en-note>" + htmlBodyContent + "</en-note>").getDocumentElement();
			for (Node child = editedContent.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				// importNode copies the child and leaves it in place, so getNextSibling still
				// walks the edited list.
				newContent.appendChild(document.importNode(child, true));
			}
			this.note.setTitle(tfTitle.getText());
			this.note.setContent(AppUtils.INSTANCE.domToString(new DOMSource(document), 
																"http://xml.evernote.com/pub/enml2.dtd"));
			
			// The network update runs off the FX thread. Only on success does it hide the window
			// back on the FX thread.
			new Thread (() -> 
			{
				try 
				{
					EvernoteManager.updateNote(this.note, this.settings, this.notebook);
					Platform.runLater(() -> 
					{
						progressIndicator.setVisible(false);
						
						webviewNote.getScene().getWindow().hide();
						
					});
				}
				catch (Exception error) 
				{
					error.printStackTrace();
					// On failure the progress indicator stays visible and the window stays open.
					DialogUtils.showError("Evernote Save", error);
				}				
			}).start();
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
			DialogUtils.showError("Evernote Save", error);
		}
	}

	public void onCancel(ActionEvent e) 
	{
		// Hides the window without saving any edits.
		webviewNote.getScene().getWindow().hide();
	}
}
