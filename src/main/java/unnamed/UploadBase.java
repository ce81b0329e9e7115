/*
 * Applet shell for a file uploader. init loads a key-value settings file from the server into
 * UploadParams and lets createApplet choose the page listener. It then either shows a
 * permission-denied page or wires the listener's scroll pane, pop-up menu and optional file
 * chooser into the content pane. Files picked through the chooser, from a browse button or a left
 * click, go as a list to uploadTask.startUpload. start loads the message page, and getResponse and
 * getUploadStatus expose the listener's message and status.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Primary applet for file uploading
 */
public class UploadBase extends JApplet implements HyperlinkListener
{
//customization part start
	public String userAgent = "";
	public String companyName = "Example Labs Inc.";
//customization part end
	public boolean disabled = false;
	/**
	 * messageUrl and uploadUrl are built from host when the object is created, so a subclass that
	 * changes host in its constructor must reassign both URLs itself.
	 */
	public String host = "www.examplelabs.example/";
	public String messageUrl 	= "http://" + host + "demo/initdemo.php";
	public String uploadUrl 	= "http://" + host + "demo/upload.php";
	public PopupHandler popupMenu = new PopupHandler();
	/**
	 * This is not assigned here, yet init dereferences it when the applet is not disabled, so
	 * createApplet must set it.
	 */
	public PageListener uploadTask;

	public ActionListener browseListener = new ActionListener()
	{
		public final void actionPerformed(ActionEvent event)
		{
			chooseFiles();
		}
	};
	
	public JFileChooser fileChooser = null;
	public UploadParams config = new UploadParams();
	public FilePreview accessory;
	public Messages messages = new Messages();
	public String propertiesFile = "thinupload.properties";
	public JComponent messagePane;
	public JButton browseButton = new JButton();
	/**
	 * When true, PopupHandler.mouseClicked skips one browse-on-click and then resets the flag to
	 * false.
	 */
	public boolean ignoreClick = false;
	public boolean browseOnClick = false;
	
	/**
	 * Initialize Applet - load settings, parse them
	 */
	public void init()
	{
		super.init();
		System.out.println(userAgent);
		System.out.println(companyName);
		System.out.println("http://" + host);
		
		// loadProperties must run before createApplet and before the config reads below, because
		// it is what attaches the settings to config.
		loadProperties();
		createApplet();
		
		if (disabled)
		{
			String denyPage;
			// The deny page is used only when the setting looks like a URL. If loading it fails,
			// the empty pane stays added and the error dialog is shown as well.
			if ((denyPage = this.config.getSettingValue("permission_denied")) != null && FileFilter.isUrl(denyPage))
			{
				try
				{
					final JEditorPane pane = new JEditorPane();
					this.getContentPane().add(pane);
					pane.setPage(denyPage);
					return;
				}
				catch (IOException ex)
				{
				
				}
			}
			
			JOptionPane.showMessageDialog(messagePane, Messages.get("err.noPerm"), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		uploadTask.setHostApplet(this);
		uploadTask.setConfig(this.config);
		uploadTask.addToPopup(popupMenu);
		
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(uploadTask.scrollPane, BorderLayout.CENTER);
		
		// A message setting replaces messageUrl before start loads it.
		if (this.config.getSettingValue("message") != null)
			messageUrl = this.config.getSettingValue("message");
		
		this.uploadTask.authorization = this.config.getSettingValue("chap");
		//If browse permission
		if (this.config.getSettingValue("browse") != null)
			setupChooser();
	}
	
	/**
	 * Picks the page listener; subclasses override it once the settings are loaded.
	 */
	public void createApplet()
	{
	}
	
	/**
	 * An existing chooser is reused, but each call creates a new FilePreview accessory and
	 * registers it for the chooser's property changes. With neither browse_button nor browse
	 * enabled, the chooser is configured but nothing here opens it.
	 */
	public void setupChooser()
	{
		
		if (this.fileChooser == null)
			this.fileChooser = new JFileChooser();
		
		accessory = new FilePreview();
		this.fileChooser.setMultiSelectionEnabled(true);
		this.fileChooser.setAcceptAllFileFilterUsed(true);
		this.fileChooser.setDialogTitle(Messages.get("upload"));
		this.fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		this.fileChooser.setAccessory(accessory);
		this.fileChooser.addPropertyChangeListener(accessory);
		
		if (this.config.isEnabled("browse_button"))
		{
			String text;
			if ((text = this.config.getSettingValue("browse_text")) == null || text.equals(""))
				this.browseButton.setText(Messages.get("browse"));
			else
				this.browseButton.setText(text);
			
			browseButton.addActionListener(browseListener);
			this.getContentPane().add(this.browseButton, BorderLayout.SOUTH);
		} 
		else if (this.config.isEnabled("browse"))
		{
			this.browseOnClick = true;
		}
	}
	
	/**
	 * Loads up the properties file from server
	 */
	public void loadProperties()
	{
		final Properties properties = new Properties();
		URL codeLoc = null;
		
		try
		{
			String propUrl;
			
			// An empty props_file parameter counts as absent. The fallback is the properties file
			// under the code base, using port 80 when the code base URL carries none (getPort
			// returns -1).
			if ((propUrl = this.getParameter("props_file")) != null && propUrl.equals(""))
				propUrl = null;
			
			if (propUrl == null)
			{
				codeLoc = this.getCodeBase();
				final int port = (codeLoc.getPort() == -1) ? 80 : codeLoc.getPort();
				propUrl = "http://" + codeLoc.getHost() + ":" + port + codeLoc.getPath() + "/" + this.propertiesFile;
			}
			
			final URL urlProperties = new URL(propUrl);
			properties.load(urlProperties.openStream());
			// UA is added only after a successful load. Any failure leaves properties empty or
			// partly filled, and config still receives the object.
			properties.put("UA", this.userAgent);
		}
		catch (Exception ex)
		{
		}
		
		this.config.applet = this;
		this.config.properties = properties;
	}
	
	/**
	 * Choose files dialog displayed. Selected fils are sent to uploadTask
	 */
	public final void chooseFiles()
	{
		// fileChooser is created in setupChooser, which also wires up the button listener and the
		// click-to-browse path that call this method.
		if (this.fileChooser.showDialog(messagePane, Messages.get("upload")) != JFileChooser.APPROVE_OPTION)
			return;
		
		
		final File files[] = this.fileChooser.getSelectedFiles();
		final ArrayList list = new ArrayList();
		
		// If the multi-selection result is empty, the single selected file is used instead.
		if (files == null || files.length == 0)
		{
			final File file = this.fileChooser.getSelectedFile();
			if (file != null)
				list.add(file);
		}
		else
			for (int i = 0; i < files.length; i++)
			{
				list.add(files[i]);
			}
		
		if (list.size() > 0)
		{
			// The wait cursor lasts only while startUpload runs on this thread.
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			this.uploadTask.startUpload(list);
			this.setCursor(null);
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent event)
	{
		URL url = event.getURL();
		// Only activated links are handled. The source element's anchor attribute set is searched
		// for a target, and the last one found wins.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			final Element element = event.getSourceElement();
			String target = null;
			if (element instanceof AbstractDocument.AbstractElement)
			{
				final AbstractDocument.AbstractElement aElement = (AbstractDocument.AbstractElement)element;
				Enumeration names = aElement.getAttributes().getAttributeNames();
				
				while (names.hasMoreElements())
				{
					final Object name = names.nextElement();
					if (!name.toString().equals("a") && !name.toString().equals("A"))
						continue;
					
					final AttributeSet attributes = (AttributeSet)aElement.getAttribute(name);
					final Enumeration attNames = attributes.getAttributeNames();
					
					while (attNames.hasMoreElements())
					{
						final Object attName = attNames.nextElement();
						if (!attName.toString().equals("target") && !attName.toString().equals("TARGET"))
							continue;
						
						target = attributes.getAttribute(attName).toString();
					}
				}
			}
			
			// With a target, the document opens in that named frame through the applet context;
			// otherwise the single-argument showDocument is used.
			if (target != null)
				this.getAppletContext().showDocument(url, target);
			else
				this.getAppletContext().showDocument(url);
		}
	}
	
	/**
	 * Called at the start of the applet.
	 */
	public void start()
	{
		// A disabled applet skips both super.start and the message page.
		if (this.disabled)
			return;
		
		super.start();
		
		if (this.messagePane instanceof JEditorPane)
		{
			final JEditorPane editor = (JEditorPane)this.messagePane;
			
			try
			{
				// If the URL is malformed or cannot be loaded, the editor shows the URL text
				// itself.
				editor.setPage(new URL(messageUrl));
			}
			catch (Exception ex)
			{
				editor.setText(this.messageUrl);
			}
			
			this.messagePane.repaint();
		}
		
		this.repaint();
	}
	
	/**
	* Pop-up menu that also handles clicks on the upload area
	*/
	public class PopupHandler extends JPopupMenu implements MouseListener
	{
		private final UploadBase applet;
		
		public PopupHandler()
		{
			super();
			applet = UploadBase.this;
		}
		
		/**
		 * A right click shows the pop-up menu; a left click opens the file chooser when browsing on click is enabled
		 */
		public void mouseClicked(MouseEvent event)
		{
			int modify = event.getModifiers();
			
			// A right click shows the menu at the pointer unless it is already visible, and
			// returns without touching ignoreClick.
			if ((modify & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)
			{
				if (!this.isVisible())
				{
					this.pack();
					this.show((Component)event.getSource(), event.getX(), event.getY());
				}
				return;
			}
			
			if (!applet.ignoreClick)
			{
				if (applet.browseOnClick && (modify & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)
				{
					applet.chooseFiles();
				}
			}
			
			// Every non-right click clears ignoreClick, whether or not it was set.
			applet.ignoreClick = false;
		}
		
		public void mousePressed(MouseEvent event)
		{
		}
		
		public void mouseReleased(MouseEvent event)
		{
		}
		
		public void mouseEntered(MouseEvent event)
		{
		}
		
		public void mouseExited(MouseEvent event)
		{
		}
	};
	
	/**
	 * Returns the server's response
	 */
	public String getResponse()
	{
		// A null message is returned as an empty string.
		if (this.uploadTask.message == null)
			return "";
		
		return this.uploadTask.message;
	}
	
	/**
	 * Returns the current upload status
	 */
	public int getUploadStatus()
	{
		return this.uploadTask.status;
	}
}
