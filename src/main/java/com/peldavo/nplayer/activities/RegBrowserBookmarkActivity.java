/*
 * Lists the browser bookmarks stored through DatabaseController and returns the tapped one to the
 * caller as "url" and "title" extras with RESULT_OK. An edit mode lets the user reorder rows by
 * dragging a handle, delete them with a button or a swipe, and add new ones through
 * AddFavoriteDialog. The editMode flag is shared state: the adapter reads it when binding rows,
 * the menu reads it when built, and back handling reads it. setEditMode swaps the drag helper and
 * the item click listener, rebinds every row and rebuilds the menu. On TV devices neither is
 * attached, rows get their own click listeners, and no menu items are inflated.
 */
package com.peldavo.nplayer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.swipe.ItemActionListener;
import com.peldavo.common.widget.swipe.OnStartDragListener;
import com.peldavo.common.widget.swipe.SwipeDeleteCallback;
import com.peldavo.common.widget.swipe.TouchStateHolder;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.ServerEntry;
import com.peldavo.nplayer.dialogs.AddFavoriteDialog;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.RecyclerItemClickListener;

import java.util.ArrayList;

public class RegBrowserBookmarkActivity extends AppCompatActivity implements OnStartDragListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Loaded from the database in setupViews and reloaded after the add dialog closes; the adapter
     * reads this field on every call, so reassigning it is enough once the adapter is notified.
     */
    private ArrayList<ServerEntry> bookmarks;
    private BookmarkAdapter adapter;
    /**
     * Taken from the launching intent and handed to AddFavoriteDialog when a bookmark is added.
     */
    private String title;
    private String url;
    /**
     * Restored from the "isEditMode" key in onCreate, so edit mode survives recreation.
     */
    private boolean editMode = false;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerItemClickListener itemClickListener;
    /**
     * Shared by the RecyclerItemClickListener and the TV row click listeners, so both paths return
     * the same result.
     */
    private RecyclerItemClickListener.ItemClickListener pickListener;

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Called from a row's handle touch listener through the OnStartDragListener the adapter
        // was given.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Sets the row background to the main background color while it is selected and back to
     * transparent once it is cleared.
     */
    private class BookmarkViewHolder extends RecyclerView.ViewHolder implements TouchStateHolder {
        public final View rowView;
        public final TextView titleText;
        public final ImageButton deleteButton;
        public final ImageView handleView;

        public BookmarkViewHolder(View view) {
            super(view);
            rowView = view;
            titleText = view.findViewById(R.id.text_title);
            deleteButton = view.findViewById(R.id.btn_delete);
            handleView = view.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(getResources().getColor(R.color.main_background_color));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reads and changes the activity's bookmarks list directly; each removal or move is written to
     * the database as it happens.
     */
    public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkViewHolder> implements ItemActionListener {
        private final OnStartDragListener dragStartListener;

        public BookmarkAdapter(OnStartDragListener dragListener) {
            dragStartListener = dragListener;
        }

        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_bookmark_item, parent, false);
            return new BookmarkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
            ServerEntry item = bookmarks.get(position);
            holder.titleText.setText(item.getHost());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Use the current position; the bound one goes stale once items are removed
                    int currentPosition = holder.getAdapterPosition();
                    // NO_POSITION means the holder no longer maps to an adapter item, so there is
                    // nothing to delete.
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        onItemDismiss(currentPosition);
                    }
                }
            });

            // On TV the RecyclerItemClickListener is never attached, so each row calls
            // pickListener itself; this path is not blocked in edit mode.
            if(Util.is_gtv_device_type_tv(RegBrowserBookmarkActivity.this)) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                            pickListener.onItemClick(v, holder.getAdapterPosition());
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves long presses unconsumed.
                        return false;
                    }
                });
            }

            // In edit mode, ACTION_DOWN on the handle starts a drag at once, with no long press,
            // and false lets the event keep going. Outside edit mode the touch is consumed; the
            // handle is hidden then anyway.
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (editMode) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            dragStartListener.startDrag(holder);
                        }
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            // Views are recycled, so both controls are first made visible and only then hidden
            // when not editing; otherwise a row last bound in the other mode would keep the wrong
            // state.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.handleView.setVisibility(View.VISIBLE);

            if(!editMode) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.handleView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public void onItemDismiss(int position) {
            // The list and the adapter are updated before the database delete, keeping positions
            // in step for the remove animation.
            ServerEntry item = bookmarks.remove(position);
            notifyItemRemoved(position);
            DatabaseController.getInstance(RegBrowserBookmarkActivity.this).deleteBrowserBookmark(item);
        }

        /**
         * Swaps the name and host values of the two entries rather than the objects, so each
         * ServerEntry keeps its own identity and only these two are written back. Example: A at 0
         * and B at 1 with fromPosition 0 and toPosition 1 leaves the entry at 0 holding B's values
         * and the one at 1 holding A's. A longer drag repeats this one step at a time.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            ServerEntry item1 = bookmarks.get(fromPosition);
            ServerEntry item2 = bookmarks.get(toPosition);

            // Here url and title are locals holding item2's name and host, used as temporaries for
            // the swap.
            String url = item2.getName();
            String title = item2.getHost();

            item2.setName(item1.getName());
            item2.setHost(item1.getHost());

            item1.setName(url);
            item1.setHost(title);

            DatabaseController.getInstance(RegBrowserBookmarkActivity.this).updateBrowserBookmark(item1);
            DatabaseController.getInstance(RegBrowserBookmarkActivity.this).updateBrowserBookmark(item2);

            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    private void setHomeIcon(int id) {
        Drawable upArrow = ContextCompat.getDrawable(this, id);
        // SRC_ATOP tints the icon's opaque pixels with the title color and keeps its shape.
        upArrow.setColorFilter(AppSettings2.getTitleColor(this), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    private void setTitleText(CharSequence text) {

        final SpannableString coloredTitle;
        coloredTitle = new SpannableString(text);
        // The span covers the whole text; if the layout has no toolbar_title view, nothing is
        // shown.
        coloredTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_list_item_title_color)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (titleView != null) {
            titleView.setText(coloredTitle);
        }
    }


    /**
     * Order matters: the adapter, touch helper and click listener must exist before setEditMode
     * uses them, and the toolbar must be set as action bar before updateActionBar reaches
     * getSupportActionBar.
     */
    public void setupViews() {
        if(getIntent() != null) {
            url = getIntent().getStringExtra("url");
            title = getIntent().getStringExtra("title");
        }

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bookmarks = DatabaseController.getInstance(this).getBrowserBookmarkInfos();
        adapter = new BookmarkAdapter(this);
        recyclerView.setAdapter(adapter);

        // Callback used by the ItemTouchHelper
        ItemTouchHelper.Callback swipeHandler = new SwipeDeleteCallback(this, adapter);
        itemTouchHelper = new ItemTouchHelper(swipeHandler);

        // pickListener is assigned inside the call so the TV row listeners can reuse the same
        // handler.
        itemClickListener = new RecyclerItemClickListener(this, recyclerView, pickListener = new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes straight into bookmarks; name goes back as the url and host as
                // the title.
                ServerEntry item = bookmarks.get(position);

                Intent data = new Intent();
                data.putExtra("url", item.getName());
                data.putExtra("title", item.getHost());

                setResult(Activity.RESULT_OK, data);
                // Activity finished ok, return the data

                finish();
                // Zero for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        updateActionBar();

        setEditMode(editMode);
    }

    public void updateActionBar() {
        setTitleText(getString(R.string.bookmark));
        setHomeIcon(R.drawable.back_normal);
    }

    /**
     * On non-TV devices, entering edit mode attaches the swipe and drag helper and removes the
     * click listener so taps don't pick a bookmark while editing. Leaving detaches the helper and
     * adds the listener back.
     */
    public void setEditMode(boolean editMode_) {
        editMode = editMode_;

        if(editMode) {
            if(!Util.is_gtv_device_type_tv(this)) {
                itemTouchHelper.attachToRecyclerView(recyclerView);
                recyclerView.removeOnItemTouchListener(itemClickListener);
            }
        } else {
            if(!Util.is_gtv_device_type_tv(this)) {
                itemTouchHelper.attachToRecyclerView(null);
                recyclerView.addOnItemTouchListener(itemClickListener);
            }
        }
        // Rebinding every row shows or hides the delete buttons and handles; invalidating the menu
        // swaps the edit and done items.
        adapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and only finishes from normal mode; no result is set here,
        // so the caller gets the default RESULT_CANCELED.
        if(editMode) {
            setEditMode(false);
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_bookmark);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        recyclerView = findViewById(R.id.recyler_view);
        // Reset explicitly, then overridden by saved state when the activity is recreated.
        editMode = false;
        if(savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("isEditMode", false);
        }
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // On TV no items are inflated; returning true still lets the menu be shown.
        if(!Util.is_gtv_device_type_tv(this)) {
            MenuInflater inflater = getMenuInflater();
            MenuItem menuItem;
            if (!editMode) {
                inflater.inflate(R.menu.browser_bookmark_menu, menu);
                menuItem = menu.findItem(R.id.menu_add_bookmark);
                if (menuItem != null) {
                    Drawable drawable = menuItem.getIcon();
                    // The icon is wrapped first so DrawableCompat.setTint can apply the tint.
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.main_icon_color));
                    menuItem.setIcon(drawable);
                }

                menuItem = menu.findItem(R.id.menu_edit);
                if (menuItem != null) {
                    Drawable drawable = menuItem.getIcon();
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.main_icon_color));
                    menuItem.setIcon(drawable);
                }
            } else {
                inflater.inflate(R.menu.edit_mode_menu, menu);
                menuItem = menu.findItem(R.id.edit_complete);
                if (menuItem != null) {
                    Drawable drawable = menuItem.getIcon();
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.main_icon_color));
                    menuItem.setIcon(drawable);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.menu_add_bookmark:
                // The dialog gets the url and title from the launching intent plus the database
                // controller.
                final Dialog fd = new AddFavoriteDialog(this,url, title, DatabaseController.getInstance(this));
                fd.show();
                fd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // After the dialog closes, the whole list is reloaded from the database
                        // and every row rebound.
                        bookmarks = DatabaseController.getInstance(RegBrowserBookmarkActivity.this).getBrowserBookmarkInfos();
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case R.id.menu_edit:
                // Toggles edit mode, even though this item is only inflated while not editing.
                setEditMode(!editMode);
                break;

            case R.id.edit_complete:

                setEditMode(false);
                break;

            // Like back, the up arrow first leaves edit mode; otherwise it sets RESULT_CANCELED
            // and closes without animation.
            case android.R.id.home:
                if(editMode) {
                    setEditMode(false);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;

        }

        // Every case, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putBoolean("isEditMode", editMode);
    }
}
