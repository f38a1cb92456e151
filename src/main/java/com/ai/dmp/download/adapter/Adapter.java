/*
 * Declares the contract a download source fulfils: building keys and value URLs from a ParamBean,
 * fetching values with a timeout and retries, counting rows, parsing and decrypting results,
 * naming output files and releasing connections.
 */
package com.ai.dmp.download.adapter;

import com.ai.dmp.download.ParamBean;

import org.apache.log4j.Logger;

public interface Adapter {
    /**
     * Interface fields are implicitly static and final, so every implementation logs through this
     * single logger.
     */
    public static Logger log = Logger.getLogger(Adapter.class);

    // 根据参数生成key前缀
    public String getKeyPri(ParamBean paramBean) throws Exception;


    public String getTabValue(String url ,int seconds) throws Exception;

    /**
     * In DXYUNAdapter, times counts retries after the first try, so times=2 allows up to three
     * attempts before the last failure is rethrown.
     */
    public String getTabValueTimeoutByTimes(String url ,int seconds,int times) throws Exception;

    /**
     * seconds bounds a single attempt; on timeout the task is cancelled and the exception
     * rethrown.
     */
    public String getTabValueTimeout(String url,int seconds) throws Exception;



    // 判断是否上传完毕
    public boolean isUploadFinish(ParamBean paramBean) throws Exception;

    //生成url
    public String getValueUrl(ParamBean paramBean, String idx) throws Exception;

    // 从电信获取表内拥有的数据量
    public int getTabCnt(ParamBean paramBean) throws Exception;

    // 从电信返回的结果中解析出一行一行的数据
    public StringBuilder parseData(ParamBean paramBean, String value, int index) throws Exception;

    // 解密字符串
    public String decrypt(String strCryptograph) throws Exception;

    // 生成文件名
    public String getFileName(String dic, ParamBean paramBean);

    // 关闭连接池
    public void closeConnPool();

    // 读取访问token
    public void initToken();

    /**
     * DXYUNAdapter exits the process on bad input instead of throwing.
     */
    public void checkParam(ParamBean paramBean);


}
