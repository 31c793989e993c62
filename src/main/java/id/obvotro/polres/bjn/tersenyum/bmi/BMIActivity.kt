/*
 * Computes a body mass index from the weight and height fields and the selected gender, shows the
 * value and its category, and posts them to the server. onCreate fills the fields from stored user
 * data. Both text fields report edits to the activity, so each edit runs calculateBmi, which
 * writes bb, tb, bmi and hasil. The gender cards change kel, then redraw and recalculate. sendBmi
 * only reads those fields, so it posts whatever the last successful calculation left there.
 */
package id.obvotro.polres.bjn.tersenyum.bmi

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils

import kotlinx.android.synthetic.main.activity_bmi.*

import org.json.JSONObject

import rx.functions.Action1

/**
 * The activity is the TextWatcher for both input fields. Its fields are shared state: calculateBmi
 * writes them and sendBmi reads them.
 */
class BMIActivity : AppCompatActivity(), TextWatcher {
    var tb = 0.0
    var bb = 0.0
    var bmi = 0.0
    /**
     * The gender cards only ever write "L" or "P", but the stored kelamin is copied in as it is.
     */
    var kel = "L"
    var hasil = "Normal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bmi)

        // The listeners are attached before the fields are filled, so each setText below already
        // runs calculateBmi while kel still holds its default. That is why calculateBmi runs again
        // once the stored gender is set.
        etBB.addTextChangedListener(this)
        etTB.addTextChangedListener(this)

        val info = PrefManager.with(this).userInfo
        val user = info?.pemilik
        // Without stored values the fields start at 60 and 170, which gives 60 / (1.7 * 1.7) =
        // 20.76, "Normal" for either gender.
        etBB.setText((user?.bmi?.bb ?: 60.0).toString())
        etTB.setText((user?.bmi?.tb ?: 170.0).toString())
        kel = user?.kelamin ?: "L"
        setCardGender()
        calculateBmi()

        iconMale.setImageDrawable(
            IconicsDrawable(this, FontAwesome.Icon.faw_mars)
                .color((if (kel == "L") Color.WHITE else ContextCompat.getColor(this, R.color.colorPrimary)))
        )
        iconFemale.setImageDrawable(
            IconicsDrawable(this, FontAwesome.Icon.faw_venus)
                .color((if (kel == "P") Color.WHITE else ContextCompat.getColor(this, R.color.colorPrimary)))
        )

        cardMale.setOnClickListener {
            kel = "L"
            setCardGender()
            calculateBmi()
        }

        cardFemale.setOnClickListener {
            kel = "P"
            setCardGender()
            calculateBmi()
        }

        btnSimpan.setOnClickListener {
            sendBmi()
        }

    }

    /**
     * The selected card gets a colorPrimary background with white icon and text, and the other
     * card gets the reverse. Backgrounds and text test only kel == "L", so any other value
     * highlights the female card, while the icons test "L" and "P" separately.
     */
    fun setCardGender() {
        iconMale.setImageDrawable(
            IconicsDrawable(this, FontAwesome.Icon.faw_mars)
                .color((if (kel == "L") Color.WHITE else ContextCompat.getColor(this, R.color.colorPrimary)))
        )
        iconFemale.setImageDrawable(
            IconicsDrawable(this, FontAwesome.Icon.faw_venus)
                .color((if (kel == "P") Color.WHITE else ContextCompat.getColor(this, R.color.colorPrimary)))
        )

        cardMale.setCardBackgroundColor(
            ContextCompat.getColor(this, if (kel == "L") R.color.colorPrimary else R.color.white)
        )
        cardFemale.setCardBackgroundColor(
            ContextCompat.getColor(this, if (kel == "L") R.color.white else R.color.colorPrimary)
        )
        textFemale.setTextColor(
            ContextCompat.getColor(this, if (kel == "L") R.color.colorPrimary else R.color.white)
        )
        textMale.setTextColor(
            ContextCompat.getColor(this, if (kel == "L") R.color.white else R.color.colorPrimary)
        )
    }

    /**
     * A change in either field lands here, and calculateBmi rereads both fields instead of using
     * s.
     */
    override fun afterTextChanged(s: Editable?) {
        calculateBmi()
    }

    fun calculateBmi() {
        // Fields that don't hold a number yet, such as empty, "." or "-", are skipped. A height of
        // 0 gives Infinity, and 0 over 0 gives NaN, and both fail every comparison and land in
        // "Obesitas".
        if (etBB.text.toString().toDoubleOrNull() != null && etTB.text.toString().toDoubleOrNull() != null) {
            // bb and tb change only when both fields parse, so after an invalid edit they keep the
            // last valid pair.
            bb = etBB.text.toString().toDouble()
            tb = etTB.text.toString().toDouble()
            // height is entered in cm
            bmi = bb / ((tb / 100.0) * (tb / 100.0))
            // thresholds differ between male ("L") and female
            hasil = if (kel == "L") when {
                // The bounds are strict: a male bmi of exactly 25.0 gives "Gemuk", and 27.0 gives
                // "Obesitas" for both genders.
                bmi < 18 -> "Kurus"
                bmi < 25 -> "Normal"
                bmi < 27 -> "Gemuk"
                else -> "Obesitas"
            } else {
                when {
                    bmi < 17 -> "Kurus"
                    bmi < 23 -> "Normal"
                    bmi < 27 -> "Gemuk"
                    else -> "Obesitas"
                }
            }
            // The value is formatted with the default locale, so the decimal mark shown here may
            // be a comma.
            tvBmi.text = String.format("%.2f", bmi)
            jenis.text = hasil

        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Posts the five values from the last calculation as form parameters. The Authorization header
     * is built from the stored token type and access token, and the !! throws if no token is
     * stored.
     */
    fun sendBmi() {
        // values are sent with '.' as decimal separator regardless of locale
        AndroidNetworking.post("${Constant.BASE_API}/bmi")
            .addHeaders(mapOf(
                "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                "Accept" to "application/json"))
            .addBodyParameter("bmi", String.format("%.2f", bmi).replace(',', '.'))
            .addBodyParameter("bb", String.format("%.2f", bb).replace(',', '.'))
            .addBodyParameter("tb", String.format("%.2f", tb).replace(',', '.'))
            .addBodyParameter("kel", kel)
            .addBodyParameter("hasil", hasil)
            .setPriority(Priority.MEDIUM)
            .setTag("getKomentar")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    RxScheduler.runOnUi(Action1<Any> {
                        // Success depends only on whether the response has a "success" key, not on
                        // its value, and a null response throws on !!.
                        if (response!!.has("success")) {
                            Toast.makeText(
                                this@BMIActivity,
                                "Indek Masa Tubuh anda berhasil disimpan",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                this@BMIActivity,
                                "Indek Masa Tubuh anda gagal disimpan",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
                }

                // The library reports network and HTTP failures here. Both callbacks do their UI
                // work through RxScheduler.runOnUi.
                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1<Any> {
                        Toast.makeText(
                            this@BMIActivity,
                            "Indek Masa Tubuh anda gagal disimpan",
                            Toast.LENGTH_LONG
                        ).show()
                        Utils.errorHandler(this@BMIActivity, anError)
                    })
                }

            })
    }
}
