/*
 * Serializable record for one lock device, combining naming, ownership, protocol, sharing, status
 * and location fields. DeviceAdapter reads it to build list cards and passes it whole to
 * DeviceActivity as the "devicedata" Intent extra, which Serializable allows. Some String setters
 * trim their input and map null to null, while the time, key and identifier-like strings are
 * stored exactly as given.
 */
package com.alvevel.menu.data;

import java.io.Serializable;

public class DeviceData implements Serializable {

    /**
     * Used for ordering names; not read anywhere in the shown adapters.
     */
    private String pinyin;              // 名称的拼音
    /**
     * Its first character, upper-cased, is what DeviceAdapter.getPositionForSection matches
     * against, so the adapter expects it to be non-empty for every item it scans.
     */
    private String shortLetter;         // 名称的首字母
    /**
     * Primitive int, unlike most fields, so it reads as 0 rather than null when never set.
     */
    private int status;                 // 状态

    private String bindedid;            // 绑定的手机的ID
    private String deviceid;            // 锁的物理ID
    /**
     * Numeric fields use wrapper types (Short, Integer) so an absent value stays null instead of
     * defaulting to 0.
     */
    private Short kind;                 // 种类

    private String devicekey;
    private String encrypt;
    private Integer devicepass;
    private Short protocoltype;

    private Short devicetype;           // 设备型号
    private String devicename;          // 名称
    private Integer userid;             // 所属用户
    private Short platformid;           // 平台id

    /**
     * Time strings are stored untrimmed and parsed later by DataUtils.getDateTime; if either fails
     * to parse, DeviceAdapter treats the share window as open.
     */
    private String starttime;
    private String endtime;

    private Short isactive;             // 是否激活
    private String createtime;

    private String version;
    private Short operuser;
    private Short operkey;
    private Short opernotice;

    private Short online;               // 是否在线
    /**
     * DeviceAdapter shows null as "0%" and clamps other values into 0..100 for display only; the
     * stored value is left unchanged.
     */
    private Short battery;

    private String address;
    private String building;
    private String floor;
    private String room;
    private String addressarea;
    private Integer countryid;
    private Integer provinceid;
    private Integer cityid;
    private Integer areaid;
    /**
     * DeviceAdapter treats 1 as a shared device that must be inside its start–end window to open;
     * other values skip that check.
     */
    private Short isshare;
    private Integer countpass;
    private Integer asyncode;
    private String offdeviceid;
    private Integer touserid;


    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getDevicekey() {
        return devicekey;
    }

    public void setDevicekey(String devicekey) {
        this.devicekey = devicekey;
    }

    public Integer getDevicepass() {
        return devicepass;
    }

    public void setDevicepass(Integer devicepass) {
        this.devicepass = devicepass;
    }

    public Short getProtocoltype() {
        return protocoltype;
    }

    public void setProtocoltype(Short protocoltype) {
        this.protocoltype = protocoltype;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getShortLetter() {
        return shortLetter;
    }

    public void setShortLetter(String shortLetter) {
        this.shortLetter = shortLetter;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        // Trimming setter: " A101 " is stored as "A101", and null stays null instead of throwing.
        // The same pattern is used for bindedid, devicename, address, addressarea, building,
        // floor, room and version.
        this.deviceid = deviceid == null ? null : deviceid.trim();
    }

    public String getBindedid() {
        return bindedid;
    }

    public void setBindedid(String bindedid) {
        this.bindedid = bindedid == null ? null : bindedid.trim();
    }

    public Short getKind() {
        return kind;
    }

    public void setKind(Short kind) {
        this.kind = kind;
    }

    public Short getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(Short devicetype) {
        this.devicetype = devicetype;
    }

    public Integer getUserid() {
        return userid;
    }

    public void setUserid(Integer userid) {
        this.userid = userid;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename == null ? null : devicename.trim();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? null : address.trim();
    }

    public String getAddressarea() {
        return addressarea;
    }

    public void setAddressarea(String addressarea) {
        this.addressarea = addressarea == null ? null : addressarea.trim();
    }

    public Integer getCountryid() {
        return countryid;
    }

    public void setCountryid(Integer countryid) {
        this.countryid = countryid;
    }

    public Integer getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(Integer provinceid) {
        this.provinceid = provinceid;
    }

    public Integer getCityid() {
        return cityid;
    }

    public void setCityid(Integer cityid) {
        this.cityid = cityid;
    }

    public Integer getAreaid() {
        return areaid;
    }

    public void setAreaid(Integer areaid) {
        this.areaid = areaid;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building == null ? null : building.trim();
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor == null ? null : floor.trim();
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room == null ? null : room.trim();
    }

    public Short getIsactive() {
        return isactive;
    }

    public void setIsactive(Short isactive) {
        this.isactive = isactive;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        // Stored as given, without trimming, like the other time fields.
        this.createtime = createtime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version == null ? null : version.trim();
    }

    public Short getOnline() {
        return online;
    }

    public void setOnline(Short online) {
        this.online = online;
    }

    public Short getBattery() {
        return battery;
    }

    public void setBattery(Short battery) {
        this.battery = battery;
    }

    public Short getPlatformid() {
        return platformid;
    }

    public void setPlatformid(Short platformid) {
        this.platformid = platformid;
    }

    public Short getIsshare() {
        return isshare;
    }

    public void setIsshare(Short isshare) {
        this.isshare = isshare;
    }

    public Short getOperuser() {
        return operuser;
    }

    public void setOperuser(Short operuser) {
        this.operuser = operuser;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        // No trimming here, so any surrounding spaces reach DataUtils.getDateTime as they are.
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public Integer getAsyncode() {
        return asyncode;
    }

    public void setAsyncode(Integer asyncode) {
        this.asyncode = asyncode;
    }

    public String getOffdeviceid() {
        return offdeviceid;
    }

    public void setOffdeviceid(String offdeviceid) {
        // Stored as given; unlike deviceid, this value is not trimmed.
        this.offdeviceid = offdeviceid;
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

    public Integer getTouserid() {
        return touserid;
    }

    public void setTouserid(Integer touserid) {
        this.touserid = touserid;
    }

    public Integer getCountpass() {
        return countpass;
    }

    public void setCountpass(Integer countpass) {
        this.countpass = countpass;
    }

}
