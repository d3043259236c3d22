/*
 * Shows the folders the user has opened as a horizontal row of clickable titles, with a stack of
 * HistoryInfo entries that stays parallel to the row's TextViews. addHistory and addHistoryView
 * push an entry and append its label. A label click pops every later entry and label, then hands
 * the clicked entry to the OnGoEventListener. goBack drops only the last one. Each change is
 * followed by a posted scroll, so the newest label stays in view.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileHistoryView extends LinearLayout {
    /**
     * Per-folder record: where the folder is and how it was viewed (scroll offsets, sort order and
     * type, selection), plus the file list set by the caller.
     */
    public static class HistoryInfo implements Parcelable {
        private String title;
        private String parentPath;
        private String path;
        private String password;
        private int type;
        private int scrollX;
        private int scrollY;
        private int sortOrder;
        private int sortType;
        private boolean selected;
        private List<FileItem> files;

        public HistoryInfo() {

        }
        /**
         * Reads fields in exactly the order writeToParcel writes them; adding or reordering a
         * field means changing both methods together, or values land in the wrong fields. The
         * boolean travels as an int, 1 for true and anything else read as false.
         */
        public HistoryInfo(Parcel in) {
            title = in.readString();
            parentPath = in.readString();
            path = in.readString();
            password = in.readString();
            scrollX = in.readInt();
            scrollY = in.readInt();
            type = in.readInt();
            sortOrder = in.readInt();
            sortType = in.readInt();
            selected = in.readInt() == 1 ? true : false;
        }

        @Override
        public int describeContents() {
            return 10;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(parentPath);
            dest.writeString(path);
            dest.writeString(password);
            dest.writeInt(scrollX);
            dest.writeInt(scrollY);
            dest.writeInt(type);
            dest.writeInt(sortOrder);
            dest.writeInt(sortType);
            dest.writeInt(selected == true ? 1 : 0);
        }

        /**
         * Lets Android rebuild HistoryInfo objects, singly or as arrays, from a Parcel through the
         * constructor above.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public HistoryInfo createFromParcel(Parcel in) {
                return new HistoryInfo(in);
            }

            public HistoryInfo[] newArray(int size) {
                return new HistoryInfo[size];
            }
        };

        public int getScrollX() {
            return scrollX;
        }

        public int getScrollY() {
            return scrollY;
        }

        public boolean isSelected() {
            return selected;
        }

        public List<FileItem> getFiles() {
            return files;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public int getSortType() {
            return sortType;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setScrollX(int scrollX) {
            this.scrollX = scrollX;
        }

        public void setScrollY(int scrollY) {
            this.scrollY = scrollY;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setFiles(List<FileItem> files) {
            this.files = files;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setUnused(boolean unused) {
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setSortType(int sortType) {
            this.sortType = sortType;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }
    }

    /**
     * Entry i always belongs to the i-th child of historyLayout, and that child's tag holds i;
     * every push and pop is paired with an add or remove of the last child to keep this true.
     */
    private Stack<HistoryInfo> historyStack;
    private Handler handler;
    private LinearLayout historyLayout;
    private HorizontalScrollView scrollView;

    private OnGoEventListener onGoEventListener;
    public FileHistoryView(Context context) {
        super(context);
        init();
    }

    public FileHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.file_history_view, this);

        historyStack = new Stack<>();
        // Built on the thread that constructs the view, normally the main thread, so the posted
        // scrolls run there.
        handler = new Handler();

        historyLayout = findViewById(R.id.history_layout);
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Posted rather than run at once, so the scroll happens after layout has measured the label
     * just added or removed. Scrolling to the content width clamps at the right edge and shows the
     * newest label.
     */
    private void scrollToEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(scrollView.getChildAt(0).getWidth(), 0);
            }
        });
    }

    /**
     * Records a newly entered folder. The scroll offsets and type passed in describe the folder
     * being left, so they are stored on the current top entry, not on the new one. Returns the new
     * entry so the caller can fill in the remaining fields.
     */
    public HistoryInfo addHistory(String title, String parentPath, String path, String password, int scrollX, int scrollY, int type) {
        HistoryInfo info = new HistoryInfo();
        info.setTitle(title);
        info.setParentPath(parentPath);
        info.setPath(path);
        info.setPassword(password);

        // Nothing to update when the stack is empty, i.e. for the first folder.
        if(historyStack.size() > 0) {
            historyStack.get(historyStack.size()-1).setScrollX(scrollX);
            historyStack.get(historyStack.size()-1).setScrollY(scrollY);
            historyStack.get(historyStack.size()-1).setType(type);
        }

        TextView textView = new TextView(getContext());
        textView.setText(title);
        // The tag is the index the entry will have once pushed below. Example: with 3 entries, the
        // new label gets tag 3.
        textView.setTag(historyStack.size());
        textView.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
        textView.setTextSize(14);
        textView.setPadding(5, 0, 10, 0);

        historyLayout.addView(textView);

        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a click does nothing, and the history is not truncated
                // either.
                if(onGoEventListener == null)
                    return;

                Integer tag = (Integer)v.getTag();
                HistoryInfo historyInfo = historyStack.get(tag);

                // Keeps the entries up to the clicked one. Example: 5 entries, click tag 1: pops
                // until size is 2, removing the last three labels one at a time.
                while(historyStack.size() > tag + 1) {
                    historyStack.pop();
                    historyLayout.removeViewAt(historyLayout.getChildCount() - 1);
                }

                if(onGoEventListener != null)
                    onGoEventListener.onGo(historyInfo);

                scrollToEnd();
            }
        });

        // Pushed after the label is built so that the tag read above still equals this entry's
        // index.
        historyStack.push(info);

        scrollToEnd();

        return info;
    }

    /**
     * Adds a label and entry for an existing HistoryInfo without touching the previous top's
     * scroll or type. The click handling is the same as in addHistory.
     */
    public void addHistoryView(HistoryInfo historyInfo) {
        TextView textView = new TextView(getContext());
        textView.setText(historyInfo.getTitle());
        textView.setTag(historyStack.size());
        textView.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
        textView.setTextSize(14);
        textView.setPadding(5, 0, 10, 0);

        historyLayout.addView(textView);

        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGoEventListener == null)
                    return;

                Integer tag = (Integer)v.getTag();
                HistoryInfo info = historyStack.get(tag);

                while(historyStack.size() > tag + 1) {
                    historyStack.pop();
                    historyLayout.removeViewAt(historyLayout.getChildCount() - 1);
                }

                if(onGoEventListener != null)
                    onGoEventListener.onGo(info);

                scrollToEnd();
            }
        });

        historyStack.push(historyInfo);

        scrollToEnd();
    }

    public int getCount() {
        return historyStack.size();
    }

    /**
     * Current folder, or null when the history is empty.
     */
    public HistoryInfo getLastHistoryInfo() {
        if(historyStack.size() < 1) {
            return null;
        }
        return historyStack.get(historyStack.size()-1);
    }

    /**
     * Titles from newest to oldest with every '/' removed. Example: titles "/", "/sdcard/",
     * "/Music/" give "Music", "sdcard", "".
     */
    public ArrayList<CharSequence> getReverseFileHistoryList() {
        ArrayList<CharSequence> list = new ArrayList<>();
        for(int i=historyStack.size() - 1; i>=0; i--) {
            String temp = historyStack.get(i).getTitle();
            temp = temp.replace("/", "");
            list.add(temp);
        }

        return list;
    }

    /**
     * True only when there is an entry below the current one to go back to. A single root entry
     * does not count.
     */
    public boolean hasPrevious() {
        return historyStack.size() > 1;
    }

    /**
     * Clears labels and entries together, so the index and tag pairing starts again at 0.
     */
    public void clearHistory() {
        historyLayout.removeAllViews();
        historyStack.clear();
    }

    /**
     * Index 0 is the oldest entry. An out-of-range index throws from Stack.get.
     */
    public HistoryInfo getHistoryInfo(int historyPosition) {
        return historyStack.get(historyPosition);
    }

    /**
     * Removes the last label and entry and returns the new top, or null when 0 or 1 entries
     * remain, so the first entry is never removed here. The posted scroll runs after the removal.
     */
    public HistoryInfo goBack() {

        if(historyStack.size() > 1) {
            historyLayout.removeViewAt(historyLayout.getChildCount() - 1);
            scrollToEnd();
            historyStack.pop();
            return historyStack.get(historyStack.size()-1);
        }

        return null;
    }
    
    public void setOnGoEventListener(OnGoEventListener listener) {
        onGoEventListener = listener;
    }

    /**
     * Notified when a history label is clicked, after the entries above it have been removed.
     */
    public interface OnGoEventListener {
        void onGo(HistoryInfo historyInfo);
    }
}
