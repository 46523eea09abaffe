/*
 * Shows the progress of a test run in a dialog built by BaseDialog. bind decodes the two packed
 * counters of a ProgressInfo into two progress bars and their labels, and does nothing once the
 * dialog is dismissed.
 */
package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.ProgressInfo;
import it.medieval.blueftp.R;
import it.medieval.blueftp.utily.Utily;

public final class TestDialog extends BaseDialog {

    // attributi
    private final TextView fileView;
    private final TextView totalLabelView;
    private final ProgressBar totalBar;
    private final TextView dataLabelView;
    private final ProgressBar dataBar;
    private final TextView errorView;

    // costruttore
    public TestDialog(final Context context, final DialogInterface.OnClickListener listener) {
        super(context, listener);

        // costruisce il layout della finestra
        final View view = inflateView(R.layout.test_dialog);

        // imposta titolo e icona
        dialogBuilder.setTitle(R.string.worker_test_status);
        dialogBuilder.setIcon(R.drawable.icon_test);

        // trova tutti i componenti interessanti
        errorView = (TextView) view.findViewById(R.id.dialog_test_id_lbl_error);

        fileView = (TextView) view.findViewById(R.id.dialog_test_id_lbl_file);

        dataLabelView = (TextView) view.findViewById(R.id.dialog_test_id_lbl_data);
        dataBar = (ProgressBar) view.findViewById(R.id.dialog_test_id_bar_data);

        totalLabelView = (TextView) view.findViewById(R.id.dialog_test_id_lbl_total);
        totalBar = (ProgressBar) view.findViewById(R.id.dialog_test_id_bar_total);
    }

    // aggiorna i controlli della finestra secondo l'oggetto dato
    @Override
    public final void bind(final ProgressInfo status) {

        // se la finestra è stata chiusa non aggiorna nulla
        if (isDismissed()) {
            return;
        }

        // separa i bit alti (dati) dai 20 bit bassi (contatore) dei valori dati
        final long total = status.bytesTotal, totalMB = total >>> 20, currMB = status.bytesDone >>> 20;
        {
            // For example, bytesTotal = 5·2^20 + 12 and bytesDone = 2·2^20 + 7 give totalMB 5, all
            // 12, currMB 2 and amount 7, so dataBar shows 2 of 5.
            final long amount = status.bytesDone & 0xFFFFFL, all = total & 0xFFFFFL;
            dataBar.setMax((int) totalMB);
            // Clamped to the maximum, so currMB 7 against totalMB 5 shows 5.
            dataBar.setProgress((int) (currMB <= totalMB ? currMB : totalMB));

            // The low-bit bar and the error, file and counter labels change only while the high
            // part of bytesDone is zero; after that they keep their last values.
            if (currMB == 0L) {
                totalBar.setMax((int) all);
                totalBar.setProgress((int) (amount <= all ? amount : all));
            }

            if (currMB == 0L) {
                errorView.setText(status.name);
                fileView.setText(status.item.toString());
                totalLabelView.setText(Long.toString(amount) + " / " + Long.toString(all));
            }
        }

        // The high parts are passed to Utily.sizeString as they are, and this label is refreshed
        // on every bind.
        dataLabelView.setText(Utily.sizeString(currMB) + " / " + Utily.sizeString(totalMB));
    }
}
