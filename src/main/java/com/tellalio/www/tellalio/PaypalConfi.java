/*
 * Exposes the PayPal client identifier as a public static constant.
 */
package com.tellalio.www.tellalio;

public class PaypalConfi {
    public static final String PAYPAL_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
}
