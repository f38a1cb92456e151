package com.ai.dmp.download.adapter;

import com.ai.dmp.download.ParamBean;
import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.decoder.BASE64Decoder;
import com.ai.dmp.download.util.DESCrypto;
import com.ai.dmp.download.util.DownloadUtil;
import com.ai.dmp.download.util.JMUtil;
import com.ai.dmp.download.util.JsonUtil;
import com.ai.dmp.download.util.RestUtil;
import com.ai.dmp.download.util.StringUtil;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class DXYUNAdapter implements Adapter {

    String sign = "";

    public DXYUNAdapter() {
        log.info("即将下载的是电信云的KV数据！调用格式如下：");
        log.info("调用格式：java -jar xxx.jar xx=xx ...");
        log.info("必要参数:province=bj|sh|js|fj");
        log.info("必要参数：action=all|download|tohive");
        log.info("必要参数：tableName=hiveTable");
        log.info("必要参数：startTime=yyyymmdd[hh]");
        log.info("必要参数：endTime=yyyymmdd[hh]");
        log.info("必要参数：netType=GetMobRelNum");
        log.info("必要参数：provider=ctcc");

        String ref = Config.ref;
        String pwd = Config.pwd;
        String seed = DateFormatUtils.format(new Date(), "yyyyMMdd");
        sign = DigestUtils.md5Hex("ref=" + ref + "&password=" + DigestUtils.md5Hex(pwd) + "&seed=" + seed);
    }

    public void checkParam(ParamBean paramBean) {
        if (!"all".equals(paramBean.getAction()) && !"download".equals(paramBean.getAction())
                && !"tohive".equals(paramBean.getAction())) {
            log.info("动作参数不对，只能是all  tohive  download，而参入参数：" + paramBean.getAction());
            System.exit(0);
        }

        if (!Config.tabMap.containsKey(paramBean.getTableName())) {
            log.info("不包含该表！tablename=" + paramBean.getTableName());
            System.exit(0);
        }

        if (!DownloadUtil.isValidDate(paramBean.getStartTime()) || !DownloadUtil.isValidDate(paramBean.getEndTime())) {
            log.info("日期不合法");
            System.exit(0);
        }

        if ("".equals(paramBean.getProvince())) {
            log.info("缺少省份参数:province=beijing");
            System.exit(0);
        }
    }

    /**
     * 获取keyPri
     */
    public String getKeyPri(ParamBean paramBean) throws Exception {
        String tableAlias = Config.tabMap.get(paramBean.getTableName()).toString();
        String province = Config.provinceMap.get(paramBean.getProvince()).toString();

        if (tableAlias == null) {
            throw new Exception("请检查配置！tablename=" + paramBean.getTableName());
        }
        String keyPri = "";
        if (!"".equals(paramBean.getPri())) {
            keyPri += paramBean.getPri() + "-";
        }
        keyPri += province + "_" + tableAlias + "_" + paramBean.getDay_id();
        if (!"".equals(paramBean.getHour_id())) {
            keyPri += paramBean.getHour_id().substring(8, 10);
        }

        return keyPri;
    }

    public String getTabValue(String url, int seconds) throws Exception {
        String values = getTabValueTimeoutByTimes(url, seconds, Config.reget_num);

        if (Config.isDecrypt) {
            values = DESCrypto.decrypt(values, "CHANGEME");
        }

        return values;
    }

    public String getTabValueByOne(String url) throws Exception {
        String json = Config.restClient.get(url);
        if (json == null) {
            throw new Exception("获取数据错误！url=" + url);
        }

        return JsonUtil.getDxValue(json);
    }

    // 以秒为单位
    public String getTabValueTimeout(String url, int seconds) throws Exception {
        String result = null;

        ExecutorService pool = Executors.newFixedThreadPool(1);

        Future<String> future = pool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getTabValueByOne(url);
            }

        });
        try {

            result = future.get(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw e;
        } catch (TimeoutException e) {
            e.printStackTrace();
            future.cancel(true);
            throw e;
        } finally {
            pool.shutdown();
        }

        return result;
    }

    public String getTabValueTimeoutByTimes(String url, int seconds, int times) throws Exception {
        String result = null;

        try {
            result = getTabValueTimeout(url, seconds);
        } catch (TimeoutException | ExecutionException e) {
            if (times <= 0) throw e;
        }

        if (result == null) {
            for (int i = 0; i < times; i++) {
                try {
                    result = getTabValueTimeout(url, seconds);
                    break;
                } catch (TimeoutException | ExecutionException e) {
                    if (i == times - 1) throw e;
                    Thread.sleep(500L);
                }
            }
        }

        return result;
    }

    public boolean isUploadFinish(ParamBean paramBean) throws Exception {
        return true;
    }

    public String getValueUrl(ParamBean paramBean, String idx) throws Exception {
        String tableAlias = Config.tabMap.get(paramBean.getTableName()).toString();
        String inter = Config.tabProperty.get("inter").toString();

        if (tableAlias == null) {
            throw new Exception("请检查配置！tablename=" + paramBean.getTableName());
        }
        String url = Config.restKvurl.replace("{inter}", inter) + sign + ".json?key="
                + getKeyPri(paramBean) + "-" + idx;

        return url;
    }

    public int getTabCnt(ParamBean paramBean) throws Exception {
        String inter = Config.tabProperty.get("inter").toString();

        String ref = Config.ref;
        String pwd = Config.pwd;
        String seed = DateFormatUtils.format(new Date(), "yyyyMMdd");
        sign = DigestUtils.md5Hex("ref=" + ref + "&password=" + DigestUtils.md5Hex(pwd) + "&seed=" + seed);

        String url = Config.restKvurl.replace("{inter}", inter) + sign + ".json?key="
                + getKeyPri(paramBean);

        log.info(paramBean.getTableName() + " cnturl:" + url);

        String jsonStr = RestUtil.get(url);

        log.info("kv result ： " + jsonStr);

        if (jsonStr == null) {
            throw new Exception("获取表数量错误！tablename:" + paramBean.getTableName());
        }
        String total = JsonUtil.getDxValue(jsonStr);

        if (Config.isDecrypt) {
            total = DESCrypto.decrypt(total, "CHANGEME");
        }
        if (!StringUtil.isNumber(total)) {
            throw new Exception("获取表数量错误！tablename:" + paramBean.getTableName());

        }

        return Integer.valueOf(total);
    }

    public String decrypt(String strCryptograph) throws Exception {
        BASE64Decoder decoder = new BASE64Decoder();
        strCryptograph = new String(decoder.decodeBuffer(strCryptograph, Config.charset));
        String strReturn = new String();
        String strTemp = new String();

        // 最后一个字符为异或因子
        int intTemp = strCryptograph.charAt(strCryptograph.length() - 1);
        strTemp = strCryptograph.substring(0, strCryptograph.length() - 1);
        for (int i = 0; i < strTemp.length(); i++) {
            int intCrypt = strTemp.charAt(i);
            intCrypt = intCrypt ^ (intTemp % 32);
            strReturn += (char) intCrypt;
        }
        StringBuffer strRe = new StringBuffer(strReturn);
        strRe = strRe.reverse();
        return strRe.toString();
    }

    public String getFileName(String dic, ParamBean paramBean) {
        String fileName = dic + paramBean.getTableName();
        fileName += "_" + paramBean.getProvider();
        fileName += "_" + paramBean.getProvince();
        if (!"".equals(paramBean.getNetType())) {
            fileName += "_" + paramBean.getNetType();
        }
        if (!"".equals(paramBean.getHour_id())) {
            fileName += "_" + paramBean.getHour_id();
        } else {
            fileName += "_" + paramBean.getDay_id();
        }
        fileName += ".txt";
        return fileName;
    }

    public void closeConnPool() {
        Config.restClient.close();
    }

    public void initToken() {
    }

    public StringBuilder parseRows(ParamBean paramBean, String value, int index) throws Exception {
        String row = null;
        String[] rowsArr = value.split("\u0001");
        String[] colArr = null;
        StringBuilder resultBuilder = new StringBuilder("");
        String userId = rowsArr[0];
        if (rowsArr.length > 0) {
            for (int i = 1; i < rowsArr.length; i++) {
                resultBuilder.append(userId + "\t");
                row = rowsArr[i];
                if (Config.isDecrypt) {
                    row = JMUtil.decrypt(row);
                }
                colArr = row.split("\u0002", -1);

                for (int j = 0; j < colArr.length; j++) {
                    resultBuilder.append(colArr[j]);

                    if (j != colArr.length - 1) {
                        resultBuilder.append("\t");
                    }

                }
                resultBuilder.append("\n");
            }
        }
        System.out.println(resultBuilder.toString());
        return resultBuilder;
    }

    public StringBuilder parseData(ParamBean paramBean, String values, int index) throws Exception {
        String row = null;
        String[] valueArr = values.split("\u0003");
        StringBuilder resultBuilder = new StringBuilder("");

        for (String value : valueArr) {
            String[] rowsArr = value.split("\u0001", -1);
            String[] colArr = null;
            String userId = rowsArr[0];

            if (rowsArr.length > 0) {
                for (int i = 1; i < rowsArr.length; i++) {
                    resultBuilder.append(userId + "\t");
                    row = rowsArr[i];

                    colArr = row.split("\u0002", -1);

                    int j = 0;

                    String partition_flag = Config.tabProperty.get("partition_flag").toString();
                    // 分区字段值位于主键后第一个
                    if (!"none".equals(partition_flag) && !"null".equals(partition_flag)) {
                        resultBuilder.append(Config.getMapNoLog("pris.map").get(colArr[0]).toString());
                        resultBuilder.append("\t");
                        j = 1;
                    }

                    for (; j < colArr.length; j++) {
                        resultBuilder.append(colArr[j]);

                        if (j != colArr.length - 1) {
                            resultBuilder.append("\t");
                        }

                    }
                    resultBuilder.append("\n");
                }
            }
        }

        return resultBuilder;
    }

}
