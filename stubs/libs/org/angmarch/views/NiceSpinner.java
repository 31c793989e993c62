// Replacement of NiceSpinner: only the members this app calls, written from its callers. A text view showing the
// selected entry; a tap opens a list of all entries, and choosing one selects it and tells both listeners.
package org.angmarch.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the entries and selected index in the view: attachDataSource replaces the entries and
 * selects the first, setSelectedIndex shows that entry's text or empty text when the index is out
 * of range, and a tap while enabled with entries opens a modal list whose choice selects it, then
 * calls the spinner listener before the item-selected one.
 */
public class NiceSpinner extends AppCompatTextView {
    private final List<Object> items = new ArrayList<>();
    private int selectedIndex;
    private OnSpinnerItemSelectedListener spinnerListener;
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public NiceSpinner(Context context) { this(context, null); }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        setOnClickListener(v -> showList());
    }

    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
        setSelectedIndex(0);
    }

    public int getSelectedIndex() { return selectedIndex; }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        Object item = getSelectedItem();
        setText(item == null ? "" : item.toString());
    }

    public Object getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : null;
    }

    public void setTintColor(int colorRes) {
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) { spinnerListener = listener; }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() { return itemSelectedListener; }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) { itemSelectedListener = listener; }

    private void showList() {
        if (!isEnabled() || items.isEmpty()) return;
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            setSelectedIndex(position);
            if (spinnerListener != null) spinnerListener.onItemSelected(this, view, position, id);
            if (itemSelectedListener != null) itemSelectedListener.onItemSelected(parent, view, position, id);
        });
        popup.show();
    }
}
