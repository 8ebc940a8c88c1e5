package com.payment.app;

import com.ipay.IpayResultDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a checkout's outcome to the page that asked for it. It travels in the checkout intent, so
 * the page's WebViewInterface is kept in AppSettings rather than in this object.
 */
public class iPay88_Result implements IpayResultDelegate {

    /**
     * Each new checkout replaces the stored interface, so results go to the page that started the
     * latest checkout.
     */
    iPay88_Result(WebViewInterface webViewInterface, AppSettings appSettings) {
        appSettings.setIpayWebViewInterface(webViewInterface);
    }

    @Override
    public void onPaymentSucceeded(String refNo, String amount) {
        report("success", refNo, amount, null);
    }

    @Override
    public void onPaymentFailed(String refNo, String amount, String error) {
        report("failed", refNo, amount, error);
    }

    @Override
    public void onPaymentCanceled(String refNo, String amount, String error) {
        report("canceled", refNo, amount, error);
    }

    private void report(String result, String refNo, String amount, String error) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", result);
            obj.put("RefNo", refNo);
            obj.put("Amount", amount);
            // putOpt leaves out a null error, so a success report has no error key.
            obj.putOpt("error", error);
        }
        catch (JSONException ignored) {}

        WebViewInterface webViewInterface = AppSettings.getContext().getIpayWebViewInterface();
        // If the page's WebView is gone, the outcome is dropped.
        if (webViewInterface != null && webViewInterface.webView != null) {
            MainActivity.completeTransaction(webViewInterface.webView, obj);
        }
    }
}
