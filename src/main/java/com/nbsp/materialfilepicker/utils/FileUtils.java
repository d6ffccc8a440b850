/*
 * Path helpers for a file picker: trim a path to its parent, and list a directory through a
 * filter, sorted by FileComparator.
 */
package com.nbsp.materialfilepicker.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

  /**
   * gets parent path
   */
  public static String cutLastSegmentOfPath(String dir) {

    String parent;
    // The slash count decides the result: "/music" has one slash and yields "/".
    // "/storage/emulated/0" trims to "/storage/emulated", which then moves up to "/storage".
    if (dir.length() - dir.replace("/", "").length() <= 1) {
      parent = "/";
    }
    else {
      parent = dir.substring(0, dir.lastIndexOf("/"));
      if (parent.equals("/storage/emulated")) {
        parent = "/storage";
      }
    }
    return parent;
  }

  public static List<File> getFileListByDirPath(String directory, FileFilter filter) {
    File[] files = new File(directory).listFiles(filter);
    List<File> list;
    // listFiles gives null for a non-directory or a read error, so an empty list is returned
    // instead.
    if (files == null) {
      list = new ArrayList<>();
    }
    else {
      list = Arrays.asList(files);
      Collections.sort(list, new FileComparator());
    }
    return list;
  }

}
