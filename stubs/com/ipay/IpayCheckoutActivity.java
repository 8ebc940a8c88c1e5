// Stand-in for the iPay88 payment SDK's checkout screen (a payment service): no payment is made, so
// it answers unpaid, unless a test's own call to answerPaidForTest says otherwise.
package com.ipay;

import android.app.Activity;
import android.os.Bundle;

public class IpayCheckoutActivity extends Activity {
    static final String EXTRA_PAYMENT = "com.ipay.payment";
    static final String EXTRA_DELEGATE = "com.ipay.delegate";

    private static boolean answerPaid = false;

    /** For tests only. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IpayPayment payment = (IpayPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        IpayResultDelegate delegate = (IpayResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (answerPaid) {
            delegate.onPaymentSucceeded(payment.getRefNo(), payment.getAmount());
            setResult(RESULT_OK);
        } else {
            delegate.onPaymentFailed(payment.getRefNo(), payment.getAmount(), "No payment service");
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
