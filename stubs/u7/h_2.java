// Stand-in for an Android file-chooser library (its ChooserDialog; the artifact is not served):
// u7.h_2. l = enableMultiple, B = withFilter(dirOnly, allowHidden, extensions...),
// D = withStartFile, C = withResources(title, ok, cancel), A = withChosenListener, i = build,
// x = show. The dialog lists ".." and the folders and matching files of the current folder; a
// folder opens, a file goes to the listener with the current folder (the dialog stays open when
// multiple is on), and the ok button hands the listener the current folder itself.
package u7;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class h_2 {
    private final Context context;
    private boolean multiple, dirOnly, allowHidden;
    private String[] extensions = new String[0];
    private File current;
    private int titleId, okId, cancelId;
    private OnChosenListener listener;
    private AlertDialog dialog;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public h_2(Context context) {
        this.context = context;
    }

    public h_2 l(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public h_2 B(boolean dirOnly, boolean allowHidden, String... extensions) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.extensions = extensions;
        return this;
    }

    public h_2 D(String startFile) {
        current = new File(startFile);
        return this;
    }

    public h_2 C(int titleId, int okId, int cancelId) {
        this.titleId = titleId;
        this.okId = okId;
        this.cancelId = cancelId;
        return this;
    }

    public h_2 A(OnChosenListener listener) {
        this.listener = listener;
        return this;
    }

    public h_2 i() {
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(entries.get(position)));
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(list)
                .setPositiveButton(okId, (d, which) -> listener.onChoosePath(current.getAbsolutePath(), current))
                .setNegativeButton(cancelId, null)
                .create();
        refresh();
        return this;
    }

    public h_2 x() {
        dialog.show();
        return this;
    }

    private void onEntryClicked(File file) {
        if (file.isDirectory()) {
            current = file;
            refresh();
        } else {
            listener.onChoosePath(current.getAbsolutePath(), file);
            if (!multiple) {
                dialog.dismiss();
            }
        }
    }

    private void refresh() {
        entries.clear();
        adapter.clear();
        File parent = current.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if ((allowHidden || !file.isHidden()) && (file.isDirectory() || !dirOnly && matches(file))) {
                    entries.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    private boolean matches(File file) {
        if (extensions.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public interface OnChosenListener {
        void onChoosePath(String dir, File file);
    }
}
