// Stand-in for com.filechoose.FileChooseActivity (a vendored file-picker screen, not on any
// registry). Lists the folders and files under a root folder, folders first; a tap on a folder
// opens it, ".." goes back up (never above the root), and a tap on a file ends the screen with
// RESULT_OK and the file's absolute path in the "path" extra. The last argument of
// startForResult names a file or folder left out of the list (a caller passes its attachment
// folder, which it offers through its own attachment screen); null or empty leaves nothing out.
package com.filechoose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooseActivity extends Activity {

    private static final String EXTRA_ROOT = "root";
    private static final String EXTRA_FILTER = "filter";
    private static final String UP = "..";

    private File root;
    private File filter;
    private File current;
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public static void startForResult(Activity activity, int requestCode, String root, String filter) {
        Intent intent = new Intent(activity, FileChooseActivity.class);
        intent.putExtra(EXTRA_ROOT, root);
        intent.putExtra(EXTRA_FILTER, filter);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rootPath = getIntent().getStringExtra(EXTRA_ROOT);
        String filterPath = getIntent().getStringExtra(EXTRA_FILTER);
        root = new File(TextUtils.isEmpty(rootPath) ? "/" : rootPath);
        filter = TextUtils.isEmpty(filterPath) ? null : new File(filterPath);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        layout.addView(pathView);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        setTitle("选择文件");
        show(root);
    }

    private void show(File folder) {
        current = folder;
        entries.clear();
        adapter.clear();
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            adapter.add(UP);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (filter != null && file.getAbsoluteFile().equals(filter.getAbsoluteFile())) {
                    continue;
                }
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        pathView.setText(current.getAbsolutePath());
    }
}
