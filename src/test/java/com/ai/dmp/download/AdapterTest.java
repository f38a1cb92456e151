package com.ai.dmp.download;

import static org.junit.Assert.assertEquals;

import com.ai.dmp.download.adapter.DXYUNAdapter;
import com.ai.dmp.download.adapter.JSLTAdapter;
import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.util.DESCrypto;
import com.ai.dmp.download.util.JMUtil;

import org.junit.Test;

public class AdapterTest {

    static ParamBean bean(String pri, String day, String hour) {
        ParamBean pb = new ParamBean();
        pb.setTableName("dmp_upload_inter_tab_bh_tmp");
        pb.setProvince("jiangsu");
        pb.setProvider("lt");
        pb.setNetType("mobile");
        pb.setPri(pri);
        pb.setDay_id(day);
        pb.setHour_id(hour);
        return pb;
    }

    @Test
    public void jsltKeysAndFileNames() throws Exception {
        JSLTAdapter adapter = new JSLTAdapter();
        ParamBean hourly = bean("p", "20150715", "2015071523");
        ParamBean daily = bean(null, "20150715", null);
        assertEquals("p_js_inter_2015071523", adapter.getKeyPri(hourly));
        assertEquals("js_inter_20150715", adapter.getKeyPri(daily));
        assertEquals(Config.restKvurl + "js_inter_20150715-3", adapter.getValueUrl(daily, "3"));
        assertEquals("d/dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_2015071523_p_", adapter.getFileName("d/", hourly));
        assertEquals("d/dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_20150715", adapter.getFileName("d/", daily));
    }

    @Test
    public void dxyunKeysAndFileNames() throws Exception {
        DXYUNAdapter adapter = new DXYUNAdapter();
        ParamBean hourly = bean("p", "20150715", "2015071523");
        ParamBean daily = bean(null, "20150715", null);
        daily.setNetType(null);
        assertEquals("p-js_inter_2015071523", adapter.getKeyPri(hourly));
        assertEquals("js_inter_20150715", adapter.getKeyPri(daily));
        assertEquals("d/dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_2015071523.txt", adapter.getFileName("d/", hourly));
        assertEquals("d/dmp_upload_inter_tab_bh_tmp_lt_jiangsu_20150715.txt", adapter.getFileName("d/", daily));
    }

    @Test
    public void decryptionsOfKnownText() throws Exception {
        // "nmmdiA": key 'A' (65 % 32 = 1), "nmmdi" XOR 1 is "olleh", reversed "hello"
        assertEquals("hello", JMUtil.decrypt("bm1tZGlB"));
        assertEquals("hello", new DXYUNAdapter().decrypt("bm1tZGlB"));
        assertEquals("2", DESCrypto.decrypt("1ofbtUj5iro=", "CHANGEME"));
        assertEquals("u1\0011\002v1", DESCrypto.decrypt("rvvPh5h4Iac=", "CHANGEME"));
    }
}
