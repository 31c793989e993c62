// Replacement of AdvancedRecyclerView's RecyclerAdapter: only the members this app calls, written from its callers.
// Subclasses make and bind plain item views; a tap on an item calls onClick(view, position).
package com.github.stephenvinouze.advancedrecyclerview.core.adapters;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<T> items = new ArrayList<>();
    private Function2<View, Integer, Unit> onClick;

    public abstract View onCreateItemView(ViewGroup parent, int viewType);

    public abstract void onBindItemView(View view, int position);

    public List<T> getItems() { return items; }

    public void setItems(List<T> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void addItem(T item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addItems(List<T> newItems, int position) {
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public Function2<View, Integer, Unit> getOnClick() { return onClick; }

    public void setOnClick(Function2<View, Integer, Unit> onClick) { this.onClick = onClick; }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = onCreateItemView(parent, viewType);
        RecyclerView.ViewHolder holder = holder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (onClick != null && position != RecyclerView.NO_POSITION) onClick.invoke(v, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemView(holder.itemView, position);
    }

    /** Rows built in code come without layout params: they get the full width. */
    protected static RecyclerView.ViewHolder holder(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) { };
    }
}
