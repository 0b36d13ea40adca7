/*
 * Shows a dimmed, centered dialog for browsing directories and picking one. It starts from the
 * given path, or from AppConfig.rootPath when that path is not a directory. The TextView pathView
 * holds the current directory and is the shared state: list clicks, the storage chooser and the
 * new-folder flow all read it or change it through navigateTo, and submit copies it into
 * folderPath. The constructor runs setup, which sets the content view and builds the storage roots
 * before onCreate fills the list. After dismissal getSelectedFolder gives the chosen path, or null
 * when cancelled.
 */
package com.vellezo.videoconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.files.FileNameComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * It listens to its own buttons, list items and cancel. It is also the dismiss listener of the
 * TextInputDialog it opens to ask for a new folder name.
 */
public class FolderChooserDialog extends Dialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private Context context;
    /**
     * Its text is the directory being shown; every navigation sets it, and submit reads it as the
     * result.
     */
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private FileNameComparator comparator;
    /**
     * Holds the starting directory until submit, then the chosen one; cancelling sets it to null.
     */
    private String folderPath;
    /**
     * When true, '/..' is offered wherever a parent exists and the external storage warning is
     * never shown.
     */
    private boolean unrestricted;
    private String title;
    private String subDirectory;
    private String checkboxLabel;
    private boolean checkboxChecked;
    private CheckBox checkBox;
    /**
     * storagePaths[0] is the internal root and later entries are external roots; storageNames
     * holds the matching labels for the storage chooser.
     */
    private String[] storagePaths;
    private String[] storageNames;
    /**
     * Selected entry of the storage chooser; 0 means internal storage.
     */
    private int storageIndex;

    /**
     * Delegates to setup with no checkbox label, so onCreate never shows the checkbox.
     */
    public FolderChooserDialog(Context context, String title, String path, String subDirectory, boolean unrestricted) {
        super(context, R.style.Theme_DialogNoTitle);
        setup(context, title, path, subDirectory, null, false, unrestricted);
    }

    /**
     * Must run before onCreate. It sets the content view that onCreate and prepareStorage look
     * their views up in. It also assigns context, folderPath, unrestricted and subDirectory before
     * prepareStorage reads them.
     */
    public void setup(Context context, String title, String path, String subDirectory, String cbLabel, boolean cbValue,
            boolean unrestricted) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.folderchooser);
        File dir = new File(path);
        if (!dir.isDirectory()) {
            path = AppConfig.rootPath;
        }
        this.context = context;
        this.title = title;
        this.folderPath = path;
        this.unrestricted = unrestricted;
        this.subDirectory = subDirectory;
        prepareStorage();

        this.checkboxLabel = cbLabel;
        this.checkboxChecked = cbValue;
        // Listings are sorted with a FileNameComparator wrapping case-insensitive string order.
        this.comparator = new FileNameComparator(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnNewFolder = (Button) findViewById(R.id.folderchooser_folderchooser_new_folder);
        btnNewFolder.setOnClickListener(this);
        Button btnSubmit = (Button) findViewById(R.id.folderchooser_submit);
        btnSubmit.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.folderchooser_cancel);
        btnCancel.setOnClickListener(this);

        setCancelable(true);
        setOnCancelListener(this);

        this.pathView = (TextView) findViewById(R.id.folderchooser_text);
        ArrayList<String> folderNames = new ArrayList<String>();
        // folderNames is the adapter's backing list, so names added to it below appear once the
        // adapter is attached to the ListView.
        this.adapter = new ArrayAdapter<String>(context, R.layout.folderchooser_list_item, folderNames);
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.folderchooser_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (checkboxLabel != null) {
            checkBox = (CheckBox) findViewById(R.id.folderchooser_cb);
            checkBox.setText(checkboxLabel);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(checkboxChecked);
        }
        File dir = new File(this.folderPath);
        pathView.setText(dir.getAbsolutePath());
        // Each real entry is '/' plus a folder name so onItemClick can append it to the current
        // path; '/..' stands for the parent.
        if (unrestricted || AppConfig.canNavigateUp(dir.getParent())) {
            adapter.add("/..");
        }

        // listFiles gives null when the folder cannot be read, which leaves at most '/..' in the
        // list; plain files are skipped.
        File[] contentArray = dir.listFiles();
        if (contentArray != null) {
            Arrays.sort(contentArray, this.comparator);
            for (int idx = 0; idx < contentArray.length; idx++) {
                if (contentArray[idx].isDirectory()) {
                    folderNames.add("/" + contentArray[idx].getName());
                }
            }
        }
        ListView listView = (ListView) findViewById(R.id.folderchooser_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Each root, with subDirectory appended, is created if absent, and a plain file at that path
     * is deleted first. Failures are swallowed and the path is listed anyway. External roots are
     * used only on KitKat or later and when AppConfig.externalPaths has more than one entry; entry
     * 0 of that array is not read here.
     */
    private void prepareStorage() {
        ArrayList<String> paths = new ArrayList<String>();
        String rootPath = AppConfig.rootPath;
        if (this.subDirectory != null)
            rootPath = rootPath + subDirectory;
        File file = new File(rootPath);

        try {
            if (file.isFile())
                file.delete();
            if (!file.exists())
                file.mkdir();
        } catch (Exception e) {
        }
        paths.add(rootPath);

        // Example: externalPaths {A, null, C} gives storagePaths {root, C} and storageNames
        // {internal, external #1}; null entries are skipped and m counts only the kept ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConfig.externalPaths.length > 1) {
            int m = 1;
            ArrayList<String> names = new ArrayList<String>();
            names.add(context.getString(R.string.w_internal_storage));
            this.storageIndex = 0;
            for (int i = 1; i < AppConfig.externalPaths.length; i++) {
                if (AppConfig.externalPaths[i] != null) {
                    // If the starting folder lies under this external root, the chooser preselects
                    // it and, when restricted, queues the warning.
                    if (this.folderPath.startsWith(AppConfig.externalPaths[i])) {
                        this.storageIndex = i;
                        if (!unrestricted)
                            showExternalStorageWarning();
                    }
                    String path = AppConfig.externalPaths[i];
                    if (this.subDirectory != null)
                        path = path + subDirectory;
                    file = new File(path);

                    try {
                        if (file.isFile())
                            file.delete();
                        if (!file.exists())
                            file.mkdir();
                    } catch (Exception e) {
                    }
                    paths.add(path);
                    names.add(String.format("%s #%d", context.getString(R.string.w_external_storage), m++));
                }
            }
            this.storageNames = names.toArray(new String[names.size()]);
        }
        this.storagePaths = paths.toArray(new String[paths.size()]);

        // storageNames is built only in the branch above, which is also the only way to get more
        // than one path, so it is set whenever this button is shown.
        if (this.storagePaths.length > 1) {
            Button btnStorage = (Button) findViewById(R.id.folderchooser_btn_storage);
            btnStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setIcon(R.drawable.mc_icon);
                    b.setTitle(R.string.w_storage);
                    // Picking an entry jumps to that root and, for any external entry while
                    // restricted, shows the warning again.
                    b.setSingleChoiceItems(storageNames, storageIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            storageIndex = i;
                            navigateTo(storagePaths[i]);
                            if (i > 0 && !unrestricted)
                                showExternalStorageWarning();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog d = b.create();
                    d.show();
                }
            });
            btnStorage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posting through a Handler on the calling thread shows the alert after the current call has
     * returned, for example after setup or the storage chooser has finished. The message names the
     * app's folder under .../Android/data/.
     */
    private void showExternalStorageWarning() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setTitle(R.string.w_warning_cap)
                .setMessage(context.getString(R.string.com_warn_save_to_ext)
                + "\n" + String.format(context.getString(R.string.com_warn_will_be_deleted), ".../Android/data/" + context.getPackageName()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Rebuilds the list for path: '/..' only when a parent exists and may be reached, then the
     * subfolders sorted by name. At '/' getParent is null, so no '/..' appears there. A missing or
     * unreadable folder just shows an empty list.
     */
    private void navigateTo(String path) {
        pathView.setText(path);
        adapter.clear();
        String par = new File(path).getParent();
        if (par != null && (unrestricted || AppConfig.canNavigateUp(par)))
            adapter.add("/..");
        File dir = new File(path);
        File[] dirsArray = dir.listFiles();
        if (dirsArray != null) {
            Arrays.sort(dirsArray, this.comparator);
            for (int idx = 0; idx < dirsArray.length; idx++) {
                if (dirsArray[idx].isDirectory()) {
                    adapter.add("/" + dirsArray[idx].getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The target folder is read from pathView. A folder that canWrite rejects only gets a toast.
     * Otherwise a TextInputDialog asks for the name, and onDismiss below creates the folder when
     * the input is submitted.
     */
    protected void showNewFolderDialog(String path) {
        String loc = pathView.getText().toString();
        if (!new File(loc).canWrite()) {
            Toast.makeText(context, String.format(context.getString(R.string.downloader_err_folder_not_writable), loc), Toast.LENGTH_LONG).show();
        } else {
            TextInputDialog input = new TextInputDialog(context, R.string.folderchooser_new_folder_title);
            input.setOnDismissListener(this);
            input.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            String item = adapter.getItem(position);
            if (item.equals("/..")) {
                item = new File(pathView.getText().toString()).getParent();
            } else {
                String curPath = pathView.getText().toString();
                if (!curPath.equals("/"))
                    item = curPath + item;
            }
            navigateTo(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EditText txt = (EditText) ((TextInputDialog) dialog).findViewById(R.id.input_text);
        String np = pathView.getText().toString() + "/" + txt.getText().toString();
        try {
            File dir = new File(np);
            dir.mkdir();
            if (dir.isDirectory()) {
                pathView.setText(np);
                navigateTo(np);
            } else {
                Toast.makeText(context, String.format(context.getString(R.string.downloader_err_folder_not_writable), np), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e1) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folderchooser_folderchooser_new_folder:
                showNewFolderDialog(pathView.getText().toString());
                break;
            case R.id.folderchooser_submit:
                this.folderPath = pathView.getText().toString();
                this.checkboxChecked = checkBox != null ? checkBox.isChecked() : false;
                dismiss();
                break;
            case R.id.folderchooser_cancel:
                this.folderPath = null;
                dismiss();
                break;
        }
    }

    /**
     * Meant to be read after dismissal; before submit it still holds the starting folder.
     */
    public String getSelectedFolder() {
        return this.folderPath;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.folderPath = null;
        this.checkboxChecked = false;
    }
}
