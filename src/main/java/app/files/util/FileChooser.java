/*
 * Browses folders in a dialog and hands one chosen file to a listener. The setters only store
 * values, but with() must come before build(). build() creates the ListView, its click handler and
 * the dialog, then opens the external storage root. show() only displays the dialog. Each open()
 * refills the shared entries list and gives the ListView a new adapter over it, so a row's
 * position is also its index in entries, which the click handler reads. A folder reopens in the
 * same dialog, and a file dismisses the dialog before the listener runs.
 */
package app.files.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog that browses external storage. It lists ".." and then the folders and files that its
 * ExtensionFilter accepts, folders first. A folder opens, and a file goes to the FileListener and
 * closes the dialog. Rows are the given layout, with the name and the file's viewer icon in its
 * android.R.id.text1.
 */
public class FileChooser {
    public interface FileListener {
        void fileSelected(String path, File file);
    }

    private Context context;
    private ExtensionFilter filter;
    private int rowLayout = android.R.layout.simple_list_item_1;
    private FileListener listener;
    private AlertDialog dialog;
    private ListView listView;
    private File folder;
    private final List<File> entries = new ArrayList<>();

    public void with(Context context) {
        this.context = context;
    }

    public void setFilter(boolean directoriesOnly, boolean showHidden, String... extensions) {
        filter = new ExtensionFilter(directoriesOnly, showHidden, extensions);
    }

    public void setRowLayout(int rowLayout) {
        this.rowLayout = rowLayout;
    }

    public void setFileListener(FileListener listener) {
        this.listener = listener;
    }

    public void build() {
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions come from the adapter built over this same list, so they index it
                // directly; the parent row at position 0 is a directory and simply opens.
                File file = entries.get(position);
                if (file.isDirectory()) {
                    open(file);
                } else {
                    dialog.dismiss();
                    listener.fileSelected(file.getPath(), file);
                }
            }
        });
        dialog = new AlertDialog.Builder(context).setView(listView).create();
        open(Environment.getExternalStorageDirectory());
    }

    public void show() {
        dialog.show();
    }

    private void open(File folder) {
        this.folder = folder;
        entries.clear();
        // A filesystem root has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
        }
        // listFiles returns null when the folder can't be read or isn't a directory; then only the
        // parent row is listed.
        File[] files = folder.listFiles(filter);
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and within each group names compare without case:
                    // "b.txt", "Music" and "A.txt" come out as Music, A.txt, b.txt.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entries.addAll(Arrays.asList(files));
        }
        dialog.setTitle(folder.getPath());
        listView.setAdapter(new ArrayAdapter<File>(context, rowLayout, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView text = (TextView) row.findViewById(android.R.id.text1);
                File file = getItem(position);
                // super.getView fills text1 with the File's toString, its full path; this replaces
                // it with ".." for the open folder's parent and with the bare name for every other
                // row.
                text.setText(file.equals(FileChooser.this.folder.getParentFile()) ? ".." : file.getName());
                // setCompoundDrawables draws each drawable at its own bounds rather than its
                // intrinsic size; the icon goes left of the name.
                text.setCompoundDrawables(new SizedDrawable(
                        ViewUtils.getViewerIcon(context, Uri.fromFile(file)), 32, 32), null, null, null);
                return row;
            }
        });
    }
}
