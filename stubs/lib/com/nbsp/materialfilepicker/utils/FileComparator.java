// Stand-in for MaterialFilePicker (com.nbsp:library, not served here): FileComparator, the order of
// the picker's list: folders before files, then by name ignoring case.
package com.nbsp.materialfilepicker.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
