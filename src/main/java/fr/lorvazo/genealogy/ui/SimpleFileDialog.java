package fr.lorvazo.genealogy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browse dialog that opens at the external storage root. It lists the folders, then the files, of
 * the current folder; a folder opens on tap, ".." goes back up (never above the root), and a
 * tapped file is handed to the listener as its absolute path.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Name proposed for a new file. Choosing an existing file ("FileOpen") does not use it.
     */
    public String Default_File_Name = "";

    private final Context context;
    private final SimpleFileDialogListener listener;
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * @param selectType "FileOpen", to choose an existing file
     */
    public SimpleFileDialog(Context context, String selectType, SimpleFileDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void chooseFile_or_Dir() {
        chooseFile_or_Dir(root);
    }

    private void chooseFile_or_Dir(File dir) {
        final List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (!dir.equals(root)) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (boolean folders : new boolean[] {true, false}) {
            for (File file : files) {
                if (file.isDirectory() == folders) {
                    entries.add(file);
                    names.add(folders ? file.getName() + "/" : file.getName());
                }
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = entries.get(which);
                        if (chosen.isDirectory()) {
                            chooseFile_or_Dir(chosen);
                        } else {
                            listener.onChosenDir(chosen.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
