package unnamed;

import java.util.Properties;

import javax.swing.JApplet;

public final class UploadParams
{
    // Fallback configuration when no applet parameter is available
    public Properties properties;

    // JApplet object if we're launched as an applet
    public JApplet applet;

    /**
     * Stored in the fallback properties, so an applet parameter of the same name still wins on
     * lookup.
     */
    public final void setOption(String p, Object v)
    {
        properties.put(p, v);
    }

    public final Object getOption(String p)
    {
        return properties.get(p);
    }

    // Used for options and configuration info
    public final String getSettingValue(String property)
    {
        String value = null;

        if (applet != null)
        {
            try
            {
                // Applet parameters take precedence over the properties
                value = applet.getParameter(property);
            }
            catch (NullPointerException e)
            {
            }
        }

        // With no applet, or a null from it, the properties are read and must then be set.
        if (value == null)
        {
            value = properties.getProperty(property);
        }

        return value;
    }

    public final boolean isEnabled(String property)
    {
        String value = getSettingValue(property);
        boolean enabled;

        if (value != null)
        {
            value = value.trim();
            // Only "yes" or "1" after trimming count; "true", other text or a missing setting give
            // false.
            enabled = value.equals("yes") || value.equals("1");
        }
        else
        {
            enabled = false;
        }

        return enabled;
    }
}
