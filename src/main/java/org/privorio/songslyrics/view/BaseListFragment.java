/*
 * Shared base for the list fragments. Subclasses assign adapter, recyclerView and emptyView and
 * start actionMode. These helpers keep three things in step with the adapter: the empty label, the
 * selection count in the action mode title and the search filter. toggleSelection and selectAll
 * use adapter and actionMode without null checks, so both must be set before they are called.
 */
package org.privorio.songslyrics.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;

import org.privorio.songslyrics.FavoriteAdapter;
import org.privorio.songslyrics.R;

/** Base fragment for the song lists. */
public class BaseListFragment extends Fragment {
    protected FavoriteAdapter adapter;
    protected ActionMode actionMode;
    protected RecyclerView recyclerView;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    protected TextView emptyView;

    @Override
    public void onDestroyView() {
        if (searchMenuItem != null) {
            searchView.getQuery().toString();
        }

        if (actionMode != null) {
            actionMode.finish();
        }

        super.onDestroyView();
    }

    protected void updateEmptyState() {
        // A null adapter counts as empty, so the label shows before any list has been loaded.
        if (adapter == null || adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void selectAll() {
        // Toggles every unselected row, so rows already selected stay selected.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getSelectedItems().get(i, false))
                toggleSelection(i);
        }
    }

    protected void toggleSelection(int idx) {
        adapter.toggleSelection(idx);
        // The title is rebuilt from the adapter's count after every toggle, so picking a third row
        // shows a count of 3.
        actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
    }

    /** Filter songs by text. */
    protected void reapplyFilter() {
        // A null search view or an empty query leaves the adapter unfiltered.
        if (searchView != null && searchView.getQuery().length() > 0) {
            adapter.getFilter().filter(searchView.getQuery());
        }
    }
}
