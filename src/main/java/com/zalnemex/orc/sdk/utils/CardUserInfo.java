/*
 * Holds one side of an ID card scan as plain strings, with front telling which side it is. The
 * front's fields and the back's issuer and duration share one object, so the other side's fields
 * stay null unless set. grayCopy is set separately by the caller, and no field is checked here.
 */
package com.zalnemex.orc.sdk.utils;

/**
 * What an ID card scan read: the front's personal fields or the back's issuer and validity, and
 * whether the copy was gray.
 */
public class CardUserInfo extends CardBaseInfo {
	/**
	 * Defaults to false, so an object whose side was never set reads as the back.
	 */
	private boolean front;
	private String userName;
	private String gender;
	private String nation;
	private String birthday;
	private String address;
	private String issuer;
	/**
	 * Free text; nothing here splits it into start and end dates.
	 */
	private String duration;
	/**
	 * False until a caller sets it.
	 */
	private boolean grayCopy;

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isGrayCopy() {
		return grayCopy;
	}

	public void setGrayCopy(boolean grayCopy) {
		this.grayCopy = grayCopy;
	}
}
