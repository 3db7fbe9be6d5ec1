/*
 * Holds one language choice: its name, a description, a type string and whether it is the
 * currently selected language. Its fields are plain, unchecked getters and setters.
 */
package com.alvevel.bluetoothlock.tooldata;

public class LanguageData {
	private String language;
	private String languageInfo;
	private String languagetype;
	private boolean ischoose;	//是否选择当前语言
	
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLanguagetype() {
		return languagetype;
	}
	/**
	 * Writes the same languagetype field as setLanguagetype, so either setter gives the same
	 * result.
	 */
	public void setLauguagetype(String language) {
		this.languagetype = language;
	}
	public boolean isIschoose() {
		return ischoose;
	}
	public void setIschoose(boolean ischoose) {
		this.ischoose = ischoose;
	}
	public void setLanguagetype(String languagetype) {
		this.languagetype = languagetype;
	}
	public String getLanguageInfo() {
		return languageInfo;
	}
	public void setLanguageInfo(String languageInfo) {
		this.languageInfo = languageInfo;
	}

}
