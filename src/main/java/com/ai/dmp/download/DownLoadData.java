package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;

import org.apache.log4j.Logger;

/**
 * 按线程数把key下标0..cnt-1分成连续的几段，每段一个DownLoadDataRun线程下载
 */
public class DownLoadData {
    private static final Logger log = Logger.getLogger(DownLoadData.class);

    private ParamBean paramBean = null;

    public DownLoadData(ParamBean paramBean) {
        this.paramBean = paramBean;
    }

    public void execute() throws Exception {
        int cnt = Config.adapter.getTabCnt(paramBean);
        int threadNum = Config.restThreadNum;

        Thread[] threads = new Thread[threadNum];
        for (int i = 0; i < threadNum; i++) {
            int start = cnt * i / threadNum;
            int end = cnt * (i + 1) / threadNum - 1;
            log.info("线程[" + i + "]下载下标" + start + "-" + end);
            threads[i] = new Thread(new DownLoadDataRun(paramBean, i, start, end));
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }

        Config.adapter.closeConnPool();
        log.info("下载完成！cnt=" + cnt);
    }
}
