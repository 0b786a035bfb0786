/*
 * Configures and reads back a bank-card scan. getIntent packs the shared settings from
 * CardBaseUtil and a trimmed-image path into an Intent for BankCardScanActivity. getCardInfo
 * unpacks that activity's result Intent into a CardBankInfo. When no path was set, the
 * trimmed-image path falls back to a fixed default, and that default is stored back into
 * imagePath.
 */
package com.zalnemex.orc.sdk.utils;

import android.content.Context;
import android.content.Intent;

import com.zalnemex.orc.sdk.views.BankCardScanActivity;
import com.intsig.ccrengine.CCREngine;

public class CardBankUtil extends CardBaseUtil {

	/**
	 * Fills imagePath lazily so later calls reuse the same path; a whitespace-only path counts as
	 * unset because isEmpty trims.
	 */
	private String getTrimFile() {
		if (isEmpty(imagePath)) {
			imagePath = "/sdcard/i2trust/bank_trim.jpg";
		}
		return imagePath;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, BankCardScanActivity.class);
		intent.putExtra("EXTRA_KEY_APP_KEY", appKey);
		intent.putExtra("EXTRA_KEY_GET_TRIMED_IMG", getTrimFile());
		// An empty original-image path makes the activity skip saving the full frame, since it
		// tests this value with TextUtils.isEmpty.
		intent.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG", "");
		intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", false);
		intent.putExtra("EXTRA_KEY_COLOR_NORMAL", colorNomal);
		intent.putExtra("EXTRA_KEY_COLOR_MATCH", colorMatch);
		intent.putExtra("EXTRA_KEY_COLOR_FONT", colorFont);
		intent.putExtra("EXTRA_KEY_FONT_SIZE", fontSize);
		intent.putExtra("EXTRA_KEY_MID_TIPS", tipInfoMd);
		intent.putExtra("EXTRA_KEY_BTM_TIPS", tipInfoBt);
		intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
		intent.putExtra("EXTRA_KEY_TIMEOUT", timeout);
		return intent;
	}

	@Override
	public CardBankInfo getCardInfo(Intent data) {
		CardBankInfo info = new CardBankInfo();
		CCREngine.ResultData result = (CCREngine.ResultData) data
				.getSerializableExtra("EXTRA_KEY_RESULT");
		// Only a positive result code marks the card valid; a missing result, or a code of zero or
		// below, returns an info object left at its defaults.
		if (result != null && result.getCode() > 0) {
			info.setValid(true);
			info.setCardCode(result.getCardNumber());
			info.setHoldName(result.getCardHolderName());
			info.setValidThru(result.getCardValidThru());
			info.setBankName(result.getCardInsName());
			info.setBankCode(result.getCardInsId());
			info.setCardType(result.getBankCardType());
		}
		return info;
	}
}
