/*
 * Relays each candidate point reported by the ZXing decoder to the ErcodeScanView through
 * addPossibleResultPoint while decoding runs.
 */
package com.valnoto.zhuhaigov.update;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.valnoto.zhuhaigov.view.ErcodeScanView;

/**
 * Forwards possible result points to the scan view.
 */
public final class ResultPointForwarder implements ResultPointCallback {
    /**
     * Fixed at construction. Every callback goes to this one view.
     */
    private final ErcodeScanView scanView;

    public ResultPointForwarder(ErcodeScanView scanner) {
        scanView = scanner;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        scanView.addPossibleResultPoint(point);
    }
}
