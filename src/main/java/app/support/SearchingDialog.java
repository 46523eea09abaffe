package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.archive.ProgressInfo;
import it.medieval.blueftp.R;

public final class SearchingDialog extends BaseDialog {

    // attributi
    private final TextView foundView;
    private final TextView processedView;
    private final TextView archiveView;
    private final TextView currentView;

    // costruttore
    public SearchingDialog(final Context context, final DialogInterface.OnClickListener listener) {
        super(context, listener);

        // costruisce il layout della finestra
        final View view = inflateView(R.layout.searching_dialog);

        // imposta titolo e icona
        dialogBuilder.setTitle(R.string.worker_search_status);
        dialogBuilder.setIcon(R.drawable.menu_find);

        // trova tutti i componenti interessanti
        foundView = (TextView) view.findViewById(R.id.dialog_searching_id_found);
        processedView = (TextView) view.findViewById(R.id.dialog_searching_id_processed);
        archiveView = (TextView) view.findViewById(R.id.dialog_searching_id_archive);
        currentView = (TextView) view.findViewById(R.id.dialog_searching_id_current);
    }

    // aggiorna i controlli della finestra secondo l'oggetto dato
    @Override
    public final void bind(final ProgressInfo status) {

        // se la finestra è stata chiusa non aggiorna nulla
        if (isDismissed()) {
            return;
        }

        // aggiorna i dati del processo di ricerca
        final long found = status.bytesDone;
        final long total = status.bytesTotal;

        // Zero or negative counts both show as "0".
        foundView.setText(found > 0L ? Long.toString(found) : "0");
        processedView.setText(total > 0L ? Long.toString(total) : "0");
        archiveView.setText(status.item.toString());

        // A null name means a directory is being scanned, so its path is shown; otherwise the
        // archive status text is shown.
        if (status.name == null) {
            currentView.setText(status.dir.toString());
        } else {
            currentView.setText(R.string.worker_archive_status);
        }
    }
}
