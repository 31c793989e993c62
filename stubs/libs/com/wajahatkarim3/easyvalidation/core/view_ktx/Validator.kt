// Replacement of EasyValidation's validator(): only the members this app calls, written from its callers.
// check() tests the rules in the order they were added and hands the first failure's message to the error callback.
package com.wajahatkarim3.easyvalidation.core.view_ktx

import android.widget.TextView

fun TextView.validator() = Validator(text?.toString() ?: "")

class Validator(private val text: String) {
    private val rules = mutableListOf<Pair<String, (String) -> Boolean>>()
    private var onError: ((String) -> Unit)? = null

    private fun rule(message: String, test: (String) -> Boolean) = apply { rules += message to test }

    fun nonEmpty() = rule("Can't be empty") { it.isNotEmpty() }
    fun minLength(length: Int) = rule("Length should be at least $length characters") { it.length >= length }
    fun maxLength(length: Int) = rule("Length should be at most $length characters") { it.length <= length }
    fun validNumber() = rule("Not a valid number") { it.toDoubleOrNull() != null }
    fun addErrorCallback(callback: (String) -> Unit) = apply { onError = callback }

    fun check(): Boolean {
        val failed = rules.firstOrNull { !it.second(text) } ?: return true
        onError?.invoke(failed.first)
        return false
    }
}
