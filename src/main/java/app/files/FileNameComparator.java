/*
 * Orders File objects by their name alone, handing the two getName() strings to the supplied
 * string comparator.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {

    Comparator<String> nameComparator;

    @Override
    public int compare(Object object1, Object object2) {
        // Both arguments are cast to File, so any other type throws ClassCastException.
        return compareNames((java.io.File) object1, (java.io.File) object2);
    }

    public FileNameComparator(Comparator<String> nameComparator) {
        this.nameComparator = nameComparator;
    }

    public int compareNames(File file1, File file2) {
        return nameComparator.compare(file1.getName(), file2.getName());
    }
}
