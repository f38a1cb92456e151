package com.ai.dmp.download.util;

import com.ai.dmp.download.conf.Config;

/**
 * 解密KV数据，使用当前适配器的解密方法
 */
public class JMUtil {

    public static String decrypt(String s) throws Exception {
        return Config.adapter.decrypt(s);
    }
}
