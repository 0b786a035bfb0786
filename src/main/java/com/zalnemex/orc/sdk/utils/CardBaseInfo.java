package com.zalnemex.orc.sdk.utils;

/**
 * What a card scan read: whether it is valid, and the card's number.
 */
public abstract class CardBaseInfo {
	private boolean valid = false;
	private String cardCode;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getCardCode() {
		return cardCode;
	}

	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}
}
