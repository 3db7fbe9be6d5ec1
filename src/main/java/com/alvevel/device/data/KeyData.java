package com.alvevel.device.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record of one key on a device, including offline passwords. fastjson maps it to
 * and from JSON, so the property names are the wire names.
 */
public class KeyData implements Serializable {
	/** Server record id. */
	private int id;
	/** The creating user's id as text, sent when a key is added. */
	private String accountid;
	private Integer userid;
	/** Lock MAC. */
	private String deviceid;
	private String offdeviceid;
	private short kind;
	/** Key type code of the lock user (fingerprint, password, card; admin or general). */
	private short keytype;
	/** 0 temporary, 1 permanent, 2 offline password. */
	private short authoritytype;
	/** Key slot on the lock, 0 to 255. */
	private int authorityid;
	/** Key name. */
	private String tousername;
	/** Password; for offline keys the server makes it. */
	private String keyvalue;
	/** "yyyy-MM-dd HH:mm:ss", as is endtime. */
	private String starttime;
	private String endtime;
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	private Date createtime;
	/** Offline password: 0 count-limited, 1 daily time window, 2 date-limited, 3 date and time range. */
	private int mode;
	/** Allowed uses minus one. */
	private int countnum;
	private int countpass;
	private String begindatetime;
	private String enddatetime;
	private int bhour;
	/** Half-hour flag: 0 for :00, 1 for :30; the same for emin. */
	private int bmin;
	private int ehour;
	private int emin;
	/** Years after 2018; the same for eyear. */
	private int byear;
	private int bmonth;
	private int bday;
	private int eyear;
	private int emonth;
	private int eday;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccountid() {
		return accountid;
	}

	public void setAccountid(String accountid) {
		this.accountid = accountid;
	}

	public Integer getUserid() {
		return userid;
	}

	public void setUserid(Integer userid) {
		this.userid = userid;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getOffdeviceid() {
		return offdeviceid;
	}

	public void setOffdeviceid(String offdeviceid) {
		this.offdeviceid = offdeviceid;
	}

	public short getKind() {
		return kind;
	}

	public void setKind(short kind) {
		this.kind = kind;
	}

	public short getKeytype() {
		return keytype;
	}

	public void setKeytype(short keytype) {
		this.keytype = keytype;
	}

	public short getAuthoritytype() {
		return authoritytype;
	}

	public void setAuthoritytype(short authoritytype) {
		this.authoritytype = authoritytype;
	}

	public int getAuthorityid() {
		return authorityid;
	}

	public void setAuthorityid(int authorityid) {
		this.authorityid = authorityid;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
	}

	public String getKeyvalue() {
		return keyvalue;
	}

	public void setKeyvalue(String keyvalue) {
		this.keyvalue = keyvalue;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getCountnum() {
		return countnum;
	}

	public void setCountnum(int countnum) {
		this.countnum = countnum;
	}

	public int getCountpass() {
		return countpass;
	}

	public void setCountpass(int countpass) {
		this.countpass = countpass;
	}

	public String getBegindatetime() {
		return begindatetime;
	}

	public void setBegindatetime(String begindatetime) {
		this.begindatetime = begindatetime;
	}

	public String getEnddatetime() {
		return enddatetime;
	}

	public void setEnddatetime(String enddatetime) {
		this.enddatetime = enddatetime;
	}

	public int getBhour() {
		return bhour;
	}

	public void setBhour(int bhour) {
		this.bhour = bhour;
	}

	public int getBmin() {
		return bmin;
	}

	public void setBmin(int bmin) {
		this.bmin = bmin;
	}

	public int getEhour() {
		return ehour;
	}

	public void setEhour(int ehour) {
		this.ehour = ehour;
	}

	public int getEmin() {
		return emin;
	}

	public void setEmin(int emin) {
		this.emin = emin;
	}

	public int getByear() {
		return byear;
	}

	public void setByear(int byear) {
		this.byear = byear;
	}

	public int getBmonth() {
		return bmonth;
	}

	public void setBmonth(int bmonth) {
		this.bmonth = bmonth;
	}

	public int getBday() {
		return bday;
	}

	public void setBday(int bday) {
		this.bday = bday;
	}

	public int getEyear() {
		return eyear;
	}

	public void setEyear(int eyear) {
		this.eyear = eyear;
	}

	public int getEmonth() {
		return emonth;
	}

	public void setEmonth(int emonth) {
		this.emonth = emonth;
	}

	public int getEday() {
		return eday;
	}

	public void setEday(int eday) {
		this.eday = eday;
	}
}
