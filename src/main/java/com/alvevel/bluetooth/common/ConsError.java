package com.alvevel.bluetooth.common;

/**
 * 后台返回错误声明定义
 *
 */
public class ConsError {
    /**
     * Codes returned by the backend. Only a few are public; the rest are package-private.
     */
    public static final int OK = 0;// 操作成功
    static final int ERR_SAVE_DATA = 3; // 数据保存失败
    static final int ERR_REQUEST_SMS = 4;// 4-请求验证码错误
    static final int ERR_DATA_INPUT = 5;// 5-输入数据验证错误
    static final int ERR_SMS_COUNTRY_CLOSE = 6;// 6-此国家短信验证通道已关闭
    static final int ERR_SAVE_FILE = 7;// 7-保存文件错误
    static final int ERR_FILE_NOT_EXISTED = 8;// 8-文件尚未上传
    static final int ERR_REQUEST_EMAIL_SMS = 9;// 9-发送邮箱验证码错误
    static final int ERR_TOKEN = 10;// 10-签名验证失败，token错误或不存在
    static final int ERR_TIMESTAMP = 12;// 12-时间戳已过期
    static final int ERR_REQUEST_SMS_MUCH = 14;// 14-短信今日次数太多
    static final int ERR_REQUEST_SMS_FRQUEN = 15;// 15-短信频率太快
    static final int ERR_REQUEST_SMS_FORMAT = 16;// 16-短信发送失败
    static final int ERR_NO_THE_USER = 82;// 82-返回没有找到用户
    static final int ERR_NO_THE_WECHATUSER = 83;// 83-没有找到微信用户
    /**
     * Values are not in numeric order (80 follows 83), so check the whole class for reuse before
     * adding a code.
     */
    static final int ERR_THE_WECHATUSER_EXISTED = 80;// 80-之前已有微信用户
    static final int ERR_THE_MOBILE_REGISTERED = 81;// 81-手机号码已经注册过


    public static final int ERR_NO_DEVICE = 89;// 89-设备不存在

    static final int ERR_NO_THE_DEVICE_ID = 90;// 90-找不到设备
    static final int ERR_THE_EMAIL_REGISTERED = 94;// 94-邮箱已经注册过
    static final int ERR_HAS_SHARE_USER = 95;// 95-已经存在共享用户
    public static final int ERR_NO_DEVICEPASS = 25;// 25-设备密码不存在
    static final int ERR_NO_SHARE_USER = 98;// 98-找不到共享用户,或一删除的
    static final int ERR_MOBILE_COUNTRYCODE = 99;// 99-手机号码与国家代码不匹配
    static final int ERR_SHARE_OWNER = 100;// 100-该设备已分享给自己，不能再次分享
    static final int ERR_NOT_REGISTERED_MOBILE = 86;// 86-未注册通用账号手机号码
    public static final int ERR_NO_AUTHORITY = 111;// 没有授权信息权限

    public static final int ERR_NO_RECORDS = 122;// 暂时没有开门记录

    //*****************************用户密码字段****************************************
    static final int ERR_USER_PASSWORD = 102;//没有用户密码字段，请用户重新登录



    static final int ERR_VERIFY_SMS = 105;//105--短信验证码错误
    static final int ERR_VERIFY_SMS_TIMEOUT = 106;//106--短信验证码已过期

    static final int ERR_DEVICE_ID =109;//设备ID缺失，

    static final int ERR_WECHATID_NONE =180;//微信ID缺失，
    static final int ERR_DOOR_NONE =181;//门板为空，
    static final int ERR_NO_THIS_PASS=182;//面板下没有该密码

    /**
     * 79 gets its own message in GetError, the same way as the error codes.
     */
    static final int ERR_LOGIN_FLAG=79;   //first login flag

}
