// Replacement of AdvancedRecyclerView's RecyclerPaginationAdapter: only the members this app calls, written from
// its callers. While isLoading is true a loader row (onCreateLoaderView) is shown after the items.
package com.github.stephenvinouze.advancedrecyclerview.pagination.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter

abstract class RecyclerPaginationAdapter<T> : RecyclerAdapter<T>() {
    var isLoading = false
        set(value) {
            if (field == value) return
            field = value
            if (value) notifyItemInserted(items.size) else notifyItemRemoved(items.size)
        }

    abstract fun onCreateLoaderView(parent: ViewGroup, viewType: Int): View

    override fun getItemCount() = items.size + if (isLoading) 1 else 0

    override fun getItemViewType(position: Int) =
        if (isLoading && position == items.size) LOADER else super.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == LOADER) holder(onCreateLoaderView(parent, viewType)) else super.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType != LOADER) super.onBindViewHolder(holder, position)
    }

    private companion object {
        const val LOADER = Int.MIN_VALUE + 1
    }
}
