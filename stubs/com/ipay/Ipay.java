// Stand-in for the iPay88 payment SDK (a payment service): the members this app calls.
package com.ipay;

import android.app.Activity;
import android.content.Intent;

public class Ipay {
    private static final Ipay instance = new Ipay();

    public static Ipay getInstance() {
        return instance;
    }

    /** The intent of the checkout screen, which reports to the delegate. */
    public Intent checkout(IpayPayment payment, Activity activity, IpayResultDelegate delegate) {
        return new Intent(activity, IpayCheckoutActivity.class)
                .putExtra(IpayCheckoutActivity.EXTRA_PAYMENT, payment)
                .putExtra(IpayCheckoutActivity.EXTRA_DELEGATE, delegate);
    }
}
