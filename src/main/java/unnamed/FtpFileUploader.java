package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Uploads files over one FTP control connection, opening one data connection per file. Afterwards
 * the remote directory listing is rendered as HTML into uploadEvent.response.
 */
public class FtpFileUploader extends Uploader {

	// the used client
    public FtpClient client;
    
    // login controls
    public JTextField usernameField = new JTextField();
    public JTextField hostField = new JTextField();
    public JPasswordField passwordField = new JPasswordField();
    public JPanel loginPanel = null;
    /**
     * Set once the user submits the prompt; from then on login() uses the typed fields rather than
     * user info in the URL.
     */
    public boolean credentialsEntered = false;
    
    // resume support flag
    public boolean resumable = false;
    
    // CSS styling for results
    public String style;
    
    // ftp mode: 1 for active, 0 for passive
    public int ftpMode = 0;

    public FtpFileUploader() {
        super();
    }

    public final void uploadFiles(List files) {
        try {

            // Login failure is only an error when a URL was configured; a null URL here means the
            // user cancelled the prompt, which returns quietly.
            if (!login()) {
                if (uploadUrl != null)
                    throw new IOException("Login Failed");
                return;
            }

            // Binary type is set before any transfer so file bytes are not altered by ASCII
            // line-ending conversion.
            client.setType("I");
            // A refused TYPE only shows the server's reply; the upload still goes ahead.
            if (!client.isReady())
                JOptionPane.showMessageDialog(parentComponent,
                        client.lastMessage);
            
            // the commands are written to the client's output stream
            OutputStream out = client.output;
            
            progressTimer.start();

            // send individual files
            uploadFiles(files.toArray(), out);

            // retrieve directory list
            List dirList = null;
            // The listing is skipped when the session was stopped during the transfers, so a
            // cancelled upload produces no result page.
            if (session.running)
                dirList = client.listDirectory("");

            if (dirList != null) {

                // produce html output
                StringBuffer buf = new StringBuffer();
                buf.append("<html><head><title>File Upload Handler</title>");
                if (style != null)
                    buf.append("<link rel='stylesheet' type='text/css' href='" + style + "'>");
                buf.append("</head><body>");

                buf.append("<table border=1 width='99%'>");
                buf.append("<tr><td colspan='2' class='th'>Directory listing</td></tr>");
                buf.append("<tr><td class='th2'><nobr>File Name</nobr></td>");
                buf.append("<td class='th2'><nobr>File size</nobr></td></tr>");

                Iterator it = dirList.iterator();
                int i = 0;
                RemoteFile f;
                while (it.hasNext()) {
                    f = (RemoteFile) it.next();

                    // Rows alternate between classes t1 and t2, starting with t1 for the first
                    // entry (i = 0).
                    buf.append(((i++ % 2 == 0) ? "<tr class='t1'><td>"
                            : "<tr class='t2'><td>") + escapeHtml(f.name) + "</td>");
                    buf.append("<td>" + f.info.size + "</td></tr>");
                }
                buf.append("</table></html>");
                uploadEvent.response = buf.toString();
            }

            // log out and close the connections
            writeLine(out, "quit");
            out.close();
            client.control.close();
            
            transferDone = true;
        }

        catch (Exception ex) {
        	// A failure clears any partial result so listeners never receive an incomplete
        	// directory page.
        	uploadEvent.response = null;
            JOptionPane.showMessageDialog(parentComponent,ex.getMessage());
        }
        
        // report final results
        if(session.exitRequested)
        	notifyCanceled(uploadEvent);
        else
        	notifyResult(uploadEvent);
        
        // cleanup and release resources
        stopUpload();
    }

    // encode text for inclusion in the html output
    private static String escapeHtml(String s) {
        // Null passes through unchanged, so callers may hand in a missing name.
        if (s == null)
            return s;
        // The input length is only the minimum size; each escape makes the result longer.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped as well, because the generated markup uses
                // single-quoted attribute values.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // upload a set of files, one data connection per file
    public void uploadFiles(Object[] filesToUpload, OutputStream out) {
        File f;
        DataConnection data;
        OutputStream dataOut;
        long offset;

        // This writer shares the control stream with FtpClient. Each command is flushed before its
        // reply is read, so writes from the two never interleave.
        PrintWriter cmd = new PrintWriter(out);
        // session.running is checked before each file, so a stop takes effect between files.
        for (int i = 0; i < filesToUpload.length && session.running; i++) {
            try {

                // folders go through uploadFile with the command stream
                f = (File) filesToUpload[i];
                // Directories are passed on with the command stream and get no data connection,
                // STOR or APPE of their own.
                if (f.isDirectory()) {
                    uploadFile(f, out);
                    continue;
                }

                // open data connection
                if ((data = client.openDataConnection()) != null) {
                
                    // check if we have to resume some already uploaded file
                    offset = client.remoteSize(f.getName());
                    // APPE is sent only when resuming is enabled and the remote copy is shorter
                    // than the local file; for example a 400-byte remote copy of a 1000-byte file
                    // is appended to. When resuming, an equal remote copy counts as done.
                    if (resumable && offset < f.length()) {
                        // send APPE command 
                        resumeOffset = Math.max(offset, 0);
                        cmd.write("APPE " + f.getName());
                    }
                    else if(resumable && offset == f.length()) {
                    	// A skipped file counts fully toward progress, and its unused data
                    	// connection is closed.
                    	session.updateProgress(offset);
                    	data.close();
                    	continue;
                    }
                    else {
                        // send STOR command
                        cmd.write("STOR " + f.getName());
                    }

                    // FTP commands end in CRLF; the command is flushed now because the reply is
                    // read on the next line.
                    cmd.write("\r\n");
                    cmd.flush();

                    // wait for the server's reply
                    if (client.isPositive()) {

                        // open up out data stream and feed the file
                        dataOut = data.getOutputStream();
                        try {
                            uploadFile(f, dataOut);
                        } finally {
                            // Closing the data stream marks the end of the file for the server;
                            // its 226 can only follow after that.
                            dataOut.close();
                        }

                        // check if transfer was complete
                        if (client.expectReply("226"))
                            continue;
                    }
                }

                // the transfer failed, give up
                session.running = false;
                JOptionPane.showMessageDialog(parentComponent,client.lastMessage,"Upload Failed",JOptionPane.ERROR_MESSAGE);
                return;
            }

            // happens if user cancels mid-transfer
            catch (SocketException se) {
                // SocketException is caught before IOException, of which it is a subclass. The
                // loop then goes on to the next file while session.running holds.
                reportInterrupted(se);
            }

            catch (IOException ioe) {
                reportError(ioe);
            }
        }
    }
    
    public final void buildLoginPanel() {
        // The panel is built once and reused, so repeated prompts keep the text already typed.
        if (loginPanel == null) {
            loginPanel = new JPanel();
            usernameField.setMinimumSize(new Dimension(120, 20));
            usernameField.setPreferredSize(new Dimension(120, 25));
            hostField.setMinimumSize(new Dimension(120, 20));
            hostField.setPreferredSize(new Dimension(120, 25));
            passwordField.setMinimumSize(new Dimension(120, 20));
            passwordField.setPreferredSize(new Dimension(120, 25));
            loginPanel.setLayout(new GridBagLayout());

            // add components to panel
            GridBagConstraints loginConstraints = new GridBagConstraints();
            loginConstraints.insets = new Insets(2, 2, 2, 2);
            loginConstraints.anchor = GridBagConstraints.EAST;
            // Labels go in column 0 and fields in column 1, one row per field; EAST right-aligns
            // the labels.
            loginConstraints.gridx = 0;
            loginConstraints.gridy = 0;
            loginPanel.add(new JLabel("Destination ftp://"), loginConstraints);

            loginConstraints.gridx++;
            loginPanel.add(hostField, loginConstraints);

            loginConstraints.gridx = 0;
            loginConstraints.gridy++;
            loginPanel.add(new JLabel("Username "), loginConstraints);

            loginConstraints.gridx++;
            loginPanel.add(usernameField, loginConstraints);

            loginConstraints.gridx = 0;
            loginConstraints.gridy++;
            loginPanel.add(new JLabel("Password "), loginConstraints);

            loginConstraints.gridx++;
            loginPanel.add(passwordField, loginConstraints);
        }
    }
    
    /**
     * loginPanel is the dialog's message, so buildLoginPanel has to run first.
     */
    public final String promptForUrl() throws Exception {
        // show dialog
        if (JOptionPane.showConfirmDialog(parentComponent, loginPanel,
                "Connect to:", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION
                && (!usernameField.getText().equals("")
                        || !passwordField.getText().equals("") || !hostField
                        .getText().equals(""))) {
            // This flag makes login() authenticate with the typed fields rather than any user info
            // in the URL.
            credentialsEntered = true;
            // Only the host is put into the URL; the typed username and password never go into it.
            return "ftp://" + hostField.getText();
        } else
            return null;
    }
    
    // log in to the FTP server, prompting for the destination and
    // credentials when the upload URL is missing or anonymous login fails
    public final boolean login() throws Exception {
        // With no URL the user is prompted and login() runs again on the new URL; cancelling
        // returns false.
        if (uploadUrl == null) {

            buildLoginPanel();

            // get url
            if ((uploadUrl = promptForUrl()) == null)
                return false;
            else
                // try again
                return login();
        }

        // init the ftp client, try to connect
        URL url = new URL(uploadUrl);
        // A fresh client is made on every attempt, so a retry after a failed login reconnects from
        // the start; the refused one is disconnected.
        if (client != null)
            client.control.close();
        client = new FtpClient();
        client.url = url;
        client.mode = ftpMode;
        client.connect();
        // The greeting is read before any command; its code is not checked.
        client.setup();

        // login to server
        if (credentialsEntered)
            return client.authenticate(usernameField.getText(),
                    passwordField.getText());

        // extract username, password from URL
        // check if they are available in the URL
        String ui = url.getUserInfo();
        // User info shorter than two characters is ignored and handled like a URL without
        // credentials.
        if (ui != null && ui.length() >= 2) {
            String[] up = ui.split(":");
            // Without a colon the whole user info is the username and the password is empty.
            boolean logged = client.authenticate(up[0],
                    (up.length == 1) ? "" : up[1]);

            // if we're having trouble, let's try an
            // URL decoded version of [ui]
            try {
                // Decoding is tried only after a failed login and only when an encoded '@' (%40)
                // appears, such as in a username that is an email address.
                if (!logged && (ui.indexOf("%40") != -1)) {
                    // UTF-8 decoding turns "%40" into "@"; the login is then retried with the
                    // decoded parts.
                    ui = URLDecoder.decode(ui, "UTF-8");
                    up = ui.split(":");
                    logged = client.authenticate(up[0],
                            (up.length == 1) ? "" : up[1]);
                }
            } catch (Exception e) {
                // Decoding errors are rethrown as IOException with the same message.
                throw new IOException(e.getMessage());
            }
            return logged;
        }

        // still no go?
        // let us try anonymous handler ftp://host
        // without the user:auth before '@'
        else if (usernameField.getText().equals("")
                && passwordField.getText().equals("")) {
            // Anonymous login is tried first; if refused, the prompt opens with the host filled in
            // and login() recurses on the answer.
            if (!client.authenticate("anonymous", "pass")) {
                // set up the prompt
                buildLoginPanel();
                hostField.setText(url.getHost());
                if ((uploadUrl = promptForUrl()) == null)
                    return false;
                else
                    return login();
            } else
                return true;
        } else
            return client.authenticate(usernameField.getText(),
                    passwordField.getText());
    }
    
    // read the upload parameters
    public final void configure(UploadParams params) {
        // The parent's settings are applied first.
        super.configure(params);
        resumable = params.isEnabled("resumable");
        style = params.getSettingValue("style");
        
        // ftp active mode
        String ftpMode = params.getSettingValue("ftp_mode");
        // Any value other than "active" selects passive; a missing setting keeps the current mode.
        if(ftpMode != null)
        	this.ftpMode = (ftpMode.equals("active") ? 1 : 0);
    }
    
}
