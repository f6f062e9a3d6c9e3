/*
 * Lists the stuck items given to submitList, which replaces the list and redraws every row. Each
 * row shows a name, the state with an optional date, and a retry button. The button hands its item
 * to the callback set by the host.
 */
package org.welvavio.mobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.welvavio.mobile.R;
import org.welvavio.mobile.viewmodel.PhotowaypointsStuckUploadItemViewModel;

/**
 * Rows of media whose upload is stuck: file name, state and date, and a button to retry the upload.
 */
public class PhotowaypointsStuckUploadListAdapter extends RecyclerView.Adapter<PhotowaypointsStuckUploadListAdapter.ItemViewHolder> {

    public interface PhotowaypointItemClickListener {
        void onSyncClicked(PhotowaypointsStuckUploadItemViewModel photowaypointItem, MaterialButton syncButton);
    }

    private final List<PhotowaypointsStuckUploadItemViewModel> items = new ArrayList<>();
    /**
     * May be null; retry taps then do nothing.
     */
    private PhotowaypointItemClickListener syncItemCallback;

    public void setSyncItemCallback(PhotowaypointItemClickListener callback) {
        this.syncItemCallback = callback;
    }

    public void submitList(List<PhotowaypointsStuckUploadItemViewModel> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photowaypoint_stuck_upload, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        PhotowaypointsStuckUploadItemViewModel item = items.get(position);
        // Falls back to the item id when there is no file name.
        holder.filename.setText(item.getFilename() == null ? item.getId() : item.getFilename());
        String description = item.getState();
        if (item.getCreated() != null) {
            // created is read as epoch milliseconds and formatted in the device locale, giving
            // "state · date time". Without a date, only the state is shown.
            description += " · " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(item.getCreated()));
        }
        holder.description.setText(description);
        // Reset on each bind so a recycled row retries its current item. The button is passed so
        // the callback can change that row's button.
        holder.syncButton.setOnClickListener(v -> {
            if (syncItemCallback != null) syncItemCallback.onSyncClicked(item, holder.syncButton);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView filename;
        final TextView description;
        final MaterialButton syncButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            filename = itemView.findViewById(R.id.filename);
            description = itemView.findViewById(R.id.description);
            syncButton = itemView.findViewById(R.id.sync_button);
        }
    }
}
