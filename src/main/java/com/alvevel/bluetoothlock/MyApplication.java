/*
 * Keeps one process-wide instance with the login mode, the user's details, version numbers and the
 * UI language, each behind a plain getter and setter. On start it publishes itself through the
 * static accessors. It then restores the saved language through FileUtils, applies it with
 * LanguageUtils, and reads the installed version from the package manager. Every other field keeps
 * its default until some caller sets it.
 */
package com.alvevel.bluetoothlock;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;

/**
 * Process-wide state. The setters keep values in memory only; callers write FileUtils themselves.
 * Only the language is restored from FileUtils when the process starts.
 */
public class MyApplication extends Application {
    /**
     * Assigned in onCreate; getInstance and getContext return null before that.
     */
    private static MyApplication instance;

    /** One of the R.array.language_typelist values, never null. */
    private String language = LanguageUtils.LAUGUAGE_SYSTEM;
    /** 0 phone login, 1 e-mail login. */
    private int mode;
    /** Null until a login has succeeded. */
    private Integer userid;
    private String nickname;
    private String username;
    private String mobile;
    private String mobilepass;
    private String email;
    private String emailpass;
    private int code;
    /**
     * newVersion and newVersionCode are filled only through their setters; nothing here compares
     * them with the local pair.
     */
    private String newVersion;
    private int newVersionCode;
    private String localVersion;
    private int localVersionCode;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Set in onCreate, before the first FileUtils.getInstance, which reads it while it is built.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String lan = FileUtils.getInstance().getInfo(Constant.LANGUAGE_SETTING);
        // A missing or empty saved setting falls back to the system value, which keeps the field's
        // non-null rule. The locale is then applied to this application context.
        language = lan == null || lan.length() == 0 ? LanguageUtils.LAUGUAGE_SYSTEM : lan;
        LanguageUtils.setLocale(this, language);
        try {
            // Flag 0 asks for no extra package data; only versionName and versionCode are read. If
            // the lookup throws, both local fields keep their defaults, null and 0.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            localVersion = info.versionName;
            localVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Only the field changes; the locale is not re-applied here, so a new language shows only
     * where a caller applies it.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Callers that turn this into text with String.valueOf get the word null until a login has set
     * it.
     */
    public Integer getUserid() {
        return userid;
    }

    public void setUserid(Integer userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobilepass() {
        return mobilepass;
    }

    public void setMobilepass(String mobilepass) {
        this.mobilepass = mobilepass;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailpass() {
        return emailpass;
    }

    public void setEmailpass(String emailpass) {
        this.emailpass = emailpass;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public int getNewVersionCode() {
        return newVersionCode;
    }

    public void setNewVersionCode(int newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    /** The installed versionName, null if the package info could not be read. */
    public String getLocalVersion() {
        return localVersion;
    }

    /**
     * 0 when the package lookup in onCreate failed.
     */
    public int getLocalVersionCode() {
        return localVersionCode;
    }
}
