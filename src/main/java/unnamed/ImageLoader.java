package unnamed;

import javax.swing.ImageIcon;

/**
 * Used for loading images of class <code>ImageIcon</code>.
 */
public final class ImageLoader
{
	
	/**
	 * Loads the supplied resource path and returns a valid <code>ImageIcon</code> instance if succeeded.
	 * @param name The resource path of the image (using forward slash i.e. /)
	 * @return Returns an <code>ImageIcon</code> instance if successful or null if failed.
	 */
	public final ImageIcon loadIcon(final String name)
	{
		// Any failure while loading is printed and turns into a null return, so callers must check
		// for null.
		try
		{
			final ImageIcon icon = new ImageIcon(getClass().getResource(name));
			return icon;
		}
		catch (Exception ex)
		{
			System.out.println("error loading " + name);
		}
		
		return null;
	}
};
