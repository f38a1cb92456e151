/*
 * Fetches a contiguous, inclusive range of record indices through Config.adapter, one request per
 * index, parses each value and appends it to a success file while failed URLs go to an error file.
 * run calls init itself to open both files before the loop. It logs progress every 100 successes.
 * In finally, isFinished is set and both streams are closed, whether the range completes or init
 * throws, so a caller can poll isFinished.
 */
package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DownLoadDataRun implements Runnable {

    private static final Logger log = Logger.getLogger(DownLoadDataRun.class);

    private boolean isFinished = false;

    private ParamBean paramBean = null;

    int idx = 0;

    /**
     * Inclusive index bounds; batchSize is end - start + 1.
     */
    int start = 0, end = 0;

    FileOutputStream sucOut, errOut;

    public DownLoadDataRun(ParamBean paramBean,int idx, int start, int end) {

        this.paramBean = paramBean;
        this.idx = idx;
        this.start = start;
        this.end = end;

    }

    public void run() {
        try {

            init();

            String url = null;
            String value = null;
            // Starts at 1 and is checked before the write, so each logged percentage already
            // counts the current item: start=0, end=999 gives batchSize 1000 and 10.0% at sucCount
            // 100.
            int sucCount = 1;
            int batchSize = end - start + 1;
            float percent = 0.f;
            for (int i = start; i <= end; i++) {
                try {
                    url = Config.adapter.getValueUrl(paramBean,i+"");

                    value = Config.adapter.getTabValue(url, Config.kvTimeout);

                    if (sucCount % 100 == 0) {
                        percent = sucCount * 100f / batchSize;
                        log.info(this + ",thread[" + idx + "] finished " + percent + "%");
                    }

                    writeFile(value, i, sucOut, errOut);

                    sucCount++;
                } catch (Exception e) {
                    log.error("" + url);
                    // Locks on the class, so error writes from every instance are serialized,
                    // unlike writeFile, which locks only this instance.
                    synchronized (DownLoadDataRun.class) {
                        errOut.write((url + "\n").getBytes());
                        errOut.flush();
                    }

                }
            }

            log.info(this + ",thread[" + idx + "] finished 100%");
        } catch (Exception e) {
            log.error(this + ",thread[" + idx + "", e);
        } finally {
            isFinished = true;

            if (sucOut != null)
                try {
                    sucOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (errOut != null)
                try {
                    errOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public void init() throws Exception {
        String fileName = Config.adapter.getFileName(Config.dirSucdir,paramBean);
        String errFileName = Config.adapter.getFileName(Config.dirErrdir,paramBean);

        log.info("sucfile:" + fileName);
        log.info("errFile:" + errFileName);

        try {

            // Opened in append mode, so a rerun adds to existing files instead of truncating them.
            sucOut = new FileOutputStream(fileName, true);
            errOut = new FileOutputStream(errFileName, true);
        } catch (Exception e) {
            log.error("" + e.getMessage(), e);
            throw e;
        }
    }



    /**
     * The idx parameter receives the loop index and hides the thread-number field; a parse failure
     * is only logged, so the row is dropped without an error-file entry.
     */
    public synchronized void writeFile(String value, int idx, FileOutputStream sucOut,
                                       FileOutputStream errOut) {
        try {
            sucOut.write(Config.adapter.parseData(paramBean,value,idx).toString().getBytes());

        } catch (Exception e) {
            log.error(("" + e.getMessage())+"\n",e);
        }
    }




    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Log prefix of the table name plus hour_id, or day_id when hour_id is null or empty.
     */
    public String toString() {
        StringBuilder strBuilder = new StringBuilder(paramBean.getTableName() + "");
        if(paramBean.getHour_id() != null && !"".equals(paramBean.getHour_id())) {
            strBuilder.append("-").append(paramBean.getHour_id());
        }else {
            strBuilder.append("-").append(paramBean.getDay_id());
        }
        return strBuilder.toString();
    }
}
