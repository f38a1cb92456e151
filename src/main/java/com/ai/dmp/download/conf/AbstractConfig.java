package com.ai.dmp.download.conf;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取conf目录下key=value格式的配置文件
 */
public abstract class AbstractConfig {
    private static final Logger logger = Logger.getLogger(AbstractConfig.class);

    public static final String CONF_DIR = "conf/";

    public static Map<String, String> getMap(String name) throws Exception {
        logger.info("读取配置文件：" + CONF_DIR + name);
        return getMapNoLog(name);
    }

    public static Map<String, String> getMapNoLog(String name) throws Exception {
        Properties properties = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(CONF_DIR + name), "UTF-8");
        try {
            properties.load(reader);
        } finally {
            reader.close();
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key).trim());
        }
        return map;
    }
}
