/*
 * Rewrites an EditText's number with comma grouping on every change, so typing 1234567 shows
 * "1,234,567".
 */
package id.obvotro.polres.bjn.tersenyum.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.util.Locale

class CurrencyTextWatcher(private var ed: EditText): TextWatcher {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        // The listener is removed while setText runs so its own edit does not fire onTextChanged
        // again; it is re-added afterwards.
        ed.removeTextChangedListener(this)
        try {
            var givenstring = ed.text.toString()

            if (givenstring.contains(","))
                givenstring = givenstring.replace(Regex(","), "")

            // Empty text, non-digits or a value beyond Long throw NumberFormatException, which is
            // caught and leaves the text unchanged.
            val longval = givenstring.toLong()
            val formattedString = String.format(Locale.UK,"%,d", longval)

            ed.setText(formattedString)
            ed.setSelection(ed.text.length)
        }
        catch (nfe: NumberFormatException ) {
            nfe.printStackTrace()
        }

        ed.addTextChangedListener(this)

    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, cont: Int, after: Int) {

    }
}
