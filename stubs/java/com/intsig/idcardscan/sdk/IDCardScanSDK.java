package com.intsig.idcardscan.sdk;

import android.content.Context;

import com.intsig.ccrengine.CCREngine;

/**
 * Stand-in for the closed ID-card recognition engine. Its licence check stays in force:
 * initIDCardScan refuses every key. The border is the given box inside the frame, and recognition
 * finds no card, as the engine does without a licence.
 */
public class IDCardScanSDK {
    private String trimImageFileName;

    public void setSaveTrimImageFileName(String name) {
        trimImageFileName = name;
    }

    public int initIDCardScan(Context context, String appKey) {
        return CCREngine.LICENCE_REFUSED;
    }

    public void release() {
    }

    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
        return new CCREngine().detectBorder(data, width, height, left, top, right, bottom);
    }

    /** Null: no card was read, so nothing is written under imageFolder as trimImageFileName. */
    public ResultData recognize(byte[] data, int width, int height, String imageFolder, int isJudgeCardFull) {
        return null;
    }
}
