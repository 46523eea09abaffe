package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.archive.ProgressInfo;
import it.medieval.blueftp.R;

public final class DeleteDialog extends BaseDialog {

    // attributi
    private final TextView pathView;
    private final TextView fileView;

    // costruttore
    public DeleteDialog(final Context context, final DialogInterface.OnClickListener listener) {
        super(context, listener);

        // costruisce il layout della finestra
        final View view = inflateView(R.layout.delete_dialog);

        // imposta titolo e icona
        dialogBuilder.setTitle(R.string.worker_delete_status);
        dialogBuilder.setIcon(R.drawable.menu_cancel);

        // trova tutti i componenti interessanti
        pathView = (TextView) view.findViewById(R.id.dialog_delete_id_path);
        fileView = (TextView) view.findViewById(R.id.dialog_delete_id_file);
    }

    // aggiorna i controlli della finestra secondo l'oggetto dato
    @Override
    public final void bind(final ProgressInfo status) {

        // se la finestra è stata chiusa non aggiorna nulla
        if (isDismissed()) {
            return;
        }

        // aggiorna i dati del processo di eliminazione
        pathView.setText(status.dir != null ? status.dir.toString() : "");

        // An empty or missing item shows the startup text in place of a file name.
        if (status.item != null && !status.item.equals("")) {
            fileView.setText(status.item.toString());
        } else {
            fileView.setText(R.string.transfer_init);
        }
    }
}
