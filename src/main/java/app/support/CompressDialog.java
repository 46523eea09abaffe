/*
 * Shows the progress of a compress operation in a dialog built on BaseDialog. The constructor
 * inflates the layout and keeps its three text views and the progress bar, and bind copies one
 * ProgressInfo snapshot into them. A null data.name means compression is still running, so the
 * current folder and item are shown; a non-null name switches to the end message. A positive
 * bytesTotal drives a determinate bar with a done/total label; otherwise the bar is indeterminate.
 */
package app.support;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.ProgressInfo;
import app.filesystem.DottedName;
import app.filesystem.FilePath;
import it.medieval.blueftp.utily.Utily;
import it.medieval.blueftp.R;

/**
 * Dialog showing the progress of a compress operation.
 */
public class CompressDialog extends BaseDialog {
    private final TextView pathView;
    private final TextView fileView;
    private final TextView dataView;
    private final ProgressBar progressBar;


    /**
     * The views are found once here and kept in final fields, which every later bind call writes
     * into.
     */
    public CompressDialog(final Context ctx, final DialogInterface.OnClickListener ok) {
        super(ctx, ok);
        final View view = inflateView(R.layout.compress_dialog);
        dialogBuilder.setTitle(R.string.worker_compress_status);
        dialogBuilder.setIcon(R.drawable.icon_compress);
        pathView = (TextView) view.findViewById(R.id.dialog_compress_id_path);
        fileView = (TextView) view.findViewById(R.id.dialog_compress_id_file);
        dataView = (TextView) view.findViewById(R.id.dialog_compress_id_data);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_compress_id_pro);
    }

    /**
     * Returns at once after dismissal, so a progress update that arrives late never touches the
     * views of a closed dialog.
     */
    @Override
    public final void bind(final ProgressInfo data) {
        /** bind data **/
        if (isDismissed()) return;

        /** bind file and path views **/
        if (data.name == null) {
            /** buffer main data **/
            final FilePath __path = data.dir;
            final DottedName __item = data.item;

            // A null dir or item shows an empty string instead of leaving the previous item's
            // text.
            pathView.setText((__path != null) ? __path.toString() : "");
            fileView.setText((__item != null) ? __item.toString() : "");
        } else {

            /** compress is at the end **/
            pathView.setText(R.string.compress_end);
            fileView.setText("");
        }

        /** bind progress data **/
        if (data.bytesTotal > 0) {
            /** value is set **/
            progressBar.setIndeterminate(false);
            // Max and progress are in the same byte units, so 512 bytes done of 2048 total fills a
            // quarter of the bar.
            progressBar.setMax((int) data.bytesTotal);
            progressBar.setProgress((int) data.bytesDone);
            /** compute bytes done **/
            if ((data.bytesDone == 0) && (data.bytesTotal == 1)) {
                /** starting copying data **/
                dataView.setText("");
            } else {
                /** copying data **/
                dataView.setText(Utily.sizeString(data.bytesDone) + " / " + Utily.sizeString(data.bytesTotal));
            }
        } else {
            /** total unknown: indeterminate progress **/
            progressBar.setMax(0);
            // With no known total, the bar is reset to zero and made indeterminate. The label
            // shows only bytesDone while name is null and is cleared once the end is reached.
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            /** display only data transmitted byte **/
            dataView.setText((data.name == null) ? Utily.sizeString(data.bytesDone) : "");
        }
    }
}
