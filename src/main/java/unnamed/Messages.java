/*
 * Looks up UI strings in the res.messages bundle; the bundle loads only when a Messages is
 * constructed, so get and getLanguage need one made first.
 */
package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {

    public static ResourceBundle bundle = null;

    public Messages() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("res.messages");
        }
    }

    public static String get(String key) {
        return bundle.getString(key);
    }

    public static String getLanguage() {
        Locale l = bundle.getLocale();
        return l.getLanguage();
    }
}
