/*
 * Builds fixed card-engine results for tests. bankCard wraps the given status code around constant
 * bank-card fields. idCard returns constant identity fields together with the side flag and the
 * two image paths passed in. A caller can therefore vary only the code, the side and the paths;
 * every other field reads the same on every call.
 */
package com.zalnemex.orc.sdk.views;

import com.intsig.ccrengine.CCREngine;
import com.intsig.idcardscan.sdk.ResultData;

/** What the card engines hand back once a card is read, as a licensed engine would. */
public final class ScanResults {
    private ScanResults() {
    }

    /**
     * Only getCode varies, so a test picks the success or failure path by code alone. A new
     * anonymous object is built per call, but all of them report the same card fields.
     */
    public static CCREngine.ResultData bankCard(int code) {
        return new CCREngine.ResultData() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getCardNumber() {
                return "6222020200112233445";
            }

            @Override
            public String getCardHolderName() {
                return "ZHANG SAN";
            }

            @Override
            public String getCardValidThru() {
                return "12/30";
            }

            @Override
            public String getCardInsName() {
                return "工商银行";
            }

            @Override
            public String getCardInsId() {
                return "01020000";
            }

            @Override
            public String getBankCardType() {
                return "借记卡";
            }
        };
    }

    /** The front (birthday "1990年1月2日") or the back (validity "2010.01.01-2030.01.01") of an ID card. */
    public static ResultData idCard(boolean front, String trimImagePath, String avatarPath) {
        // The front and back share one object shape: both sides carry every field, and only
        // isFront tells them apart.
        return new ResultData() {
            @Override
            public boolean isFront() {
                return front;
            }

            @Override
            public String getId() {
                return "110101199001020011";
            }

            @Override
            public String getName() {
                return "张三";
            }

            @Override
            public String getBirthday() {
                return "1990年1月2日";
            }

            @Override
            public String getIssueauthority() {
                return "北京市公安局";
            }

            @Override
            public String getValidity() {
                return "2010.01.01-2030.01.01";
            }

            @Override
            public String getTrimImagePath() {
                // Both paths come back exactly as given, null included. Nothing here checks that
                // the files exist.
                return trimImagePath;
            }

            @Override
            public String getAvatarPath() {
                return avatarPath;
            }

            @Override
            public boolean isComplete() {
                // Every idCard result reports a complete read, so these results never exercise an
                // incomplete-scan branch.
                return true;
            }
        };
    }
}
