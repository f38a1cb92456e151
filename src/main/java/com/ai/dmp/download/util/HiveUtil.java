package com.ai.dmp.download.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 通过hive命令行执行hive语句：hive -e sql
 */
public class HiveUtil {
    private static final Logger log = Logger.getLogger(HiveUtil.class);

    public static void exec(String sql) throws Exception {
        Process process = new ProcessBuilder("hive", "-e", sql).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            log.info(line);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("执行hive语句失败！exitCode=" + exitCode + "，sql=" + sql);
        }
    }
}
