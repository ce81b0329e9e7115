/*
 * Orders either local File objects or RemoteFile entries by one of four columns chosen by sortType
 * (0 type, 1 name, 2 modified, 3 size), then multiplies the result by direction. Callers pick the
 * column through setSortType, which reverses direction when the same column is picked again. Both
 * objects must be of the same kind, because each helper tests only the first and casts the second,
 * so a mixed pair throws ClassCastException. currentDirectory is read only by the name sort, to
 * place the parent-directory entry.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;


/**
 * This is a Comparator implementation. Used for sorting File objects and remote entries
 *
 */
public final class FileComparator implements Comparator {
    /**
    * the current sort column
    */
    public  int sortType = 0;

    /**
    * 1: ascending, -1: descending
    */
    public  int direction = -1;

    /**
    * the current working directory
    */
    public  File currentDirectory;

    /**
     * Constructor
     *
     */
    public FileComparator() {
    }

    public final int compare(Object o1, Object o2) {
        int r = 0;

        // A sortType outside 0 to 3 matches no case and leaves r at 0, so every pair compares
        // equal.
        switch (sortType) {
        case 0: { // type

                r = FileComparator.compareTypes(o1, o2);
                break;
            }

        case 1: { // name

                r = compareNames(o1, o2);
                break;
            }

        case 2: { // modified

                r = FileComparator.compareDates(o1, o2);
                break;
            }

        case 3: { // size

                r = FileComparator.compareSizes(o1, o2);
                break;
            }
        }

        // direction starts at -1, so a fresh comparator on the type column gives directories the
        // higher value and then negates it, which places directories before files.
        r *= direction;

        return r;
    }

    // directories rank above files, filesystem roots above other local entries
    private static int compareTypes(Object o1, Object o2) {
        if (o1 instanceof File) {
            File a = (File) o1;
            File b = (File) o2;

            // The large offsets keep the directory test dominant over the root bonus: a root
            // directory scores 10001000 and a plain directory 10000000, giving 1000. The widest
            // gap, 20001000, still fits an int.
            int v1 = a.isDirectory() ? 10000000 : -10000000;
            int v2 = b.isDirectory() ? 10000000 : -10000000;

            if (a.getParent() == null) {
                v1 += 1000;
            }

            if (b.getParent() == null) {
                v2 += 1000;
            }

            return v1 - v2;
        } else {
            RemoteFile a = (RemoteFile) o1;
            RemoteFile b = (RemoteFile) o2;

            int v1 = a.getInfo().isDirectory ? 2 : 1;
            int v2 = b.getInfo().isDirectory ? 2 : 1;

            return v1 - v2;
        }
    }

    private int compareNames(Object o1, Object o2) {
        if (o1 instanceof File) {
            File a = (File) o1;
            File b = (File) o2;

            try {
                File parent;

                // When either entry is the parent of the current directory, that entry is compared
                // under FileTableModel.parentDirName instead of its real name. Any exception here,
                // such as one from resolving an absolute path, makes the pair compare equal.
                if ((currentDirectory != null) &&
                        ((parent = currentDirectory.getParentFile()) != null)) {
                    if (a.getAbsolutePath().equals(parent.getAbsolutePath())) {
                        return FileTableModel.parentDirName.compareTo(b.getName());
                    } else if (b.getAbsolutePath().equals(parent.getAbsolutePath())) {
                        return a.getName().compareTo(FileTableModel.parentDirName);
                    }
                }

                return a.getName().compareTo(b.getName());
            } catch (Exception e) {
                return 0;
            }
        } else if (o1 instanceof RemoteFile) {
            RemoteFile a = (RemoteFile) o1;
            RemoteFile b = (RemoteFile) o2;

            return a.getName().compareTo(b.getName());
        } else {
            return 0;
        }
    }

    private static int compareSizes(Object o1, Object o2) {
        if (o1 instanceof File) {
            File a = (File) o1;
            File b = (File) o2;

            // Both lengths are below 2^31, so each fits an int, but the difference is still int
            // arithmetic. Larger files are compared as longs.
            if (a.length() < Integer.MAX_VALUE &&
                    b.length() < Integer.MAX_VALUE) {
                return (int) a.length() - (int) b.length();
            } else {
                return Long.compare(a.length(), b.length());
            }
        } else {
            RemoteFile a = (RemoteFile) o1;
            RemoteFile b = (RemoteFile) o2;

            return Long.compare(a.getInfo().size, b.getInfo().size);
        }
    }

    private static int compareDates(Object o1, Object o2) {
        if (o1 instanceof File) {
            File a = (File) o1;
            File b = (File) o2;

            return Long.compare(a.lastModified(), b.lastModified());
        } else {
            RemoteFile a = (RemoteFile) o1;
            RemoteFile b = (RemoteFile) o2;

            return Long.compare(a.getInfo().modified, b.getInfo().modified);
        }
    }

    public final void setSortType(int type) {
        // Selecting the current column again flips direction, from -1 to 1 or back. Selecting a
        // different column keeps the current direction.
        if (sortType == type) {
            direction *= -1;
        }

        sortType = type;
    }
}
