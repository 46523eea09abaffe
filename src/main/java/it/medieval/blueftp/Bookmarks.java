/*
 * Keeps an in-memory list of folder paths that mirrors a private SharedPreferences file, where
 * each path is stored under its list index as a string key ("0", "1", ...) next to a "cur_version"
 * integer. init must run first, because it opens the preferences once and loads the list, and add,
 * remove and save all dereference the preferences it sets. show builds a list dialog over a copy
 * of the list through BookmarkAdapter. Picking a row hands its path to the callback, the arrow
 * buttons reorder both the stored list and the displayed copy, and the row's context menu offers
 * removal. Every static method that touches the shared list is synchronized on the class.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.filesystem.FilePath;

import app.support.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bookmarks support.
 * 
 */
public final class Bookmarks {

    /**
     * Order matters: index i here is the key "i" in the preferences, and dialogs show the same
     * order.
     */
    private static final ArrayList<String> bookmarks = new ArrayList<String>();

    private static SharedPreferences prefs = null;
    /**
     * Holds the stored "cur_version", or -1 when the file has none; once it reaches 256, the
     * default paths are no longer seeded.
     */
    private static int version = 0;

    /**
     * Reads keys "0", "1", "2", ... and stops at the first missing key, so stored keys must stay
     * contiguous, which save guarantees. If even key "0" is missing and the file was never stamped
     * with version 256 (for example a fresh install, where version is -1), it seeds the external
     * storage and system directories. add stamps version 256 while seeding, so a list the user
     * later empties is not seeded again.
     */
    private static final synchronized void loadBookmarks() {
        for (int i = 0; true; i++) {
            String key = Integer.toString(i);
            String path = prefs.getString(key, null);
            if (path != null) {
                bookmarks.add(path);
                // Fetch the next one
                continue;
            }
            // No more paths stored
            if ((i == 0) && (version < 256)) {
                // Add the default paths
                FilePath fs = new FilePath(Environment.getExternalStorageDirectory().toString());
                FilePath root = new FilePath(Environment.getRootDirectory().toString());
                add(fs.toString());
                add(root.toString());
            }
            // This return is the only exit from the loop; it is reached on the first index with no
            // stored path.
            return;
        }
    }

    /**
     * Rewrites every entry from index 0 so keys stay contiguous after a removal or a move. clear
     * comes first because a shorter list would otherwise leave its old last key behind, and
     * loadBookmarks would read it back. Example: after removing one of three paths, keys "0" and
     * "1" are rewritten and the stale "2" is dropped.
     */
    private static final synchronized void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putInt("cur_version", 256);
        for (int i = 0; i < bookmarks.size(); i++) {
            editor.putString(Integer.toString(i), bookmarks.get(i));
        }
        editor.commit();
    }

    /**
     * Callers work on this snapshot, so the adapter's own clear/add calls never alter the static
     * list.
     */
    private static final synchronized ArrayList<String> copyBookmarks() {
        return new ArrayList<String>(bookmarks);
    }

    /**
     * Refuses lists of fewer than two entries, moving the first entry up and moving the last entry
     * down. Otherwise it removes the entry and reinserts it one slot away. Example with size 3:
     * pos 1 down removes index 1, leaving 2 entries, then inserts at index 2 (the end); pos 1 up
     * inserts at index 0.
     */
    private static final synchronized boolean moveBookmark(final int pos, final boolean down) {
        final boolean up = !down;
        int size = bookmarks.size();
        if ((size > 1) && ((pos != 0) || (!up)) && ((pos != (size - 1)) || (!down))) {
            String path = bookmarks.remove(pos);
            if (up) {
                bookmarks.add(pos - 1, path);
            }
            if (down) {
                bookmarks.add(pos + 1, path);
            }
            return true;
        }
        return false;
    }

    /**
     * Duplicates are ignored. The new path is written under the key equal to the current size, so
     * only one entry is written instead of the whole list. If the write fails, the exception is
     * swallowed and the path is still kept in memory.
     */
    public static final synchronized void add(String path) {
        if (!bookmarks.contains(path)) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                if (version < 256) {
                    version = 256;
                    editor.putInt("cur_version", 256);
                }
                editor.putString(Integer.toString(bookmarks.size()), path);
                editor.commit();
            } catch (Throwable e) {
            }
            bookmarks.add(path);
        }
    }

    /**
     * Removes only the first equal entry. The whole list is rewritten because every later index
     * shifts down by one.
     */
    public static final synchronized void remove(String path) {
        if (bookmarks.remove(path)) {
            try {
                save();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Read Bookmarks from the SharedPreference file.
     * 
     * @param ctx
     *            Application's context.
     */
    public final static synchronized void init(Context ctx) {
        // One-time init
        if (prefs == null) {
            // Runs only while prefs is null, so later calls, even with another Context, keep the
            // first file and list.
            prefs = ctx.getSharedPreferences("mah_bookmarks", Context.MODE_PRIVATE);
            try {
                // If this read fails, version stays 0, which is below 256, so loadBookmarks still
                // seeds the defaults when nothing is stored.
                version = prefs.getInt("cur_version", -1);
            } catch (Throwable e) {
            }
            try {
                loadBookmarks();
            } catch (Throwable e) {
            }
        }
    }

    public static final synchronized boolean isEmpty() {
        return bookmarks.isEmpty();
    }

    /**
     * Display the Bookmarks' dialog box.
     * 
     * @param ctx
     *            The current Context.
     * @param listener
     *            Receives the chosen Bookmark's path.
     */
    public static final void show(Context ctx, final InputBoxHelper.InputCallback listener) {
        // The builder is created even for the empty case, because its resolved context is what the
        // message box uses.
        ThemedDialogBuilder dialog = new ThemedDialogBuilder(ctx, true);
        if (isEmpty()) {
            // No Bookmarks, display a MessageBox
            MessageBox.showDialog(dialog.resolveContext(), R.string.dialog_book_title,
                    R.string.dialog_book_empty, R.drawable.mbox_info);
        } else {
            // Display the Bookmark list
            final boolean tiny = Settings2.useCompactContextMenus();
            // The adapter gets its own copy, so the list it shows can be rebuilt from the static
            // list after a move.
            final BookmarkAdapter adapter = new BookmarkAdapter(dialog.getContext(), tiny,
                    copyBookmarks());
            try {
                // Compact mode uses an inflated icon-and-title header and no button; errors while
                // building either title are swallowed and the dialog is still shown.
                if (tiny) {
                    // Create a ListView-friendly custom title
                    LayoutInflater inflater = (LayoutInflater) dialog.resolveContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.tiny_menu_header, null);
                    ImageView icon = (ImageView) view.findViewById(R.id.tiny_menu_header_id_icon);
                    if (icon != null) {
                        icon.setImageResource(R.drawable.icon_book);
                    }
                    TextView title = (TextView) view.findViewById(R.id.tiny_menu_header_id_title);
                    if (title != null) {
                        title.setText(R.string.dialog_book_title);
                    }
                    dialog.setCustomTitle(view);
                } else {
                    // Standard AlertDialog
                    dialog.setPositiveButton(R.string.common_cancel, null);
                    dialog.setTitle(R.string.dialog_book_title);
                    dialog.setIcon(R.drawable.icon_book);
                }
            } catch (Throwable e) {
            }
            dialog.setCancelable(true);
            dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // which indexes the adapter's displayed copy, which matches the static
                        // list after any reorder because onClick rebuilds it.
                        String path = adapter.getItem(which);
                        if (path != null) {
                            listener.onInput(path);
                        }
                    }
                    try {
                        // Dismissed explicitly after the callback; a failure here is ignored.
                        dialog.dismiss(); // Force
                    } catch (Throwable t) {
                    }
                }
            });
            AlertDialog alert = dialog.show();
            // The ListView exists only once the dialog is shown, so the context-menu listener is
            // attached after show.
            ListView listView = alert.getListView();
            if (listView != null) {
                // OnCreateContextMenuListener (ListView.setOnCreateContextMenuListener()).
                listView.setOnCreateContextMenuListener(adapter);
            }
        }
    }

    /**
     * Feeds the bookmark dialog. Each row shows a path split into its last name and its parent,
     * plus up/down buttons whose clicks this adapter handles. Opening a row's context menu asks
     * whether to remove that entry.
     */
    private static final class BookmarkAdapter extends ArrayAdapter<String> implements
            View.OnClickListener, View.OnCreateContextMenuListener {

        private final int layoutId;
        private final LayoutInflater inflater;

        public BookmarkAdapter(final Context ctx, final boolean tiny, final ArrayList<String> list) {
            // Resource 0 is passed because getView inflates layoutId itself.
            super(ctx, 0, R.id.bookmark_title_id_name, list);
            layoutId = layoutFor(ctx, tiny);
            inflater = LayoutInflater.from(ctx);
        }

        private final static int layoutFor(final Context ctx, final boolean tiny) {
            return (tiny) ? (R.layout.bookmark_item_small) : (R.layout.bookmark_item);
        }

        /**
         * Returns {name, parent}, or null for null or one-character paths other than "/". The last
         * character is treated as a trailing separator. Example: "/sdcard/music/" gives
         * lastIndexOf('/', 12) = 7, so the name is "music" and the parent is "/sdcard/".
         */
        private final static String[] splitPath(String path) {
            if (path != null) {
                if (path.equals("/")) {
                    // Special case
                    return new String[] { "<root>", "/" };
                }
                if (path.length() < 2) {
                    // This path is invalid
                    return null;
                }
                int idx = path.lastIndexOf('/', path.length() - 2);
                String name = path.substring(idx + 1, path.length() - 1);
                return new String[] { name, path.substring(0, idx + 1) };
            }
            // This path is invalid
            return null;
        }

        @Override
        public final View getView(final int pos, View view, ViewGroup parent) {
            if (view == null) {
                // Recycled row views are reused as they are; only their text, tags and buttons are
                // refreshed below.
                view = inflater.inflate(layoutId, null);
            }
            ImageButton btnUp = (ImageButton) view.findViewById(R.id.bookmark_title_id_btn_up);
            ImageButton btnDown = (ImageButton) view.findViewById(R.id.bookmark_title_id_btn_down);
            TextView name = (TextView) view.findViewById(R.id.bookmark_title_id_name);
            TextView path = (TextView) view.findViewById(R.id.bookmark_title_id_path);
            String[] title = splitPath(getItem(pos));
            // When the path cannot be split, the row's text views keep whatever they already held.
            if (title != null) {
                // Set the Bookmark path
                name.setText(title[0]);
                path.setText(title[1]);
            }
            // Show the right buttons
            int size = getCount();
            if (btnUp != null) {
                // The buttons are made non-focusable so the row itself still receives the list's
                // item clicks.
                btnUp.setFocusable(false);
                btnUp.setFocusableInTouchMode(false);
                // Tags are position+1 so that row 0 still gets a nonzero tag; down buttons use the
                // negative, for example -1 for row 0.
                btnUp.setTag(new Integer(pos + 1));
                // INVISIBLE rather than GONE keeps the row layout aligned when the first row has
                // no up arrow.
                btnUp.setVisibility((size > 1) && (pos != 0) ? (View.VISIBLE) : (View.INVISIBLE));
                btnUp.setOnClickListener(this);
            }
            if (btnDown != null) {
                btnDown.setFocusable(false);
                btnDown.setFocusableInTouchMode(false);
                btnDown.setTag(new Integer(-(pos + 1)));
                btnDown.setVisibility((size > 1) && (pos != (size - 1)) ? (View.VISIBLE)
                        : (View.INVISIBLE));
                btnDown.setOnClickListener(this);
            }
            return view;
        }

        @Override
        public final void onClick(View view) {
            if (!(view instanceof ImageButton)) {
                // Impossible
                return;
            }
            // Up/Down button has been pressed
            ImageButton btnUp = (ImageButton) view;
            if (!(btnUp.getTag() instanceof Integer)) {
                // Also, impossible
                return;
            }
            // Read the Bookmark's position and direction
            int pos = (Integer) btnUp.getTag();
            // Decodes the tag set in getView. Example: tag 3 means move row 2 up; tag -1 means
            // move row 0 down.
            final boolean down = (pos < 0);
            // Bookmark positions are kept internally starting from 0 (zero), but they are tagged
            // starting from 1 (one); negative tags belong to the "down" buttons.
            if (pos < 0) {
                pos = -pos - 1;
            } else {
                pos--;
            }
            // Alter the list accordingly
            if (moveBookmark(pos, down)) {
                // This is an update
                clear();
                // Inside this inner class, clear and add resolve to ArrayAdapter's own methods, so
                // only the displayed copy is rebuilt here, from a fresh snapshot of the reordered
                // static list.
                Iterator<String> it = copyBookmarks().iterator();
                while (it.hasNext()) {
                    add(it.next());
                }
                notifyDataSetChanged();
                // Save!
                try {
                    // The static list was already reordered by moveBookmark; only the write is
                    // attempted here, and its failure is ignored.
                    save();
                } catch (Throwable e) {
                }
            }
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo info) {
            // The menu is left empty; instead a confirmation dialog is opened for the row given by
            // the AdapterContextMenuInfo position.
            final String path = getItem(((AdapterView.AdapterContextMenuInfo) info).position);
            final String[] name = splitPath(path);
            if (name == null) {
                // Impossible
                return;
            }
            // Ask for confirmation before removing the Bookmark
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setCancelable(true);
            dialog.setIcon(R.drawable.mbox_warn);
            dialog.setTitle(R.string.dialog_confirm_title);
            dialog.setNegativeButton(R.string.common_cancel, null);
            // The formatted message uses only the last path name, not the full path.
            dialog.setMessage(String.format(ResourceUtils.getString2(R.string.dialog_book_remove),
                    name[0]));
            // Confirming removes the path from both the displayed copy and the persisted list, so
            // the dialog and the stored list stay in step.
            dialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Remove the Bookmark from the displayed list...
                    BookmarkAdapter.this.remove(path);
                    // ...and from the stored Bookmarks
                    Bookmarks.remove(path);
                }
            });
            dialog.show();
        }
    }
}
