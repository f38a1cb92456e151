package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;

import java.util.TimerTask;

/**
 * 定时刷新访问token
 */
public class UpdateTokenTask extends TimerTask {

    public void run() {
        Config.adapter.initToken();
    }
}
