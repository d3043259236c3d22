/*
 * Callers create the fragment, add items and set a listener. onCreateDialog turns the labels and
 * tags into rows only when the dialog is built, so items added after that don't appear until it is
 * built again. The two lists live only in this instance's fields and are not written to the saved
 * state. onStart then pins the window to the bottom edge at full width.
 */
package com.peldavo.nplayer.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;

/**
 * A menu that rises from the bottom of the screen: one row per added item, in order. Each row view
 * carries its item's tag, and a tap on it goes to the listener with the row's position.
 */
public class BottomSheetMenuFragment extends DialogFragment {
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * Parallel to tags: index i holds row i's text and tags index i its tag.
     */
    private final ArrayList<String> labels = new ArrayList<String>();
    private final ArrayList<Integer> tags = new ArrayList<Integer>();
    private OnItemClickListener listener;

    public static BottomSheetMenuFragment create() {
        return new BottomSheetMenuFragment();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(String label, int tag) {
        labels.add(label);
        tags.add(tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < labels.size(); i++) {
            // A final copy of i, so each row's listener reports its own position.
            final int position = i;
            // The parent is passed for layout params, but the row is attached by addView below,
            // not by inflate.
            TextView row = (TextView) inflater.inflate(R.layout.alert_text_view, list, false);
            row.setText(labels.get(i));
            row.setTag(tags.get(i));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at tap time, so one set after the dialog is shown still
                    // receives the taps.
                    if (listener != null)
                        listener.onItemClick(view, position);
                }
            });
            list.addView(row);
        }
        dialog.setContentView(list);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog's window exists by then; bottom gravity with full
        // width gives the sheet its place at the screen's lower edge.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
