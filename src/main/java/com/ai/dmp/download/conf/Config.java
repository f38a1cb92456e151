package com.ai.dmp.download.conf;

import com.ai.dmp.download.ParamBean;
import com.ai.dmp.download.adapter.Adapter;
import com.ai.dmp.download.util.RestUtil;

import java.util.Map;

/**
 * 全局配置，类加载时从conf/config.properties、conf/tab.map、conf/province.map读取一次
 */
public class Config extends AbstractConfig {

    public static String restKvurl;
    public static int kvTimeout;
    public static int reget_num;
    public static int restThreadNum;
    public static int waitOut;
    public static String dirSucdir;
    public static String dirErrdir;
    public static String hiveDatabase;
    public static boolean isDecrypt;
    public static String charset;
    public static String ref;
    public static String pwd;

    // 表名 -> key中的表简称
    public static Map<String, String> tabMap;
    // 省份 -> key中的省份编码
    public static Map<String, String> provinceMap;

    public static RestUtil restClient = new RestUtil();
    public static Adapter adapter;

    // 当前运行的参数和表属性，由Main设置
    public static ParamBean paramBean;
    public static Map<String, String> tabProperty;

    static {
        try {
            Map<String, String> conf = getMap("config.properties");
            restKvurl = conf.get("restKvurl");
            kvTimeout = Integer.parseInt(conf.get("kvTimeout"));
            reget_num = Integer.parseInt(conf.get("reget_num"));
            restThreadNum = Integer.parseInt(conf.get("restThreadNum"));
            waitOut = Integer.parseInt(conf.get("waitOut"));
            dirSucdir = conf.get("dirSucdir");
            dirErrdir = conf.get("dirErrdir");
            hiveDatabase = conf.get("hiveDatabase");
            isDecrypt = Boolean.parseBoolean(conf.get("isDecrypt"));
            charset = conf.get("charset");
            ref = conf.get("ref");
            pwd = conf.get("pwd");
            tabMap = getMap("tab.map");
            provinceMap = getMap("province.map");

            // 适配器最后创建，DXYUNAdapter的构造方法要读取ref和pwd
            adapter = (Adapter) Class.forName(Adapter.class.getPackage().getName() + "." + conf.get("adapter"))
                    .newInstance();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
