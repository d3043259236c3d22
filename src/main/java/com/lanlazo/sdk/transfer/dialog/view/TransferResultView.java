/*
 * Builds the end-of-transfer summary from a finished ClientSession. The factory inflates the
 * result layout, wires the done button, then fills in the transferred size with the file count, a
 * send or receive label, and a result line. Success shows a completion mark. Any other outcome
 * hides the mark, highlights the result text and picks a message by checking a cancel by the other
 * party, then a local cancel, then the error code.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.sdk.transfer.ResourceIds;
import com.lanlazo.sdk.transfer.command.abstraction.ClientSession;
import com.lanlazo.sdk.transfer.util.SizeFormatter;

public class TransferResultView extends LinearLayout {
    public TransferResultView(Context context) {
        super(context);
    }

    public TransferResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static TransferResultView create(LayoutInflater inflater, ClientSession session,
                                            View.OnClickListener onDoneListener) {
        // Returns null without an inflater. The session must be non-null, since its fields are
        // read directly below.
        if(inflater == null) return null;

        TransferResultView view = (TransferResultView)inflater.inflate(ResourceIds.Layout.ts_dialog_result, null);;

        View doneView = view.findViewById(ResourceIds.Id.done);
        doneView.setOnClickListener(onDoneListener);

        TextView fileSizeView = (TextView) view.findViewById(ResourceIds.Id.textFileSize);
        TextView resultView = (TextView) view.findViewById(ResourceIds.Id.textResult);
        TextView stateView = (TextView) view.findViewById(ResourceIds.Id.textState);
        ImageView markView = (ImageView) view.findViewById(ResourceIds.Id.markCompleted);

        // Positional arguments give the formatted size, then the file count, then the localized
        // files word. With 3 files, the text reads as the size followed by "/3" and that word.
        fileSizeView.setText(String.format("%1$s/%2$d %3$s",
                SizeFormatter.format(session.getSize()), session.fileCount,
                view.getContext().getString(ResourceIds.SdkStrings.sdk_files)));
        if(session.direction.isSend()) {
            stateView.setText(ResourceIds.SdkStrings.send);
        } else {
            stateView.setText(ResourceIds.SdkStrings.receive);
        }

        Integer error = null;
        // Only state 257 is treated as success; every other state takes the failure branch.
        if(session.state == 257) {
            markView.setVisibility(View.VISIBLE);
            resultView.setText(ResourceIds.SdkStrings.completed);
        } else {
            // INVISIBLE keeps the mark's space, so the layout keeps the same size on success and
            // failure.
            markView.setVisibility(View.INVISIBLE);
            resultView.setTextColor(ContextCompat.getColor(view.getContext(),
                    ResourceIds.Color.viewHighlight));
            // Order matters here. A cancel by the other party wins over a local cancel, which wins
            // over the error code, so a canceled session never shows a code-based message.
            if(session.isOtherPartyCanceled()) {
                error = ResourceIds.SdkStrings.other_party_canceled;
            } else if(session.canceled) {
                error = ResourceIds.SdkStrings.canceled;
            } else {
                // Codes 532, 524, 533 and 534 map to dedicated messages, and any other code leaves
                // error null.
                switch(session.errorCode) {
                    case 532 :
                        error = ResourceIds.SdkStrings.sdk_message_invalid_key;
                        break;
                    case 524 :
                        error = ResourceIds.SdkStrings.sdk_transfer_error_bypeer;
                        break;
                    case 533 :
                        error = ResourceIds.SdkStrings.sdk_invalid_download_path;
                        break;
                    case 534 :
                        error = ResourceIds.SdkStrings.sdk_storage_full;
                        break;
                }
            }
            // With no mapped message, the raw code is substituted into a generic format resource;
            // for example, code 500 appears as a number inside that text.
            if (error != null) {
                resultView.setText(error.intValue());
            } else {
                resultView.setText(String.format(view.getContext().getString(
                        ResourceIds.SdkStrings.sdk_transfer_error_with_code), session.errorCode));
            }
        }

        return view;
    }
}
