/*
 * Wraps the javax.crypto AES cipher for one-shot encryption and decryption in two modes: ECB with
 * no padding, and CFB with no padding and an explicit IV. The four byte-array methods build a new
 * Cipher on each call and do the actual work. The string methods take hex text, pick a key by
 * number from the fixed tables (and for CFB an IV with the same number), call the byte-array
 * methods, and return hex through DataUtils. The string methods catch exceptions and print them,
 * so their callers get a hex string back instead of an exception. The tables are only read after
 * class loading.
 */
package com.alvevel.tools;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//AES ECB/CFB加解密工具类
public class Aes {

    /**
     * 蓝牙协议里 ，AES加密有不同的密钥，向量，这里设有固定的多组（数据为占位值）。
     */
    private static final byte[] AES_KEY0 = new byte[16];
    /**
     * The keys are indexed 0 to 8 and are 16 bytes each, which selects AES-128. The CFB string
     * methods and getKeyNo reach only indices 0 to 6.
     */
    private static final byte[] AES_KEY1 = new byte[16];
    private static final byte[] AES_KEY2 = new byte[16];
    private static final byte[] AES_KEY3 = new byte[16];
    private static final byte[] AES_KEY4 = new byte[16];
    private static final byte[] AES_KEY5 = new byte[16];
    private static final byte[] AES_KEY6 = new byte[16];
    private static final byte[] AES_KEY7 = new byte[16];
    /**
     * AES_KEY7 and AES_KEY8 can be selected only through encryptStr and decryptStr.
     */
    private static final byte[] AES_KEY8 = new byte[16];

    /**
     * There is one IV for each CFB key number from 0 to 6. CFB needs exactly 16 bytes, the AES
     * block size, or Cipher.init throws.
     */
    private static final byte[] AES_IV0 = new byte[16];
    private static final byte[] AES_IV1 = new byte[16];
    private static final byte[] AES_IV2 = new byte[16];
    private static final byte[] AES_IV3 = new byte[16];
    private static final byte[] AES_IV4 = new byte[16];
    private static final byte[] AES_IV5 = new byte[16];
    private static final byte[] AES_IV6 = new byte[16];


    /**
     * .AES-One block  ECB方式
     */
    public static byte[] encrypt(byte[] key, byte[] content) throws Exception {
        // The key length decides the AES variant. Keys of 16, 24 or 32 bytes are accepted; any
        // other length makes init throw InvalidKeyException.
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        // With NoPadding, content must be a whole number of 16-byte blocks or doFinal throws
        // IllegalBlockSizeException. ECB encrypts each block separately and needs no IV.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, sk);
        byte[] encrypted = c.doFinal(content);
        return encrypted;
    }

    /**
     * .AES-One block  CFB方式
     */
    public static byte[] encryptCFB(byte[] key,byte[] iv, byte[] content) throws Exception {
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec=new IvParameterSpec(iv);
        // CFB without padding works as a stream, so the output is exactly as long as the input,
        // whatever its length.
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        // The same key and IV must later be passed to decryptCFB to recover the plaintext.
        c.init(Cipher.ENCRYPT_MODE, sk,ivParameterSpec);
        byte[] encrypted = c.doFinal(content);
        return encrypted;
    }

    /**
     * .AES-One block  ECB方式
     */
    public static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        // This uses the same transformation as encrypt, so the ciphertext must again be a multiple
        // of 16 bytes.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, sk);
        byte[] decrypted = c.doFinal(encrypted);
        return decrypted;
    }

    /**
     * .AES-One block  CFB方式
     */
    public static byte[] decryptCFB(byte[] key,byte[] iv, byte[] encrypted) throws Exception {
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec=new IvParameterSpec(iv);
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        // Only the mode flag differs from encryptCFB; key and IV are applied the same way.
        c.init(Cipher.DECRYPT_MODE, sk,ivParameterSpec);
        byte[] decrypted = c.doFinal(encrypted);
        return decrypted;
    }

    /**
     * <p>
     * AES CFB加密bytes
     * @param resource  十六进制字符串
     * @param KeyNo  密钥的编号 0-6
     * @return  十六进制字符串
     */
    public static String encrytCFBStr(String resource, int KeyNo) {
        //十六进制字符串转字节数组
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        //密钥
        byte[] key = new byte[16];
        //向量
        byte[] iv = new byte[16];
        //密文
        byte[] encrypted = new byte[resourceBytes.length / 2];
        //根据密钥编号 选择密钥
        switch (KeyNo) {
            // Numbers outside 0 to 6 match no case. In that case key keeps the fresh 16-byte array
            // allocated above, and no error is raised.
            case 0:
                key = AES_KEY0;
                break;
            case 1:
                key = AES_KEY1;
                break;
            case 2:
                key = AES_KEY2;
                break;
            case 3:
                key = AES_KEY3;
                break;
            case 4:
                key = AES_KEY4;
                break;
            case 5:
                key = AES_KEY5;
                break;
            case 6:
                key = AES_KEY6;
                break;
        }
        //根据向量编号 选择向量
        switch (KeyNo){
            // The IV is chosen by the same KeyNo, so key n is always paired with IV n. For
            // example, KeyNo 3 gives AES_KEY3 and AES_IV3.
            case 0:
                iv = AES_IV0;
                break;
            case 1:
                iv = AES_IV1;
                break;
            case 2:
                iv = AES_IV2;
                break;
            case 3:
                iv = AES_IV3;
                break;
            case 4:
                iv = AES_IV4;
                break;
            case 5:
                iv = AES_IV5;
                break;
            case 6:
                iv = AES_IV6;
                break;
        }
        //加密，并返回结果
        try {
            // Any exception here is printed and swallowed, for instance one caused by a key or IV
            // of the wrong length. encrypted then still holds the array allocated before the
            // switch.
            encrypted = encryptCFB(key, iv, resourceBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On success the hex output has as many digits as the input, because CFB without padding
        // keeps the byte length.
        return DataUtils.byteToHexString(encrypted);
    }

    /**
     * <p>
     * AES CFB解密bytes
     * @param resource  十六进制字符串
     * @param KeyNo  密钥的编号 0-6
     * @return  十六进制字符串
     */
    public static String decryptCFBStr(String resource, int KeyNo) {
        //十六进制字符串转字节数组
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        //解密指令串
        byte[] decrypted = new byte[resource.length() / 2];
        //向量
        byte[] iv = new byte[16];
        // The key is chosen before the IV, exactly as in encrytCFBStr, so decrypting with the same
        // KeyNo reverses that method.
        byte[] key = new byte[16];
        //根据密钥编号 选择密钥
        switch (KeyNo) {
            case 0:
                key = AES_KEY0;
                break;
            case 1:
                key = AES_KEY1;
                break;
            case 2:
                key = AES_KEY2;
                break;
            case 3:
                key = AES_KEY3;
                break;
            case 4:
                key = AES_KEY4;
                break;
            case 5:
                key = AES_KEY5;
                break;
            case 6:
                key = AES_KEY6;
                break;
        }
        //根据向量编号 选择向量
        switch (KeyNo){
            // The IV uses the same number as the key, so KeyNo 5 pairs AES_KEY5 with AES_IV5.
            case 0:
                iv = AES_IV0;
                break;
            case 1:
                iv = AES_IV1;
                break;
            case 2:
                iv = AES_IV2;
                break;
            case 3:
                iv = AES_IV3;
                break;
            case 4:
                iv = AES_IV4;
                break;
            case 5:
                iv = AES_IV5;
                break;
            case 6:
                iv = AES_IV6;
                break;
        }
        //解密，并返回结果
        try {
            // A failure is printed and swallowed. decrypted then keeps the array sized from half
            // the input's character count.
            decrypted = decryptCFB(key, iv, resourceBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A successful result has as many hex digits as the input.
        return DataUtils.byteToHexString(decrypted);
    }



    /**
     * 获取第几个密钥
     */
    public static String getKeyNo(int KeyNo) {
        // Returns the chosen key itself as hex, 32 digits for a 16-byte key. Numbers outside 0 to
        // 6 give the hex of this fresh array.
        byte[] key = new byte[16];
        switch (KeyNo) {
            case 0:
                key = AES_KEY0;
                break;
            case 1:
                key = AES_KEY1;
                break;
            case 2:
                key = AES_KEY2;
                break;
            case 3:
                key = AES_KEY3;
                break;
            case 4:
                key = AES_KEY4;
                break;
            case 5:
                key = AES_KEY5;
                break;
            case 6:
                key = AES_KEY6;
                break;

        }
        return DataUtils.byteToHexString(key);
    }

    /**
     * <p>
     * AES加密bytes
     */
    public static String encryptStr(String resource, int KeyNo) {
        // 32 hex digits make exactly one 16-byte block, which ECB with no padding requires. Longer
        // or shorter input gets the marker "00" and never reaches the cipher.
        if (!(resource.length()==32)){//若长度不为32，进行不处理并返回
            return "00";
        }
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        // This default result is what gets hex-encoded if encrypt throws.
        byte[] encrypted = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Unlike the CFB methods, this switch also covers numbers 7 and 8. Any other number keeps
        // the default key array.
        switch (KeyNo) {
            case 0:
                key = AES_KEY0;
                break;
            case 1:
                key = AES_KEY1;
                break;
            case 2:
                key = AES_KEY2;
                break;
            case 3:
                key = AES_KEY3;
                break;
            case 4:
                key = AES_KEY4;
                break;
            case 5:
                key = AES_KEY5;
                break;
            case 6:
                key = AES_KEY6;
                break;
            case 7:
                key = AES_KEY7;
                break;
            case 8:
                key = AES_KEY8;
                break;

        }

        try {
            // For example, a 32-digit input decodes to 16 bytes, one block, and comes back as 32
            // hex digits.
            encrypted = encrypt(key, resourceBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DataUtils.byteToHexString(encrypted);
    }

    /**
     * <p>
     * AES解密bytes
     */
    public static String decryptStr(String resource, int KeyNo) {
        // Decryption has the same single-block rule: exactly 32 hex digits, otherwise "00".
        if (!(resource.length()==32)){//若长度不为32，进行不处理并返回
            return "00";
        }
        byte[] resourceBytes = DataUtils.HexStringToArrayBytes(resource);
        byte[] encrypted = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The key numbering is the same as in encryptStr, so both methods must be given the same
        // KeyNo.
        switch (KeyNo) {
            case 0:
                key = AES_KEY0;
                break;
            case 1:
                key = AES_KEY1;
                break;
            case 2:
                key = AES_KEY2;
                break;
            case 3:
                key = AES_KEY3;
                break;
            case 4:
                key = AES_KEY4;
                break;
            case 5:
                key = AES_KEY5;
                break;
            case 6:
                key = AES_KEY6;
                break;
            case 7:
                key = AES_KEY7;
                break;
            case 8:
                key = AES_KEY8;
                break;

        }

        try {
            // A failure is printed, and the default 16-byte array is encoded instead of the
            // plaintext.
            encrypted = decrypt(key, resourceBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DataUtils.byteToHexString(encrypted);
    }
}
