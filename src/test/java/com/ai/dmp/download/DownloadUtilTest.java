package com.ai.dmp.download;

import static org.junit.Assert.assertEquals;

import com.ai.dmp.download.util.DownloadUtil;

import java.util.List;

import org.junit.Test;

public class DownloadUtilTest {

    static String[] args(String startTime, String endTime) {
        return JobsTest.args("download", "dmp_upload_inter_tab_bh_tmp", startTime, endTime);
    }

    @Test
    public void dayRangeGivesOneRunPerDay() throws Exception {
        List<ParamBean> list = DownloadUtil.getParamBeanList(args("20150730", "20150801"));
        assertEquals(3, list.size());
        assertEquals("20150730", list.get(0).getDay_id());
        assertEquals("20150731", list.get(1).getDay_id());
        assertEquals("20150801", list.get(2).getDay_id());
        assertEquals("", list.get(2).getHour_id());
    }

    @Test
    public void hourRangeCrossesMidnight() throws Exception {
        List<ParamBean> list = DownloadUtil.getParamBeanList(args("2015071522", "2015071601"));
        assertEquals(4, list.size());
        String[] hours = {"2015071522", "2015071523", "2015071600", "2015071601"};
        for (int i = 0; i < hours.length; i++) {
            assertEquals(hours[i], list.get(i).getHour_id());
            assertEquals(hours[i].substring(0, 8), list.get(i).getDay_id());
        }
    }

    @Test(expected = Exception.class)
    public void mixedTimeFormatsAreRefused() throws Exception {
        DownloadUtil.getParamBeanList(args("20150715", "2015071500"));
    }
}
