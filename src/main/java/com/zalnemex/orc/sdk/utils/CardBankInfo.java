/*
 * Adds the bank card's holder, expiry, bank name, bank code and card type, as plain strings, to
 * the validity flag and card number of CardBaseInfo.
 */
package com.zalnemex.orc.sdk.utils;

/**
 * What a bank card scan read.
 */
public class CardBankInfo extends CardBaseInfo {
	/**
	 * Each field stays null until its setter is called; nothing here parses or checks the text.
	 */
	private String holdName;
	private String validThru;
	private String bankName;
	private String bankCode;
	private String cardType;

	public void setHoldName(String holdName) {
		this.holdName = holdName;
	}

	public String getValidThru() {
		return validThru;
	}

	public void setValidThru(String validThru) {
		this.validThru = validThru;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
