/*
 * Entry point that turns the arguments into ParamBeans through DownloadUtil and processes them in
 * order. For each bean it assigns Config.paramBean and Config.tabProperty, which are global state
 * read by the download and Hive classes, and then dispatches on the action. "all" downloads and
 * then starts a Hive load, "download" only downloads, and "tohive" only loads; any other action
 * does nothing.
 */
package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.util.DownloadUtil;

import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

public class Main {
    private static final Logger log = Logger.getLogger(Main.class);

    private static Timer timer;

    public static final String DOWNLOAD = "download";
    public static final String TOHIVE = "tohive";
    public static final String ALL = "all";

    public static void main(String[] args) throws Exception{
        String[] args1 = {
                "action=download",
                "",
                "tableName=dmp_upload_inter_tab_bh_tmp",
                "province=jiangsu",
                "startTime=2015071500",
                "endTime=2015071500",
                "provider=lt",
                "netType=mobile"
        };

        List<ParamBean> paramList = DownloadUtil.getParamBeanList(args);

        for (int i = 0; i < paramList.size(); i++) {
            Config.paramBean = paramList.get(i);
            Config.tabProperty = Config.getMap(Config.paramBean.getTableName());
            run(Config.paramBean);
        }
    }

    public static void run(ParamBean paramBean) throws Exception{

        String action = paramBean.getAction();
        if(ALL.equals(action)) {
            log.info("需要下载数据并上传到hive表！");

            // A daemon timer runs UpdateTokenTask every 60 seconds, first after 60 seconds, and
            // does not keep the JVM alive; it is cancelled once execute returns.
            timer = new Timer(true);
            timer.schedule(new UpdateTokenTask(), 1000 * 60L, 1000 * 60L);

            DownloadUtil.wait(paramBean);

            new DownLoadData(paramBean).execute();

            timer.cancel();

            // The Hive load runs on its own thread, so the loop moves on without waiting, while
            // that thread reads Config.tabProperty, which the loop reassigns for the next bean.
            new Thread(new LoadDataToHive(paramBean)).start();
        }else if(DOWNLOAD.equals(action)) {
            log.info("只下载数据到本地！");

            timer = new Timer(true);
            timer.schedule(new UpdateTokenTask(), 1000 * 60L, 1000 * 60L);

            DownloadUtil.wait(paramBean);

            new DownLoadData(paramBean).execute();

            timer.cancel();

        }else if(TOHIVE.equals(action)) {
            log.info("只上传数据到hive表！");
            new Thread(new LoadDataToHive(paramBean)).start();
        }
    }
}
