package app.support;

import android.content.Context;
import android.content.DialogInterface;

import app.archive.ProgressInfo;
import it.medieval.blueftp.R;

/**
 * Shows only a title and icon; bind leaves it unchanged since there is no progress to display.
 */
public final class StreamingDialog extends BaseDialog {

    // costruttore
    public StreamingDialog(final Context context, final DialogInterface.OnClickListener listener) {
        super(context, listener);

        // costruisce il layout della finestra
        inflateView(R.layout.streaming_dialog);

        // imposta titolo e icona
        dialogBuilder.setTitle(R.string.worker_streaming_status);
        dialogBuilder.setIcon(R.drawable.icon_streaming);
    }

    // non aggiorna alcun controllo
    @Override
    public final void bind(final ProgressInfo status) {
    }
}
