package unnamed;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;

/**
 *	Upload applet whose UI components are created with privileges
 */
public class UploadApplet extends UploadBase {

    /**
     *	Create upload applet
     */
    public UploadApplet() {

        title = "Thin Upload. Version 2.0 beta";

        // UI setup runs inside doPrivileged so it gets the applet's own permissions; any exception
        // only sets failed instead of aborting construction.
        AccessController.doPrivileged(new PrivilegedAction() {
            public final Object run() {

                try {

                    panel = new UploadPanel();
                    // Limits the panel to 100 through maxLength.
                    panel.maxLength = 100;
                    fileChooser = new JFileChooser();
                    editorPane = (JEditorPane) panel.editor;
                    editorPane.addMouseListener(mouseListener);

                } catch (Exception e) {

                    failed = true;
                }

                return null;
            }
        });
    }
}
