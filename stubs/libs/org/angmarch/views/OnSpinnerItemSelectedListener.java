// Replacement of NiceSpinner's OnSpinnerItemSelectedListener: only the members this app calls, written from its callers.
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
