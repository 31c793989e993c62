// Replacement of AdvancedRecyclerView's pagination extensions: only the members this app calls, written from
// its callers. enablePagination calls onLoad when the list is scrolled to within `threshold` rows of its end,
// nothing is loading and not all items are there; marking the adapter as loading is onLoad's part.
package com.github.stephenvinouze.advancedrecyclerview.pagination.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter

@Suppress("UNCHECKED_CAST")
fun <T> RecyclerAdapter<T>.appendItems(newItems: List<T?>) {
    val start = items.size
    items.addAll(newItems as List<T>)
    notifyItemRangeInserted(start, newItems.size)
}

fun RecyclerView.enablePagination(
    threshold: Int = 5,
    isLoading: () -> Boolean,
    hasAllItems: () -> Boolean,
    onLoad: () -> Unit
) {
    fun ready() = !isLoading() && !hasAllItems()
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val manager = recyclerView.layoutManager ?: return
            val total = manager.itemCount
            if (total == 0 || !ready()) return
            val last = when (manager) {
                is LinearLayoutManager -> manager.findLastVisibleItemPosition()
                is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
                else -> return
            }
            if (last < 0 || last < total - 1 - threshold) return
            // Posted: the adapter may not be changed while the list is laying out or scrolling.
            recyclerView.post {
                if (ready()) onLoad()
            }
        }
    })
}
