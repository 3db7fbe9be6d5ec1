/*
 * A Serializable bean for one authorization record: who shared a device, with whom, and over what
 * period, plus operation flags and a remark. The date fields carry fastjson JSONField formats, so
 * fastjson writes and parses them as "yyyy-MM-dd HH:mm:ss" text. The setters for deviceid,
 * authoritydevicename and remark trim surrounding whitespace and keep null as null. Every other
 * setter stores its value unchanged. All fields are wrapper types, so any of them may be null when
 * absent.
 */
package com.alvevel.device.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * Implementing Serializable lets the record be passed by Java serialization, for example as an
 * Intent extra.
 */
public class AuthorizeData implements Serializable {

	private Integer id;

	private String deviceid;

	private Integer userid;
	private String authorityusername;
	private String authoritynickname;
	private String authoritymobile;
	private String authorityemail;

	private Integer touserid;

	/**
	 * The pattern uses four-digit years and 24-hour hours, and applies to both writing and parsing
	 * this field through fastjson.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	private Date sharetime;

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	private Date starttime;

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	private Date endtime;

	private String authoritydevicename;

	/**
	 * Short wrappers rather than primitives, so a missing flag stays null instead of becoming 0.
	 */
	private Short operuser;

	private String remark;

	private Short operkey;

	private Short opernotice;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		// Trims surrounding whitespace, so " A1 " is stored as "A1"; null is kept rather than
		// turned into an empty string.
		this.deviceid = deviceid == null ? null : deviceid.trim();
	}

	public Integer getUserid() {
		return userid;
	}

	public void setUserid(Integer userid) {
		this.userid = userid;
	}

	public Integer getTouserid() {
		return touserid;
	}

	public void setTouserid(Integer touserid) {
		this.touserid = touserid;
	}

	public Date getSharetime() {
		return sharetime;
	}

	public void setSharetime(Date sharetime) {
		this.sharetime = sharetime;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public String getAuthoritydevicename() {
		return authoritydevicename;
	}

	public void setAuthoritydevicename(String authoritydevicename) {
		this.authoritydevicename = authoritydevicename == null ? null : authoritydevicename.trim();
	}

	public Short getOperuser() {
		return operuser;
	}

	public void setOperuser(Short operuser) {
		this.operuser = operuser;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark == null ? null : remark.trim();
	}

	public String getAuthoritynickname() {
		return authoritynickname;
	}

	public void setAuthoritynickname(String authoritynickname) {
		this.authoritynickname = authoritynickname;
	}

	public String getAuthoritymobile() {
		return authoritymobile;
	}

	public void setAuthoritymobile(String authoritymobile) {
		this.authoritymobile = authoritymobile;
	}

	public String getAuthorityusername() {
		return authorityusername;
	}

	public void setAuthorityusername(String authorityusername) {
		this.authorityusername = authorityusername;
	}

	public Short getOperkey() {
		return operkey;
	}

	public void setOperkey(Short operkey) {
		this.operkey = operkey;
	}

	public Short getOpernotice() {
		return opernotice;
	}

	public void setOpernotice(Short opernotice) {
		this.opernotice = opernotice;
	}

	public String getAuthorityemail() {
		return authorityemail;
	}

	public void setAuthorityemail(String authorityemail) {
		this.authorityemail = authorityemail;
	}
}
