// Replacement of AdvancedRecyclerView's RecyclerPaginationAdapter: only the members this app calls, written from
// its callers. While isLoading is true a loader row (onCreateLoaderView) is shown after the items.
package com.github.stephenvinouze.advancedrecyclerview.pagination.adapters;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter;

public abstract class RecyclerPaginationAdapter<T> extends RecyclerAdapter<T> {
    private static final int LOADER = Integer.MIN_VALUE + 1;
    private boolean loading;

    public abstract View onCreateLoaderView(ViewGroup parent, int viewType);

    public boolean isLoading() { return loading; }

    public void setLoading(boolean loading) {
        if (this.loading == loading) return;
        this.loading = loading;
        if (loading) notifyItemInserted(getItems().size());
        else notifyItemRemoved(getItems().size());
    }

    @Override
    public int getItemCount() { return getItems().size() + (loading ? 1 : 0); }

    @Override
    public int getItemViewType(int position) {
        return loading && position == getItems().size() ? LOADER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == LOADER ? holder(onCreateLoaderView(parent, viewType)) : super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != LOADER) super.onBindViewHolder(holder, position);
    }
}
