// Replacement of AdvancedRecyclerView's RecyclerAdapter: only the members this app calls, written from its callers.
// Subclasses make and bind plain item views; a tap on an item calls onClick(view, position).
package com.github.stephenvinouze.advancedrecyclerview.core.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // The callers use both `items = ...` and setItems(...), and both `onClick = ...` and setOnClick { }.
    var items: MutableList<T> = mutableListOf()
        @JvmName("replaceItems") set(value) {
            field = value.toMutableList()
            notifyDataSetChanged()
        }
    var onClick: ((view: View, position: Int) -> Unit)? = null
        @JvmName("replaceOnClick") set

    abstract fun onCreateItemView(parent: ViewGroup, viewType: Int): View
    abstract fun onBindItemView(view: View, position: Int)

    fun setItems(items: List<T>) { this.items = items.toMutableList() }

    fun setOnClick(onClick: (view: View, position: Int) -> Unit) { this.onClick = onClick }

    @Suppress("UNCHECKED_CAST")
    fun addItem(item: T?, position: Int) {
        items.add(position, item as T)
        notifyItemInserted(position)
    }

    fun addItems(newItems: List<T>, position: Int) {
        items.addAll(position, newItems)
        notifyItemRangeInserted(position, newItems.size)
    }

    fun removeItem(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = holder(onCreateItemView(parent, viewType))
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClick?.invoke(v, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = onBindItemView(holder.itemView, position)

    /** Rows built in code come without layout params: they get the full width. */
    protected fun holder(view: View): RecyclerView.ViewHolder {
        if (view.layoutParams == null) {
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }
}
