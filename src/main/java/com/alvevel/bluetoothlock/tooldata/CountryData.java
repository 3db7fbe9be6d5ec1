/*
 * Holds one country entry: a name, a grouping letter, a numeric code and a pinyin string, each set
 * and read without checks. The adapter reads the first character of the letter, so it must be
 * non-empty.
 */
package com.alvevel.bluetoothlock.tooldata;

public class CountryData {
	private String countryname;
	private String letter;
	private Integer countrycode;
	private String pingyin;

	public String getCountryname() {
		return countryname;
	}

	public void setCountryname(String countryname) {
		this.countryname = countryname;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public Integer getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(Integer countrycode) {
		this.countrycode = countrycode;
	}

	public String getPingyin() {
		return pingyin;
	}

	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}
}
