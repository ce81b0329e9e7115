/*
 * Shows upload results in an HTML editor pane and starts uploads from files dropped on it or
 * pasted into it. Drops and pastes both go to handleTransferable, which turns the transferred data
 * into a list of files for startUpload. startUpload checks the total size, gets an uploader from
 * createUploader (chosen by uploadMode and the url setting), then shows a monitor and uploads on a
 * new thread. handleResult and handleCanceled store the outcome in message and status and schedule
 * refreshEditor on the Swing thread. Call setHostApplet before setConfig when the url setting may
 * be missing, and call setConfig before any upload, since config is read throughout.
 */
package unnamed;

import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

// show results of the upload in an editor field, and support
// dropping files

public class PageListener
        extends DropTarget
{
    public JScrollPane          scrollPane       = new JScrollPane();
    /**
     * Byte limit on the total upload checked in startUpload; 0 turns the check off. The default
     * 512*1024 is 524288 bytes.
     */
    public long                 maxUploadSize    = 512*1024;
    public long                 maxFileSize      = 0;
    public String               url;
    public String               authorization;
    /**
     * 0 uploads single files; 1 also descends into directories when sizing and picks the directory
     * uploader; other values choose FTP or PUT uploaders in createUploader.
     */
    public int                  uploadMode       = 0;
    /**
     * Reset and summed by startUpload, then passed to the monitor as its content length.
     */
    public long                 totalSize        = 0;
    public UploadParams         config;

    public boolean              uploading        = false;
    public String               destination;
    public UploadBase           hostApplet;

    public String               message;

    /**
     * -1 after a failed upload, 1 after a server response, 0 after a cancel.
     */
    public int                  status;

    public JMenuItem pasteMenuItem = new JMenuItem();
    public ActionListener pasteAction = new ActionListener()
        {
          // Calls the overridden paste below, so the menu item starts an upload rather than
          // inserting text.
          public final void actionPerformed(ActionEvent event) {
              editor.paste();
          }
        };

    public MouseListener mouseListener;

    public Messages messages = new Messages();

    /**
     * Because the pane is read-only, a paste only matters as a way to hand clipboard files to
     * handleTransferable.
     */
    public JEditorPane editor = new JEditorPane()
                                     {
                                        // Pasting is routed through the same handling
                                        // as dropped data
                                        public final void paste()
                                        {
                                            handleTransferable(
                                                getToolkit().getSystemClipboard().getContents("")
                                            );
                                        }
                                     };

    /**
     * The editor is tied to this drop target twice, by setDropTarget and by setComponent, so drops
     * on the pane reach drop().
     */
    public PageListener()
    {
        // add the drag and drop listener
        editor.setDropTarget(this);

        // and this is what lets you drag a file out of
        // the list box and drop into Explorer, which is really far too cool
        editor.setDragEnabled(true);

        // eh, make it a little smaller than normal Java default
        editor.setMargin(new Insets(0,0,0,0));

        editor.setEditable(false);
        editor.setContentType("text/html");

        scrollPane.getViewport().add(editor);
        scrollPane.setBorder(null);
        scrollPane.repaint();
        setComponent(editor);

        pasteMenuItem.addActionListener(pasteAction);
        pasteMenuItem.setText(Messages.get("paste"));
    }

    public void addToPopup(JPopupMenu popup)
    {
        popup.add(pasteMenuItem);
    }

    public void refreshEditor()
    {
        // Touches Swing components, so the handlers reach it only through invokeLater.
        editor.setText(message);
        scrollPane.setCursor(null);

        if (config.isEnabled("embed_monitor")
         || config.isEnabled("monitor.embed"))
        {
            // With an embedded monitor, the viewport is emptied and the editor put back as its
            // only view, then revalidated so the layout picks up the change.
            scrollPane.getViewport().removeAll();
            scrollPane.getViewport().add(editor);
            scrollPane.revalidate();
        }

        scrollPane.repaint();

        if (hostApplet != null && hostApplet.browseButton != null)
        {
            // Browsing is enabled again once a result or cancel has been shown.
            hostApplet.browseButton.setEnabled(true);
        }
    }

    // white out the results and write in the server results
    public void handleResult(PageEvent event)
    {
        uploading = false;

        message = event.response;

        // A null response means the upload failed; the editor then shows a fixed error text in its
        // current content type.
        if (message == null)
        {
            status = -1;
            message = "An error occurred while uploading, some files may have been transferred";
        }
        else
        {
            status = 1;
            // The server's content type decides whether the response renders as HTML or plain
            // text.
            editor.setContentType(event.contentType);
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
              refreshEditor();
            }
        });

        // if the config option exists, this will cause the applet
        // to call uploadCompleted(), which can be implemented in
        // Javascript
        String js_notify = getSetting("jsnotify");

        // Any value at all, even an empty one, turns the notification on.
        if (js_notify != null)
        {
            notifyUploadCompleted();
        }

        // Runs on the caller's thread, possibly before the deferred refresh has painted the
        // result.
        onDone();
    }

    public void handleCanceled(PageEvent event)
    {
        status = 0;
        uploading = false;
        message = event.response;

        if (message == null)
        {
            // Fallback order: the event's response, then the canceled_message setting, then a
            // fixed text.
            message = getSetting("canceled_message");
            message = message == null ? "Upload canceled" : message;
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
              refreshEditor();
            }
        });
    }

    // a hook for subclasses
    public void onDone() {}

    private void notifyUploadCompleted()
    {
        // Only in uploadMode 1 with a host applet set.
        if (hostApplet != null && isSingleMode())
        {
            try
            {
                JSObject window;

                window = JSObject.getWindow(hostApplet);

                // On any failure, such as no browser window being reachable, the same function is
                // called through a javascript: URL shown by the applet context.
                window.call("uploadCompleted");
            }
            catch (Exception e)
            {
                // fall back to a javascript: URL
                try
                {
                    URL url;

                    url = new URL("javascript:uploadCompleted();");
                    hostApplet.getAppletContext().showDocument(url);
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    // called when you drop some files over it
    public void drop(DropTargetDropEvent dtde)
    {
        // The drop is accepted as a copy before its data is read.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);

        handleTransferable(dtde.getTransferable());
    }

    /**
     * Flavors are tried in the order the source offers them. The first file-list flavor ends the
     * search, even when reading it fails. A string flavor ends it only when at least one line
     * became a file.
     */
    public final void handleTransferable(Transferable t)
    {
        DataFlavor[] flavors = t.getTransferDataFlavors();

        for (int i = 0; i < flavors.length; i++)
        {
            DataFlavor flavor = flavors[i];

            if (DataFlavor.javaFileListFlavor.equals(flavor))
            {
                try
                {
                    List files = (List)t.getTransferData(flavor);

                    // start the upload here
                    startUpload(files);

                    return;

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }
                catch (UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                    return;
                }
            }

            if (DataFlavor.stringFlavor.equals(flavor))
            {
                try
                {
                    String data = (String)t.getTransferData(flavor);
                    // Each line of the text is treated as one file URI or path.
                    String[] lines = data.split("\n");
                    List files = new ArrayList(lines.length);

                    for (int ii = 0; ii < lines.length; ii++)
                    {
                        // file URIs come escaped, "%20" for a space; a "+" stays a "+"
                        if (lines[ii].startsWith("file://"))
                        {
                            String name = URLDecoder.decode(lines[ii].split("file://")[1].trim().replace("+", "%2B"), "UTF-8");
                            File file = new File(name);

                            files.add(file);
                        }
                        // On Windows only file:// entries are accepted
                        else
                        if (System.getProperty("os.name").indexOf("Windows") == -1)
                        {
                            // The single-slash form: "file:/tmp/x" becomes "/tmp/x". A plain path
                            // is kept only if it exists.
                            if (lines[ii].startsWith("file:"))
                            {
                                String name = URLDecoder.decode(lines[ii].split("file:")[1].trim().replace("+", "%2B"), "UTF-8");
                                File file = new File(name);

                                files.add(file);
                            }
                            else
                            {
                                File f = new File(lines[ii]);

                                if (f.exists())
                                {
                                    files.add(f);
                                }
                            }
                        }
                    }

                    // with no usable entries, try the next flavor
                    if (!files.isEmpty())
                    {
                        startUpload(files);

                        return;
                    }

                }
                catch (Exception e)
                {
                    // nothing
                }
            }
        }
    }

    public void startUpload(List files)
    {
        System.out.println("prepare_upload : " + System.currentTimeMillis());

        totalSize = 0;

        for (Iterator i = files.iterator(); i.hasNext();)
        {
            accumulateSize((File)i.next());
        }

        // With the default limit, 600 KiB of files gives 614400 > 524288, so a dialog is shown and
        // nothing is uploaded.
        if (maxUploadSize != 0 && totalSize > maxUploadSize)
        {
            JOptionPane.showMessageDialog(scrollPane,
                "Maximum upload size exceeded",
                Messages.get("err.noUpload"),
                JOptionPane.PLAIN_MESSAGE);

            return;
        }

        // Null when FTP is not allowed for this mode, or when the uploader class could not be
        // created.
        final Uploader uploader = createUploader();

        // no uploader for this url and mode
        if (uploader == null)
        {
            return;
        }

        // The upload runs on its own thread so the drop or paste handler returns at once;
        // uploading stays true until a result or cancel arrives.
        Thread t = new Thread()
        {
            public final void run()
            {
                // Only the first file's parent path is given to the uploader.
                uploader.addParentPath((File)files.get(0));
                uploading = true;

                TransferDialog monitor = createMonitor();

                monitor.totalFiles = files.size();
                monitor.showDialog(true);

                // The monitor is attached before uploadFiles so it receives the upload's progress.
                uploader.setSession(monitor);
                uploader.uploadFiles(files);
            }
        };

        t.start();
    }

    public TransferDialog createMonitor()
    {
        // use a thumbnail display if that's what the configuration says we should use
        TransferDialog monitor;
        // A missing monitor.type becomes "" so the comparisons below can run.
        String monitorType = config.getSettingValue("monitor.type");

        if (monitorType == null)
            monitorType = "";

        // Precedence: thumbnails, then compact, then simple, else the default ProgressDialog.
        if ((config.isEnabled("show_thumb")
                || monitorType.equals("thumbnails"))) {
            monitor = new UploadDialog();
        } else {
            if (config.isEnabled("small_monitor")
                    || monitorType.equals("compact")) {
                monitor = new CompactProgressDialog();
            } else {
                if (config.isEnabled("simple_monitor")
                        || monitorType.equals("simple")) {
                    monitor = new UploadProgressDialog();
                } else {
                    monitor = new ProgressDialog();
                }
            }
        }

        monitor.keepVisible = config.isEnabled("monitor_keep_visible") ||
                           config.isEnabled("monitor.keep_visible");
        // totalSize must already be summed by startUpload for this length to be right.
        monitor.setContentLength(totalSize);
        monitor.setDirection(2);

        return monitor;
    }

    public final void setHostApplet(UploadBase applet)
    {
        hostApplet = applet;

        // Links clicked in the results page are handled by the applet.
        editor.addHyperlinkListener(applet);
    }

    public void accumulateSize(File file)
    {
        // Only mode 1 sums the files inside a directory. In other modes a directory adds its own
        // File.length(), which is not the size of its contents.
        if (file.isDirectory() && uploadMode == 1)
        {
            if (file.getName().equals(".") || file.getName().equals(".."))
                return;

            // a directory that cannot be listed gives null and adds nothing
            File[] files = file.listFiles();

            for (int i = 0; files != null && i < files.length; i++)
            {
                // Recursively descend if the file is a directory
                if (files[i].isDirectory())
                    accumulateSize(files[i]);
                else
                    totalSize += files[i].length();
            }
        }
        else
        {
            totalSize += file.length();
        }
    }

    public void setConfig(UploadParams config)
    {
        this.config = config;
        String maxUpload = getSetting("max_upload");

        // uploadMode must be set before this call. Mode 0 always keeps the 512 KiB limit and
        // ignores max_upload.
        if (this.uploadMode == 0)
            maxUploadSize = 512 * 1024;
        else if (maxUpload != null)
        {
            try
            {
                // max_upload is given in KiB: "2048" gives 2097152 bytes. A value that fails to
                // parse leaves the earlier limit.
                maxUploadSize = 1024*Integer.parseInt(maxUpload);
            }
            catch (Exception e) {}
        }

        url = config.getSettingValue("url");
        if (url == null || url.equals(""))
        {
            // Needs hostApplet set by now. The fallback url is written back so later
            // getSetting("url") calls, as in createUploader, see it.
            url = hostApplet.uploadUrl;
            if (url != null)
                config.setOption("url", url);
        }
    }

    public final String getSetting(String name)
    {
        return config.getSettingValue(name);
    }

    // configure classes based on whether we're in FTP mode or not
    public final Uploader createUploader()
    {
        Uploader uploader = null;

        url = getSetting("url");

        try
        {
            if (uploadMode == 101)
            {
                uploader = (Uploader)Class.forName("unnamed.FtpUploader").newInstance();
            }
            else
            if (url.startsWith("ftp://"))
            {
                if (!isFtpAllowed())
                {
                    return null;
                }

                if (uploadMode == 0)
                {
                    uploader = (Uploader)Class.forName("unnamed.FtpFileUploader").newInstance();
                }
                else
                {
                    uploader = (Uploader)Class.forName("unnamed.FtpUploader").newInstance();
                }
            }
            else
            {
                String classname;
                boolean resumable = config.isEnabled("resumable");

                // PUT needs both a PUT-capable mode and method=PUT. Otherwise resumable uploads
                // take priority, then mode 0 versus everything else.
                if (usesPutMode() && getSetting("method") != null &&
                    getSetting("method").equals("PUT"))
                {
                    classname = "com.sylaza.dnd.Putter";
                }
                else
                if (resumable)
                {
                    if (uploadMode == 106
                            || (uploadMode == 1 && config.isEnabled("singles")))
                    {
                        classname = "com.sylaza.dnd.ResumableRfcPoster";
                    }
                    else
                    {
                        classname = "com.sylaza.dnd.ResumablePoster";
                    }
                }
                else
                if (uploadMode == 0)
                {
                    classname = "unnamed.FileUploader";
                }
                else
                {
                    classname = "unnamed.DirectoryUploader";
                }

                // The class is loaded by name, so a missing class throws here, is caught below,
                // and null is returned.
                uploader = (Uploader)Class.forName(classname).newInstance();
            }

            // The uploader is configured first, then given the scroll pane, the destination
            // prefix, the credentials and this object as its listener.
            uploader.configure(config);
            uploader.parentComponent = scrollPane;
            uploader.pathPrefix      = destination;
            uploader.authorization   = authorization;
            uploader.addListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return uploader;
    }

    private boolean isFtpAllowed()
    {
        // if it's one of these modes it's always ok
        if (
            uploadMode == 0
            || uploadMode == 1
            || uploadMode == 101
            || uploadMode == 110
            || uploadMode == 102
        )
            return true;

        // otherwise assume it's not
        return false;
    }

    /**
     * Only modes 103, 104 and 110 may switch to PUT.
     */
    private boolean usesPutMode()
    {
        if (
            uploadMode == 103
            || uploadMode == 104
            || uploadMode == 110
        )
            return true;

        // otherwise assume it's not
        return false;
    }

    /**
     * Only mode 1 counts, and only notifyUploadCompleted asks.
     */
    private boolean isSingleMode()
    {
        if (uploadMode == 1)
            return true;

        // otherwise assume it's not
        return false;
    }
}
