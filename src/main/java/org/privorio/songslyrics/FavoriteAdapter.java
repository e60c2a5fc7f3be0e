/*
 * Shows the favourite songs in a RecyclerView, with rows that can be multi-selected, dragged by a
 * handle, and filtered by title. allSongs holds the full set and displayedSongs the rows on
 * screen. Every bind, count and id lookup reads displayedSongs. The filter searches allSongs and
 * swaps in a new displayedSongs, while setSongs replaces both lists. Selection is kept by adapter
 * position in a SparseBooleanArray, and drag moves are passed on to the fragment.
 */
package org.privorio.songslyrics;

import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.view.ItemMoveListener;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>
        implements DraggableItemAdapter<FavoriteAdapter.FavoriteViewHolder>, Filterable {
    private Fragment fragment;
    /**
     * Keys are positions in displayedSongs and only true values are stored, so size() equals the
     * number of selected rows. The keys are not remapped when the list is filtered, replaced or
     * moved.
     */
    private SparseBooleanArray selectedPositions;

    /**
     * Unfiltered songs. The filter always searches this list, never displayedSongs.
     */
    private List<SongEntry> allSongs;
    private List<SongEntry> displayedSongs;
    private Filter filter;
    private boolean showHandle;

    public FavoriteAdapter(Fragment fragment, List<SongEntry> songs, boolean hasStableId, boolean showHandle) {
        // Null songs start the adapter empty; setSongs fills it later.
        if(songs == null)
            songs = new ArrayList<>();

        // Both lists are separate copies, so later changes to the caller's list do not reach the
        // adapter, and filtering can replace displayedSongs without touching allSongs.
        this.displayedSongs = new ArrayList<>();
        this.displayedSongs.addAll(songs);

        this.allSongs = new ArrayList<>();
        this.allSongs.addAll(songs);
        
        this.selectedPositions = new SparseBooleanArray();
        this.fragment = fragment;

        this.showHandle = showHandle;

        setHasStableIds(true);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Any row may have been highlighted, so every row is rebound.
        notifyDataSetChanged();
    }

    public SongEntry getItem(int position) {
        return displayedSongs.get(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live array, so changes made by the caller also change the adapter's selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedPositions;
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        final SongEntry entry = getItem(position);

        holder.songName.setText(entry.getDisplayTitle());

        // findViewById returns null when the layout has no sortHandle view, and then the handle is
        // skipped.
        if(holder.sortHandle != null) {
            if(showHandle) {
                holder.sortHandle.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the handle's space in the layout, so the title does not shift
                // when handles are turned off.
                holder.sortHandle.setVisibility(View.INVISIBLE);
            }
        }

        holder.time.setText("");
        boolean selected = selectedPositions.get(position, false);
        holder.itemView.setSelected(selected);
        if(selected) {
            holder.container.setBackgroundColor(ContextCompat.getColor(fragment.requireActivity(), R.color.main_color_trans));
        } else {
            // Both branches are needed because recycled holders may still carry the highlight from
            // another row.
            holder.container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(FavoriteViewHolder holder, int position, int x, int y) {
        if(!showHandle)
            return false;

        final View containerView = holder.container;
        final View dragHandleView = holder.sortHandle;

        // Rounds the container's horizontal translation and adds its left edge, giving the touch x
        // relative to the container. Example: left 10, translation 0, x 300 gives touchX 290, and
        // a handle at left 250 allows the drag because 290 >= 250.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);

        final int touchX = x - offsetX;
        return (touchX >= dragHandleView.getLeft() + (int) (ViewCompat.getTranslationX(dragHandleView) + 0.5f));
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_favorite_item, parent, false);
        return new FavoriteViewHolder(view);
    }

    /**
     * Tapping a selected row removes its key instead of storing false, which keeps
     * getSelectedCount equal to the number of highlighted rows.
     */
    public void toggleSelection(int position) {
        boolean selected = selectedPositions.get(position, false);
        if (selected) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Views are looked up once per holder. time and songName are written on every bind, so the
     * layout must provide them, while sortHandle may be absent.
     */
    public static final class FavoriteViewHolder extends AbstractDraggableItemViewHolder {
        ViewGroup container;
        TextView songName;
        ImageView sortHandle;
        TextView time;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            songName = itemView.findViewById(R.id.song_name);
            time = itemView.findViewById(R.id.time_name);
            sortHandle = itemView.findViewById(R.id.sortHandle);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return false;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(FavoriteViewHolder holder, int position) {
        return null;
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // displayedSongs is not reordered here. A fragment that implements ItemMoveListener
        // receives the move and handles the data.
        notifyItemMoved(fromPosition, toPosition);

        if(fragment instanceof ItemMoveListener) {
            ((ItemMoveListener) fragment).onItemMove(fromPosition, toPosition);
        }
    }

    /**
     * songs must not be null, because ArrayList.addAll throws on null. Selections are left as they
     * were.
     */
    public void setSongs(List<SongEntry> songs, boolean showHandle) {
        this.showHandle = showHandle;

        this.displayedSongs = new ArrayList<>();
        this.displayedSongs.addAll(songs);

        this.allSongs = new ArrayList<>();
        this.allSongs.addAll(songs);

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused for every query.
        if(filter == null) {
            filter = new FavoriteFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return displayedSongs.size();
    }

    @Override
    public long getItemId(int position) {
        // The entry's song id is the stable id, so it must be unique among displayed
        // entries.
        return displayedSongs.get(position).getId();
    }

    private class FavoriteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Query and titles are both lowercased, so "Love" matches "Lovely Day".
            String charString = charSequence.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            // For an empty query the allSongs object itself is returned, so after publishResults
            // both fields point to the same list.
            if (charString == null || charString.toString().length() <= 0) {
                synchronized (this) {
                    filterResults.values = allSongs;
                    filterResults.count = allSongs.size();
                }
            } else {
                ArrayList<SongEntry> resultsList = new ArrayList<SongEntry>();
                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    SongEntry m = allSongs.get(i);
                    if (m.getDisplayTitle().toString().toLowerCase().contains(charString))
                        resultsList.add(m);
                }
                filterResults.count = resultsList.size();
                filterResults.values = resultsList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. The cast holds because both branches yield an ArrayList.
            displayedSongs = (ArrayList<SongEntry>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
