// Stand-in for the iPay88 payment SDK (a payment service): the members this app calls.
package com.ipay;

import java.io.Serializable;

/**
 * Stores checkout fields as strings without checking them; only the reference number and amount
 * are read back, by the stub checkout screen.
 */
public class IpayPayment implements Serializable {
    private String merchantKey, merchantCode, paymentId, currency, refNo, amount, prodDesc;
    private String userName, userEmail, userContact, remark, lang, backendPostURL;

    public void setMerchantKey(String merchantKey) { this.merchantKey = merchantKey; }
    public void setMerchantCode(String merchantCode) { this.merchantCode = merchantCode; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setRefNo(String refNo) { this.refNo = refNo; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setProdDesc(String prodDesc) { this.prodDesc = prodDesc; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
    public void setUserContact(String userContact) { this.userContact = userContact; }
    public void setRemark(String remark) { this.remark = remark; }
    public void setLang(String lang) { this.lang = lang; }
    public void setBackendPostURL(String backendPostURL) { this.backendPostURL = backendPostURL; }

    String getRefNo() { return refNo; }
    String getAmount() { return amount; }
}
