package com.ai.dmp.download.util;

import com.ai.dmp.download.conf.Config;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES解密：密文为DES/ECB/PKCS5Padding加密结果的Base64编码，密钥为8字节
 */
public class DESCrypto {

    public static String decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(Config.charset))));
        return new String(cipher.doFinal(Base64.decodeBase64(text)), Config.charset);
    }
}
