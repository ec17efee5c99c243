/*
 * Calling it passes the payment link to the opener; pay must be non-null.
 */
package com.example.avrkrdial.ui

/** Opens the payment link. */
private class OpenPaymentLink(
    private val open: (String) -> Result<Unit>,
    private val pay: String?,
) : () -> Unit {
    override fun invoke() {
        open(pay!!)
    }
}
