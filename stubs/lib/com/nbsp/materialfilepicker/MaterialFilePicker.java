// Stand-in for MaterialFilePicker (com.nbsp:library, not served here): the builder that opens the
// picker screen (ui.FilePickerActivity) for a result; the picked file's path comes back in the
// extra "result_file_path".
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private Pattern filter;
    private boolean filterDirectories;
    private String rootPath;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Only names matching the pattern are listed. */
    public MaterialFilePicker withFilter(Pattern pattern) {
        this.filter = pattern;
        return this;
    }

    /** Whether the pattern applies to folders too; if not, every folder is listed. */
    public MaterialFilePicker withFilterDirectories(boolean directoriesFilter) {
        this.filterDirectories = directoriesFilter;
        return this;
    }

    /** The folder the picker opens in; the user cannot go above it. */
    public MaterialFilePicker withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_FILTER, filter);
        intent.putExtra(FilePickerActivity.ARG_FILTER_DIRECTORIES, filterDirectories);
        intent.putExtra(FilePickerActivity.ARG_ROOT_PATH, rootPath);
        activity.startActivityForResult(intent, requestCode);
    }
}
