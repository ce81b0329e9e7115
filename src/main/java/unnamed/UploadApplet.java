/*
 * Sets the user agent string, then builds the upload panel, file chooser and message pane inside
 * one privileged action, and marks the applet disabled if any step throws.
 */
package unnamed;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 *	Upload applet whose UI components are created with privileges
 */
public class UploadApplet extends UploadBase {

    /**
     *	Create upload applet
     */
    public UploadApplet() {

        userAgent = "Thin Upload. Version 2.0 beta";

        // Running inside doPrivileged lets this setup use this code's own permissions rather than
        // those of its callers.
        AccessController.doPrivileged(new PrivilegedAction() {
            public final Object run() {

                try {

                    uploadTask = new UploadPanel();
                    // Limits the panel to 100 through maxUploadSize.
                    uploadTask.maxUploadSize = 100;
                    fileChooser = new JFileChooser();
                    messagePane = uploadTask.editor;
                    messagePane.addMouseListener(popupMenu);

                } catch (Exception e) {

                    disabled = true;
                }

                return null;
            }
        });
    }
}
