/*
 * Holds a user's profile, account and location data as public fields with no logic beyond a
 * diagnostic toString, so callers fill and read the fields directly.
 */
package com.dralatro.provider.mhc.info;

/**
 * 用户信息基类
 */
public class UserBaseInfo {

    public String photoUri = "";

    public int credits = 0;
	
	/**
	 * Fields without an initializer start as null or 0, unlike photoUri and schoolName, which
	 * start empty.
	 */
	public String userName;
	public String realName;
	public String passWord;
	public String gradeStr;
	public String genderStr;
	public int gradeInt;
	public int gender;
	public int birthYear;
	public int birthMonth;
	public int birthDay;
	public String mobile;
	public String provStr;
	public int provId;
	public int districtId;
	public String districtStr;
	public String cityStr;
	public int cityId;
	public int uid;
	public int bean;
	public String token;
	public String class_token;
	public int money;

	public int localId = 0;
	public int stage = 0;
	
	public int schoolId = 0;
	public String schoolName = "";
	
	/**
	 * Sets nothing beyond the field initializers.
	 */
	public UserBaseInfo() {	}

	/**
	 * Besides the fields named below, this also leaves out gender, districtId, districtStr,
	 * photoUri, credits, bean, money, localId and stage.
	 */
	@Override
	public String toString() {
		// passWord, token and class_token are not included in this output; null Strings print as
		// "null".
		// Every line, including the last, ends with a newline followed by a space.
		return "uid = " + uid + "\n "
				+ "userName = " + userName + "\n "
				+ "realName = " + realName + "\n "
				+ "gradeStr = " + gradeStr + "\n "
				+ "gradeInt = " + gradeInt + "\n "
				+ "birthYear = " + birthYear + "\n "
				+ "birthMonth = " + birthMonth + "\n "
				+ "birthDay = " + birthDay + "\n "
				+ "genderStr = " + genderStr + "\n "
				+ "mobile = " + mobile + "\n "
				+ "provStr = " + provStr + "\n "
				+ "provId = " + provId + "\n "
				+ "cityStr = " + cityStr + "\n "
				+ "cityId = " + cityId + "\n "
				+ "schoolName = " + schoolName + "\n "
				+ "schoolId = " + schoolId + "\n ";
	}
}
