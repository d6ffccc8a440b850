// Stand-in for MaterialFilePicker (com.nbsp:library, not served here): FilePickerActivity, the
// picker screen. It lists the folders and files of the current folder (FileUtils, filtered by the
// pattern, folders first); tapping a folder opens it, back goes up until the root path, and tapping
// a file returns RESULT_OK with its path in "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nbsp.materialfilepicker.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {
    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_ROOT_PATH = "arg_root_path";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private String rootPath;
    private String currentPath;
    private FileFilter fileFilter;
    private List<File> files = new ArrayList<>();
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Pattern pattern = (Pattern) getIntent().getSerializableExtra(ARG_FILTER);
        final boolean filterDirectories = getIntent().getBooleanExtra(ARG_FILTER_DIRECTORIES, false);
        rootPath = getIntent().getStringExtra(ARG_ROOT_PATH);
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory() && !filterDirectories) return true;
                return pattern == null || pattern.matcher(file.getName()).matches();
            }
        };

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        layout.addView(pathView);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    openFolder(file.getPath());
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getPath()));
                    finish();
                }
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        openFolder(rootPath);
    }

    private void openFolder(String path) {
        currentPath = path;
        files = FileUtils.getFileListByDirPath(path, fileFilter);
        pathView.setText(path);
        adapter.clear();
        for (File file : files) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    @Override
    public void onBackPressed() {
        // Up one folder while above the root; at the root back closes the picker with no result.
        if (!currentPath.equals(rootPath)) {
            openFolder(FileUtils.cutLastSegmentOfPath(currentPath));
        } else {
            super.onBackPressed();
        }
    }
}
