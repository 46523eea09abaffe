package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.archive.ConflictState;
import app.filesystem.FileItem;
import app.filesystem.FileSource;
import app.virtualfs.VirtualFileSystem;
import archive.io.ArchiveFile;
import bluetooth.obex.FolderListingFileSystem;
import bluetooth.obex.ObexOutboundFileSystem;
import bluetooth.obex.PhonebookFileSystem;
import it.medieval.blueftp.R;
import it.medieval.blueftp.ThemedDialogBuilder;
import it.medieval.blueftp.utily.Utily;

import java.text.DateFormat;
import java.util.Date;

public final class CollisionDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    // attributi
    private final View contentView;
    private final CheckBox rememberBox;
    private final ConflictState resolution;

    // costruttore
    private CollisionDialog(final Context context, final ConflictState collision) {

        // istanzia il layout principale della finestra di dialogo
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.collision_dialog, null);

        // imposta il gestore di risoluzione
        resolution = collision;

        // trova i file di sorgente e destinazione
        final FileItem ptrSrc = collision.source, ptrDst = collision.target;

        // reperisce tutti i widget necessari
        rememberBox = (CheckBox) contentView.findViewById(R.id.dialog_collision_id_remember);

        final TextView srchead = (TextView) contentView.findViewById(R.id.dialog_collision_id_src_head);
        final TextView srcname = (TextView) contentView.findViewById(R.id.dialog_collision_id_src_name);
        final TextView srcpath = (TextView) contentView.findViewById(R.id.dialog_collision_id_src_path);
        final TextView srcdate = (TextView) contentView.findViewById(R.id.dialog_collision_id_src_date);
        final TextView srcsize = (TextView) contentView.findViewById(R.id.dialog_collision_id_src_size);

        final TextView dsthead = (TextView) contentView.findViewById(R.id.dialog_collision_id_dst_head);
        final TextView dstname = (TextView) contentView.findViewById(R.id.dialog_collision_id_dst_name);
        final TextView dstpath = (TextView) contentView.findViewById(R.id.dialog_collision_id_dst_path);
        final TextView dstdate = (TextView) contentView.findViewById(R.id.dialog_collision_id_dst_date);
        final TextView dstsize = (TextView) contentView.findViewById(R.id.dialog_collision_id_dst_size);

        // associa l'ascoltatore di click ai widget di testo (le intestazioni non seguono questa regola)
        srcname.setOnClickListener(this);
        srcpath.setOnClickListener(this);
        srcdate.setOnClickListener(this);
        srcsize.setOnClickListener(this);

        dstname.setOnClickListener(this);
        dstpath.setOnClickListener(this);
        dstdate.setOnClickListener(this);
        dstsize.setOnClickListener(this);

        // imposta tutti i dati disponibili
        if (ptrSrc != null) {
            // isFile picks the file label and otherwise the folder label for the header text.
            final String type = ResourceUtils.getString2(ptrSrc.isFile() ? R.string.file_info_type_file : R.string.file_info_type_path);
            srchead.setText(String.format(ResourceUtils.getString2(R.string.dialog_coll_srchead), type));
            srcname.setText(ptrSrc.getName());
            srcpath.setText(describeLocation(ptrSrc));
            srcdate.setText(formatDate(ptrSrc));
            srcsize.setText(formatSize(ptrSrc));
        }

        if (ptrDst != null) {
            final String type = ResourceUtils.getString2(ptrDst.isFile() ? R.string.file_info_type_file : R.string.file_info_type_path);
            dsthead.setText(String.format(ResourceUtils.getString2(R.string.dialog_coll_dsthead), type));
            dstname.setText(ptrDst.getName());
            dstpath.setText(describeLocation(ptrDst));
            dstdate.setText(formatDate(ptrDst));
            dstsize.setText(formatSize(ptrDst));
        }
    }

    // restituisce l'ultima parte del percorso dato
    private static final String baseName(final String path) {
        if (path == null) {
            return "";
        }
        final int sep = path.lastIndexOf('/');
        if (sep != -1) {
            return path.substring(sep + 1);
        }
        return path;
    }

    // restituisce la descrizione del percorso preceduta dal tipo di sorgente
    private static final String describeLocation(final FileItem file) {

        final FileSource source = file.getSource();
        final String path = file.copyPath().toString();

        if (source instanceof VirtualFileSystem) {
            // Search results carry a prefix from the search path string formatted with 1 before
            // the path.
            return String.format(ResourceUtils.getString2(R.string.path_search), 1) + path;
        }

        if (source instanceof ArchiveFile) {
            // Archive entries show the archive base name in angle brackets, e.g. "<a.zip>/dir/x".
            return "<" + baseName(((ArchiveFile) source).getArchiveName()) + ">" + path;
        }

        if (source instanceof FolderListingFileSystem || source instanceof ObexOutboundFileSystem || source instanceof PhonebookFileSystem) {
            return "<bluetooth>" + path;
        }

        return path;
    }

    // restituisce una stringa di descrizione per i tempi di modifica
    private static final String formatDate(final FileItem file) {
        // This date is read from getLastModified; a zero, negative or failed read shows as unknown.
        long time = 0L;
        try {
            time = file.getLastModified();
        } catch (Throwable ex) {
        }
        if (time > 0L) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time));
        }
        return ResourceUtils.getString2(R.string.common_unknown);
    }

    // restituisce una stringa di descrizione per la dimensione del file
    private static final String formatSize(final FileItem file) {
        // The size is read from getSize; -1 is kept when that read throws.
        long size = -1L;
        try {
            size = file.getSize();
        } catch (Throwable ex) {
        }
        // Only a folder reporting zero is treated as unknown; a zero-size file still shows 0
        // bytes.
        if (size != 0L || !file.isDirectory()) {
        } else {
            size = -1L;  // una cartella di dimensione zero risulta sconosciuta
        }
        if (size >= 0L) {
            return formatSizeText(size);
        }
        return ResourceUtils.getString2(R.string.common_unknown);
    }

    // restituisce la descrizione della dimensione data
    private static final String formatSizeText(final long size) {
        // Sizes from 1024 bytes up get a short form plus the exact byte count in brackets.
        if (size >= 1024L) {
            return Utily.sizeString(size) + " (" + Utily.byteString(size) + ")";
        }
        return Utily.byteString(size);
    }

    // abilita il pulsante di sovrascrittura solo se l'operazione è ammissibile
    private final synchronized void updateOverwriteButton(final Dialog window) {
        if (window != null) {
            try {
                // button2 is the negative button, which holds overwrite or merge in this dialog.
                final Button overwriteButton = (Button) window.findViewById(android.R.id.button2);
                if (overwriteButton == null) {
                    return;
                } else {
                    final FileItem src = resolution.source, dst = resolution.target;
                    // Overwrite is allowed only when both items exist and match in isFile and
                    // isDirectory.
                    overwriteButton.setEnabled(src != null && dst != null && src.isFile() == dst.isFile() && src.isDirectory() == dst.isDirectory());
                }
            } catch (Throwable ex) {
            }
        }
    }

    // mostra la finestra di dialogo di collisione
    public static final void show(final Context context, final ConflictState collision) {

        // costruisce la finestra di dialogo
        final ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
        final CollisionDialog controller = new CollisionDialog(builder.getContext(), collision);
        final FileItem target = collision.target;

        // A directory target makes the negative button read merge instead of overwrite.
        builder.setNegativeButton(target != null && target.isDirectory() ? R.string.dialog_coll_btn_merge : R.string.dialog_coll_btn_overwrite, controller);
        builder.setPositiveButton(R.string.dialog_coll_btn_rename, controller);
        builder.setNeutralButton(R.string.dialog_coll_btn_skip, controller);
        builder.setTitle(R.string.dialog_coll_title);
        builder.setIcon(R.drawable.mbox_warn);
        // Not cancelable, so the user has to choose one of the three actions.
        builder.setCancelable(false);
        builder.setView(controller.contentView);

        final Dialog window = builder.create();

        window.show();

        // Must run after show, since the buttons do not exist until the dialog is displayed.
        controller.updateOverwriteButton(window);

        // acquisisce il wake lock
        WakeLockManager.initialize(context);
        WakeLockManager.acquireWakeUp();
    }

    // chiamato quando una delle azioni viene selezionata
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // identifica l'azione da eseguire
        final ConflictState.ConflictAction action;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                action = ConflictState.ConflictAction.RENAME;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                action = ConflictState.ConflictAction.SKIP;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                action = ConflictState.ConflictAction.OVERWRITE;
                break;
            default:
                // Any other button code is ignored and the conflict state is not touched.
                return;
        }

        // aggiorna il gestore di stato di conflitto
        resolution.setAction(action, rememberBox.isChecked());
    }

    // chiamato quando uno dei campi viene premuto
    @Override
    public final void onClick(final View view) {

        // visualizza la finestra con il contenuto del campo
        if (view instanceof TextView) {

            final TextView text = (TextView) view;

            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(text.getContext());
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.setPositiveButton(R.string.common_clipboard, new DialogInterface.OnClickListener() {

                    // copia il testo del campo negli appunti
                    @Override
                    public final void onClick(final DialogInterface di, final int which) {
                        ((ClipboardManager) text.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text.getText());
                    }
                });

                // The title comes from the view tag, which is expected to be a String or null.
                builder.setTitle((String) view.getTag());
                builder.setMessage(text.getText());
                builder.setIcon(R.drawable.mbox_info);

                builder.show();
            } catch (Throwable ex) {
            }
        }
    }
}
