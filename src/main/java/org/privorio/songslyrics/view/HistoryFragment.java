/*
 * Shows the song history from HistoryTable in a RecyclerView, with a contextual action bar for
 * selecting and removing entries. reloadHistory reads the table, replaces the adapter and
 * refreshes the activity's left menu. It runs from onCreateView once the list is set up, and again
 * after removals. Touches are observed by a gesture detector without being consumed: a long press
 * starts the action mode and selects a row, and a tap toggles a row in that mode or otherwise
 * opens the song's lyrics. onResume and onPause register and unregister for "UpdateHist"
 * notifications.
 */
package org.privorio.songslyrics.view;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GestureDetectorCompat;

import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.FavoriteAdapter;
import org.privorio.songslyrics.Listener;
import org.privorio.songslyrics.ListenerRegistry;
import org.privorio.songslyrics.MainFragmentActivity;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.lyrics.LyricsLoader;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.util.ListDividerDecoration;

/** Lists the song history. */
public class HistoryFragment extends BaseListFragment
        implements RecyclerView.OnItemTouchListener, ActionMode.Callback, Listener {
    private GestureDetectorCompat gestureDetector;
    private HistoryTable historyStore;
    private LyricsLoader lyricsLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        setHasOptionsMenu(true);

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_history,
                container, false);
        // Must be created before reloadHistory runs, since that method reads from it.
        historyStore = new HistoryTable();
        emptyView = view.findViewById(R.id.empty);

        // Must be assigned before reloadHistory runs, because that method sets the adapter on this
        // view.
        recyclerView = view.findViewById(R.id.historyListView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        llm.scrollToPosition(0);
        recyclerView.setLayoutManager(llm);

        recyclerView.setHasFixedSize(true); // Optimize

        // Loads the list here, so an adapter normally exists before the observer below is
        // registered.
        reloadHistory();

        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new HistoryGestureListener());

        registerForContextMenu(recyclerView);
        // adapter is null only when no load has succeeded yet.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(
                    new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            updateEmptyState();
                        }
                    });
        }
        // Also covers a null adapter, which updateEmptyState treats as empty.
        updateEmptyState();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so "UpdateHist" notifications arrive only
        // while the fragment is resumed.
        ListenerRegistry.getInstance().unregister("UpdateHist", this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the favorites list, nothing is reloaded on resume; the rows come from
        // onCreateView or from later reloads.
        ListenerRegistry.getInstance().register("UpdateHist", this);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.history_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        ((MainFragmentActivity) getActivity()).selectNavigationItem(3);
    }

    /**
     * Builds a new adapter on every call, so selections and the observer attached in onCreateView
     * do not carry over; the empty label is updated here instead. On an error the previous adapter
     * stays in place. The left menu is refreshed even when loading fails.
     */
    public void reloadHistory() {
        SQLiteDatabase sdb = null;

        try {
            sdb = DatabaseHelper.getDatabase(getActivity());
            adapter = new FavoriteAdapter(this, historyStore.listHistory(sdb), true, false);
            // Setting the new adapter replaces the rows and any selection shown before.
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            DatabaseHelper.closeDatabase(sdb);
        }

        ((MainFragmentActivity) getActivity()).refreshLeftMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the touches to the rows; the detector only observes them.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        // Clears the selection on whichever adapter is current when the mode ends.
        adapter.clearSelection();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The outer try logs anything thrown outside the database loop, such as from the reload or
        // from finishing the mode, and then reports the item as not handled.
        try {
            switch (item.getItemId()) {
                case R.id.action_remove:
                    SparseBooleanArray selection = adapter.getSelectedItems();
                    SQLiteDatabase sdb = null;
                    try {
                        sdb = DatabaseHelper.getDatabase(getActivity());
                        for (int i = 0; i < selection.size(); i++) {
                            SongEntry entry = adapter.getItem(selection.keyAt(i));
                            // All removals share one database. An exception stops the remaining
                            // removals, but the finally block still closes the database.
                            historyStore.removeFromHistory(sdb, entry.getId(), false);
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    } finally {
                        DatabaseHelper.closeDatabase(sdb);
                    }

                    // A fresh adapter replaces the one whose selection was just used; mode.finish
                    // then clears the selection on the new adapter through onDestroyActionMode.
                    reloadHistory();
                    mode.finish();
                    ((MainFragmentActivity) getActivity()).refreshLeftMenu();
                    return true;
                case R.id.action_select_all:
                    selectAll();
                    return true;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.history_menu_action, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_menu, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the inflated action menu needs no update.
        return false;
    }

    private class HistoryGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            // Only one action mode is open at a time; a long press while it is open does nothing.
            if (actionMode != null) {
                return;
            }

            // Start the CAB with this fragment as the ActionMode.Callback
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(HistoryFragment.this);

            // The pressed row's layout position becomes the first selection, and toggleSelection
            // puts the count in the title.
            int idx = recyclerView.getChildLayoutPosition(view);
            toggleSelection(idx);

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
                // While the action mode is open, a tap only toggles the row and is not consumed.
                toggleSelection(idx);
                return false;
            }

            // A new loader is made for each tap and kept in the field; it opens the song by its
            // entry's id.
            lyricsLoader = new LyricsLoader(getActivity());
            lyricsLoader.load(adapter.getItem(idx).getId());

            return super.onSingleTapConfirmed(event);
        }
    }
}
