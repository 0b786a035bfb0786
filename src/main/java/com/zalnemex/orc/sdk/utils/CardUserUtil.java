/*
 * Configures an ID-card scan and reads back its result. getIntent passes the shared settings, the
 * grey-detection thresholds and a card-side tag to UserCardScanActivity. getCardInfo copies the
 * returned ResultData fields into a CardUserInfo. It then deletes the avatar, number-shot and
 * original image files the scan produced, so those paths point to nothing once getCardInfo
 * returns.
 */
package com.zalnemex.orc.sdk.utils;

import android.content.Context;
import android.content.Intent;

import com.zalnemex.orc.sdk.views.UserCardScanActivity;
import com.intsig.idcardscan.sdk.ResultData;

public class CardUserUtil extends CardBaseUtil {

	/**
	 * Side tag sent as EXTRA_KEY_CARD_IMAGE; the activity shows an outline only for "idcard.front"
	 * or "idcard.back".
	 */
	private String cardImage = "";

	public void setCardImage(String cardImage) {
		this.cardImage = cardImage;
	}

	private String getTrimFile() {
		if (isEmpty(imagePath)) {
			imagePath = "/sdcard/i2trust/user_trim.jpg";
		}
		return imagePath;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, UserCardScanActivity.class);
		intent.putExtra("EXTRA_KEY_APP_KEY", appKey);
		// The activity splits this path into a folder and a file name, and uses them to save the
		// trimmed image.
		intent.putExtra("EXTRA_KEY_IMAGE_FILE", getTrimFile());
		intent.putExtra("EXTRA_KEY_COLOR_NORMAL", colorNomal);
		intent.putExtra("EXTRA_KEY_COLOR_MATCH", colorMatch);
		intent.putExtra("EXTRA_KEY_COLOR_FONT", colorFont);
		intent.putExtra("EXTRA_KEY_FONT_SIZE", fontSize);
		intent.putExtra("EXTRA_KEY_MID_TIPS", tipInfoMd);
		intent.putExtra("EXTRA_KEY_BTM_TIPS", tipInfoBt);
		intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
		intent.putExtra("EXTRA_KEY_CARD_IMAGE", cardImage);
		intent.putExtra("EXTRA_KEY_TIMEOUT", timeout);
		intent.putExtra("EXTRA_KEY_GRAY_SATUR", graySatur);
		intent.putExtra("EXTRA_KEY_GRAY_RATIO", grayRatio);
		return intent;
	}

	@Override
	public CardUserInfo getCardInfo(Intent data) {
		CardUserInfo info = new CardUserInfo();
		// Any non-null result is treated as valid; unlike the bank card, no result code is
		// checked.
		ResultData result = (ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT_DATA");
		if (result != null) {
			info.setValid(true);
			info.setFront(result.isFront());
			info.setCardCode(result.getId());
			info.setUserName(result.getName());
			info.setGender(result.getSex());
			info.setNation(result.getNational());
			info.setBirthday(result.getBirthday());
			info.setAddress(result.getAddress());
			info.setIssuer(result.getIssueauthority());
			info.setDuration(result.getValidity());
			// 灰度处理
			boolean gray = data.getBooleanExtra("EXTRA_KEY_RESULT_GRAY", false);
			// The flag defaults to false when the activity did not set it, for example when the
			// trimmed image could not be read.
			info.setGrayCopy(gray);
			// 清理图片文件
			clearFile(result.getAvatarPath());
			// The trimmed image is not deleted here, so it stays at the configured path for the
			// caller.
			clearFile(result.getIdShotsPath());
			clearFile(result.getOriImagePath());
		}
		return info;
	}
}
