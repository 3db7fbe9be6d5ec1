/*
 * Chooses AES keys and IVs by protocol step or by index, then runs CFB encryption or decryption on
 * hex command strings through Aes.encryptCFB and Aes.decryptCFB. Each public method branches on a
 * two-digit command code, and any code other than "01" or "02" returns the input unchanged.
 * encryptAes and decryptAes take the key and IV numbers from the last two bytes of an index
 * string, or use a caller-supplied key for step "02". The CommandAes methods always use AES_KEY0.
 * getAesKey and getAesIv fold any non-negative number onto the seven table entries modulo 7.
 */
package com.alvevel.tools;

public class AesHandle{

    /**
     * 蓝牙协议里 ，AES加密有不同的密钥，向量，这里设有固定的 7 组（数据为占位值）。
     */
    private static final byte[] AES_KEY0 = new byte[16];
    private static final byte[] AES_KEY1 = new byte[16];
    private static final byte[] AES_KEY2 = new byte[16];
    public static final byte[] AES_KEY3 = new byte[16];
    private static final byte[] AES_KEY4 = new byte[16];
    private static final byte[] AES_KEY5 = new byte[16];
    private static final byte[] AES_KEY6 = new byte[16];

    public static final byte[] AES_IV0 = new byte[16];
    private static final byte[] AES_IV1 = new byte[16];
    private static final byte[] AES_IV2 = new byte[16];
    private static final byte[] AES_IV3 = new byte[16];
    private static final byte[] AES_IV4 = new byte[16];
    private static final byte[] AES_IV5 = new byte[16];
    private static final byte[] AES_IV6 = new byte[16];


    /**
     * <p>
     * AES CFB加密bytes
     * @param resource  十六进制字符串
     * @param key  密钥
     * @param iv  向量
     * @return  十六进制字符串，加密出错时为null
     */
    private static String encryptCFBString(String resource, byte[] key,byte[] iv) {
        //十六进制字符串转字节数组
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        //加密，并返回结果
        try {
            // On success resourceBytes is replaced by the ciphertext, which has the same length as
            // the input.
            resourceBytes = Aes.encryptCFB(key, iv, resourceBytes);
        } catch (Exception e) {
            LogUtils.e("加密CFB出错resource=",resource);
            // Unlike decryptCFBStrring, a failure returns null, so encryptAes and
            // encryptCommandAes hand null to their callers.
            return null;
        }
        return DataUtils.byteToHexString(resourceBytes);
    }

    /**
     * <p>
     * AES CFB解密bytes
     * @param resource  十六进制字符串
     * @param key  密钥
     * @param iv  向量
     * @return  十六进制字符串
     */
    private static String decryptCFBStrring(String resource, byte[] key,byte[] iv) {
        //十六进制字符串转字节数组
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        //解密，并返回结果
        try {
            resourceBytes = Aes.decryptCFB(key, iv, resourceBytes);
        } catch (Exception e) {
            // The failure is only logged. resourceBytes still holds the decoded input, so the
            // caller gets the input back, re-encoded as hex.
            LogUtils.e("解密CFB出错resource=",resource);
        }
        return DataUtils.byteToHexString(resourceBytes);
    }


    /**
     *  公有的AES加解密方法
     * @param cmd  加解密命令
     * @param resource  需要加解密的指令内容
     * @param lockKeyIndexHex  锁的密钥/向量编号，最后一个字节为密钥编号，倒数第二个字节为向量编号，十六进制字符串
     * @param lockcustomKey  自定义密钥
     * @return 返回加解密后的指令
     */
    public static String encryptAes(String cmd,String resource,String lockKeyIndexHex,String lockcustomKey){
        // A null command becomes "00", which matches no case, so the input is returned unchanged
        // instead of the string switch throwing NullPointerException.
        if (cmd==null){cmd="00";}
        byte[] bytesTmp;
        // lockKeyIndexHex must decode to at least two bytes: the last byte picks the key and the
        // one before it picks the IV. For example, "0309" gives bytes 0x03 and 0x09, so the key is
        // AES_KEY2 (9 % 7 = 2) and the IV is AES_IV3.
        bytesTmp = DataUtils.HexStringToArrayBytes(lockKeyIndexHex);
        switch (cmd){
            case "01": //一段用密钥库
                // & 0XFF turns the signed byte into 0 to 255, so the modulo never sees a negative
                // number. For example, byte 0xF0 becomes 240, and 240 % 7 = 2.
                resource=encryptCFBString(resource,getAesKey(bytesTmp[bytesTmp.length-1] & 0XFF),getAesIv(bytesTmp[bytesTmp.length-2] & 0XFF));
                break;
            case "02": //二段用户自己的密码
                // Only the IV comes from the table here. The key is the caller's hex, which must
                // decode to 16, 24 or 32 bytes or the result is null.
                resource=encryptCFBString(resource,DataUtils.HexStringToArrayBytes(lockcustomKey),getAesIv(bytesTmp[bytesTmp.length-2] & 0XFF));
                break;
            default:
                break;
        }

        return resource;
    }


    public static String decryptAes(String cmd,String resource,String lockKeyIndexHex,String lockcustomKey){
        if (cmd==null){cmd="00";}
        byte[] bytesTmp;
        bytesTmp = DataUtils.HexStringToArrayBytes(lockKeyIndexHex);
        switch (cmd){
            case "01": //一段用密钥库
                resource=decryptCFBStrring(resource,getAesKey(bytesTmp[bytesTmp.length-1] & 0XFF),getAesIv(bytesTmp[bytesTmp.length-2] & 0XFF));
                break;
            case "02": //二段用户自己的密码
                // A null custom key skips decryption and returns the input as it was.
                if (lockcustomKey!=null) {
                    resource=decryptCFBStrring(resource,DataUtils.HexStringToArrayBytes(lockcustomKey),getAesIv(bytesTmp[bytesTmp.length-2] & 0XFF));
                }
                break;
            default:
                break;
        }
        return resource;
    }

    /** 处理AES加密的指令串
     */
    public static String encryptCommandAes(String cmd, String resource) {
        if (cmd==null){cmd="00";}

        switch (cmd){
            case "01": //一段用密钥库
                // Both steps use AES_KEY0 and differ only in the IV: step "01" uses AES_IV0 and
                // step "02" uses AES_IV1.
                resource=encryptCFBString(resource,AES_KEY0,AES_IV0);
                break;
            case "02": //二段用密钥库
                resource=encryptCFBString(resource,AES_KEY0,AES_IV1);
                break;
            default:
                break;
        }
        return resource;
    }


    /** 处理AES解密的指令串
     */
    public static String decryptCommandAes(String cmd, String resource) {
        if (cmd==null){cmd="00";}
        switch (cmd){
            case "01": //一段用密钥库
                // Each case uses the same key and IV pair as the matching case in
                // encryptCommandAes, which is what restores the plaintext.
                resource=decryptCFBStrring(resource,AES_KEY0,AES_IV0);
                break;
            case "02": //二段用密钥库
                resource=decryptCFBStrring(resource,AES_KEY0,AES_IV1);
                break;
            default:
                break;
        }
        return resource;
    }

    /**
     * 根据编号，获取密钥
     */
    private static byte[] getAesKey(int KeyNo){
        byte[] keyTxt= new byte[16];
        // KeyNo % 7 folds any index onto the seven keys; for example, 7 gives AES_KEY0 and 13
        // gives AES_KEY6. Callers pass 0 to 255, so the default branch is not reached from them.
        switch (KeyNo%7) {
            case 0:
                keyTxt = AES_KEY0;
                break;
            case 1:
                keyTxt = AES_KEY1;
                break;
            case 2:
                keyTxt = AES_KEY2;
                break;
            case 3:
                keyTxt = AES_KEY3;
                break;
            case 4:
                keyTxt = AES_KEY4;
                break;
            case 5:
                keyTxt = AES_KEY5;
                break;
            case 6:
                keyTxt = AES_KEY6;
                break;
            default:
                break;
        }
        return keyTxt;
    }

    /**
     * 根据编号，获取向量
     */
    private static byte[] getAesIv(int KeyNo){
        byte[] ivTxt= new byte[16];
        // This uses the same folding as getAesKey, so index 8 picks AES_IV1.
        switch (KeyNo%7) {
            case 0:
                ivTxt = AES_IV0;
                break;
            case 1:
                ivTxt = AES_IV1;
                break;
            case 2:
                ivTxt = AES_IV2;
                break;
            case 3:
                ivTxt = AES_IV3;
                break;
            case 4:
                ivTxt = AES_IV4;
                break;
            case 5:
                ivTxt = AES_IV5;
                break;
            case 6:
                ivTxt = AES_IV6;
                break;
            default:
                break;
        }
        return ivTxt;
    }
}
