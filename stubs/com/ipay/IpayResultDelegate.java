// Stand-in for the iPay88 payment SDK (a payment service): how a checkout reports its outcome. It
// travels in the checkout intent, so it is Serializable.
package com.ipay;

import java.io.Serializable;

public interface IpayResultDelegate extends Serializable {
    void onPaymentSucceeded(String refNo, String amount);

    void onPaymentFailed(String refNo, String amount, String error);

    void onPaymentCanceled(String refNo, String amount, String error);
}
