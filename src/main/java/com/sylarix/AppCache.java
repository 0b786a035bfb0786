/*
 * Process-wide holder for the latest bank card read and the two sides of an ID card, shared by the
 * scan result handler and the JSON builders. The single instance is created eagerly. Fields start
 * as null, and each setter replaces the earlier value for its slot.
 */
package com.sylarix;

import com.zalnemex.orc.sdk.utils.CardBankInfo;
import com.zalnemex.orc.sdk.utils.CardUserInfo;

public class AppCache {
   private static AppCache cache = new AppCache();

    private CardBankInfo infoBank;
    private CardUserInfo infoFront;
    private CardUserInfo infoBack;

    private AppCache() {
    }

    public static AppCache getCache() {
        return cache;
    }

    public CardBankInfo getInfoBank() {
        return infoBank;
    }

    public void setInfoBank(CardBankInfo infoBank) {
        this.infoBank = infoBank;
    }

    public CardUserInfo getInfoFront() {
        return infoFront;
    }

    public void setInfoFront(CardUserInfo infoFront) {
        this.infoFront = infoFront;
    }

    public CardUserInfo getInfoBack() {
        return infoBack;
    }

    public void setInfoBack(CardUserInfo infoBack) {
        this.infoBack = infoBack;
    }

}
