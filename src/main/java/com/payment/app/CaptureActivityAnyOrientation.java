/*
 * Barcode capture screen that reuses the library's CaptureActivity without change.
 */
package com.payment.app;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
