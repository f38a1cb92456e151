package com.ai.dmp.download.util;

import com.ai.dmp.download.conf.Config;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 访问KV服务的REST客户端，连接池在第一次请求时创建，close后下次请求重新创建
 */
public class RestUtil {
    private static final Logger log = Logger.getLogger(RestUtil.class);

    private static CloseableHttpClient client;

    private static synchronized CloseableHttpClient getClient() {
        if (client == null) {
            int timeout = Config.kvTimeout * 1000;
            client = HttpClients.custom()
                    .setMaxConnPerRoute(Config.restThreadNum)
                    .setMaxConnTotal(Config.restThreadNum)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(timeout).setSocketTimeout(timeout).build())
                    .build();
        }
        return client;
    }

    // 返回应答内容，没有应答时返回null
    public static String get(String url) {
        try {
            CloseableHttpResponse response = getClient().execute(new HttpGet(url));
            try {
                return EntityUtils.toString(response.getEntity(), Config.charset);
            } finally {
                response.close();
            }
        } catch (IOException e) {
            log.error("访问KV服务失败！url=" + url + "，" + e.getMessage());
            return null;
        }
    }

    public static synchronized void close() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                log.error("关闭连接池失败！" + e.getMessage());
            }
            client = null;
        }
    }
}
