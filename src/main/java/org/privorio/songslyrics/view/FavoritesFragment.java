/*
 * Shows the favorite songs from FavoritesTable in a RecyclerView whose adapter is wrapped by a
 * drag-and-drop manager, with a contextual action bar for selecting and removing rows.
 * onCreateView builds the adapter, the drag manager and the gesture detector. onResume registers
 * for "UpdateFav" notifications and reloads from the database, and onPause unregisters. Touches
 * are watched by a gesture detector without being consumed: a long press starts the action mode
 * and selects a row, and a tap either toggles a row or opens its lyrics. Removals read the
 * unwrapped adapter's selection, delete from the database, reload the list and refresh the
 * activity's left menu.
 */
package org.privorio.songslyrics.view;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import java.util.ArrayList;
import java.util.List;

import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.FavoriteAdapter;
import org.privorio.songslyrics.Listener;
import org.privorio.songslyrics.ListenerRegistry;
import org.privorio.songslyrics.MainFragmentActivity;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.SortOrder;
import org.privorio.songslyrics.lyrics.LyricsLoader;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.util.ListDividerDecoration;

/** Lists the favorite songs. */
public final class FavoritesFragment extends BaseListFragment
        implements RecyclerView.OnItemTouchListener, ActionMode.Callback, Listener {
    private RecyclerViewDragDropManager dragDropManager;
    private GestureDetectorCompat gestureDetector;
    private FavoritesTable favoritesStore;

    /**
     * Sort choices with fixed integer values. Only NAME_ASC and CUSTOM are compared in this class,
     * and reloadFavorites reads with SortOrder.ARTIST_ASC.
     */
    public enum SortMode {
        CUSTOM(0),
        NAME_ASC(1),
        DATE_ASC(2),
        DATE_DESC(3),
        TYPE_ASC(4);

        private int value;

        private SortMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        // Lets this fragment add favorites_menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites,
                container, false);
        // A new table object is made for each view; reloadFavorites and the remove action both
        // read from it.
        favoritesStore = new FavoritesTable();

        emptyView = view.findViewById(R.id.empty);
        recyclerView = view.findViewById(R.id.favoriteListView);

        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The mode is fixed at NAME_ASC (1), so comparing it with CUSTOM (0) passes false as the
        // adapter's last constructor argument.
        int sortMode = SortMode.NAME_ASC.getValue();
        adapter = new FavoriteAdapter(this, new ArrayList<>(), false,
                sortMode == SortMode.CUSTOM.getValue());

        // onCreateView runs again whenever the fragment's view is recreated, so a manager left from
        // the previous view is released before it is replaced.
        if (dragDropManager != null) {
            dragDropManager.release();
        }
        dragDropManager = new RecyclerViewDragDropManager();
        // The list shows the wrapped adapter, while this class keeps reading items
        // and selections from the unwrapped adapter.
        RecyclerView.Adapter dragDropAdapter = dragDropManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(dragDropAdapter);

        dragDropManager.attachRecyclerView(recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // Tells the RecyclerView that item changes do not alter its own size, so it can skip a
        // full relayout of itself.
        recyclerView.setHasFixedSize(true);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Touches reach the fragment through onInterceptTouchEvent, which feeds the gesture
        // detector created next.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new FavoritesGestureListener());

        registerForContextMenu(recyclerView);
        // The observer is registered on the unwrapped adapter and overrides only onChanged, so
        // only full data-set changes refresh the empty label; item-range notifications do not.
        adapter.registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        updateEmptyState();
                    }
                });
        // Runs once here because the adapter starts with an empty list and no change has been
        // signalled yet, so the empty label shows at first.
        updateEmptyState();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Ends the selection mode before the view goes away.
        if (actionMode != null) {
            actionMode.finish();
        }

        final ActionBar toolbar = ((MainFragmentActivity) getActivity()).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            // Passing 0 tells the action bar to use the theme's default up indicator.
            toolbar.setHomeAsUpIndicator(0);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item is marked checked and triggers a full reload, whatever its id.
        item.setChecked(true);
        reloadFavorites();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so "UpdateFav" notifications reach this
        // fragment only while it is resumed.
        ListenerRegistry.getInstance().unregister("UpdateFav", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenerRegistry.getInstance().register("UpdateFav", this);

        final ActionBar actionBar = ((MainFragmentActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.favorites_title);
            actionBar.setSubtitle("");
        }

        // Reloading on every resume picks up favorites changed while the fragment was paused,
        // since it receives no notifications then.
        reloadFavorites();
        ((MainFragmentActivity) getActivity()).selectNavigationItem(1);
    }

    /**
     * Reads all favorites with an empty filter string, sorted by artist, and hands them to the
     * adapter. The second setSongs argument is false because the order is not CUSTOM. A null list
     * leaves the current items in place.
     */
    public void reloadFavorites() {
        DebugLog.logMessage("fav updateData");

        SQLiteDatabase sdb = null;
        SortOrder order = SortOrder.ARTIST_ASC;
        sdb = DatabaseHelper.getDatabase(getActivity());
        List<SongEntry> favoritesList = favoritesStore.listFavorites(sdb, "", order);
        if (favoritesList != null) {
            DebugLog.logMessage("fav items " + favoritesList.size());
            adapter.setSongs(favoritesList, order == SortOrder.CUSTOM);
        } else {
            DebugLog.logMessage("fav items null!");
        }
        DatabaseHelper.closeDatabase(sdb);

        // Runs after setSongs so a query already typed still filters the new items.
        reapplyFilter();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the events to the rows and the drag manager; the detector only
        // observes them.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The field is cleared so that a later long press can start a new action mode.
        actionMode = null;
        adapter.clearSelection();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove:
                SQLiteDatabase sdb = null;

                // Selection keys are adapter positions. Each key is mapped to its entry, and the
                // entry is removed by its own id. All removals share one database. An
                // exception stops the remaining removals, but the database is still closed.
                SparseBooleanArray selection = adapter.getSelectedItems();
                try {
                    sdb = DatabaseHelper.getDatabase(getActivity());
                    for (int i = 0; i < selection.size(); i++) {
                        SongEntry entry = adapter.getItem(selection.keyAt(i));
                        favoritesStore.removeFavorite(sdb, entry.getId(), true);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                } finally {
                    DatabaseHelper.closeDatabase(sdb);
                }
                // The selection keys have already been used for the removals at this point.
                // Finishing the mode afterwards leads to onDestroyActionMode, which clears the
                // selection and the actionMode field.
                reloadFavorites();
                ((MainFragmentActivity) getActivity()).refreshLeftMenu();
                mode.finish();
                return true;
            case R.id.action_select_all:
                // Adds every unselected row to the selection and leaves the mode open.
                selectAll();
                return true;
        }
        // Item ids other than remove and select-all are reported as not handled.
        return false;
    }

    /**
     * Same steps as toggleSelection in the base class: flip the row, then show the new count in
     * the action mode title.
     */
    private void selectAndCountItem(int position) {
        adapter.toggleSelection(position);
        actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.favorites_menu_action, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_menu, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu inflated in onCreateActionMode needs no update.
        return false;
    }

    private class FavoritesGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            // No row under the press, or an action mode already open, ends the handler without
            // starting anything.
            if (actionMode != null || view == null) {
                return;
            }

            // Long presses on a visible sort handle do not start the CAB
            ImageView sortHandle = view.findViewById(R.id.sortHandle);
            // Suppose the visible handle of a row starts at x=600. A press at x=650 is on the
            // handle and starts nothing. A press at x=200, or on a row with no visible handle,
            // starts the action mode.
            if (sortHandle == null || sortHandle.getVisibility() != View.VISIBLE
                    || event.getX() <= sortHandle.getLeft()) {
                // Start the CAB with this fragment as the ActionMode.Callback
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(FavoritesFragment.this);

                // The pressed row is toggled into the selection, and the title shows the new
                // count.
                int idx = recyclerView.getChildLayoutPosition(view);
                selectAndCountItem(idx);
            }

            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            int idx = recyclerView.getChildAdapterPosition(view);
            // NO_POSITION is treated as no row, and the tap is not consumed.
            if (idx == RecyclerView.NO_POSITION) {
                return false;
            } else if (actionMode != null) {
                // While the action mode is open, a tap only toggles the row and is not consumed;
                // the lyrics are not opened.
                selectAndCountItem(idx);
                return false;
            }

            // The song is opened by its entry's id, not by the list index.
            LyricsLoader loader = new LyricsLoader(getActivity());
            loader.load(adapter.getItem(idx).getId());

            return super.onSingleTapConfirmed(event);
        }
    }
}
