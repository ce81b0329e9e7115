package unnamed;

/**
 *	A class to represent the mode of a file
 */
public final class FileMode {

    public boolean isDirectory;
    public boolean isSymlink;
    public int permissions;
    public long size;
    public long modified;

    /**
     *	Parses permission by determining whether isDirectory/isSymlink and then
     *	getting the permissions from a string
     *
     *	@param mode file mode
     */
    public final boolean parsePermissions(String mode) {

        // Expects a listing style mode string of at least 10 characters, for example "drwxr-xr--";
        // shorter strings throw StringIndexOutOfBoundsException.
        this.isDirectory = mode.charAt(0) == 'd';
        this.isSymlink = mode.charAt(0) == 'l';

        // owner permissions
        permissions = mode.charAt(1) == 'r' ? permissions | 4 : permissions;
        permissions = mode.charAt(2) == 'w' ? permissions | 2 : permissions;
        permissions = mode.charAt(3) == 'x' ? permissions | 1 : permissions;

        // Permissions are ORed into the current value and never reset, so calling this twice on
        // one object gives a wrong result.
        permissions = permissions << 3;

        // group permissions
        permissions = mode.charAt(4) == 'r' ? permissions | 4 : permissions;
        permissions = mode.charAt(5) == 'w' ? permissions | 2 : permissions;
        permissions = mode.charAt(6) == 'x' ? permissions | 1 : permissions;

        permissions = permissions << 3;

        // world permissions
        permissions = mode.charAt(7) == 'r' ? permissions | 4 : permissions;
        permissions = mode.charAt(8) == 'w' ? permissions | 2 : permissions;
        permissions = mode.charAt(9) == 'x' ? permissions | 1 : permissions;

        return true;
    }
}
