package com.ai.dmp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.dmp.download.adapter.DXYUNAdapter;
import com.ai.dmp.download.adapter.JSLTAdapter;
import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.util.DownloadUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs as Main joins them, against stubs/RestKvServer.java and, for the loads, stubs/hive on PATH.
 */
public class JobsTest {

    static Process stub;
    static String kvUrl;
    static Path keys, out;
    StringWriter logText = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), logText);

    @BeforeClass
    public static void startStub() throws Exception {
        keys = Files.createTempDirectory("kv");
        out = Files.createTempDirectory("out");
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RestKvServer.java", "0",
                keys.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        kvUrl = "http://127.0.0.1:" + line.split("[ ,]")[2];
        Config.dirSucdir = out + "/suc_";
        Config.dirErrdir = out + "/err_";
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void captureLog() {
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void releaseLog() {
        Logger.getRootLogger().removeAppender(appender);
    }

    static void put(String key, String value) throws Exception {
        Files.write(keys.resolve(key), value.getBytes("UTF-8"));
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(out.resolve(name)), "UTF-8");
    }

    static String[] args(String action, String table, String startTime, String endTime, String... more) {
        String[] args = {"action=" + action, "tableName=" + table, "province=jiangsu", "startTime=" + startTime,
                "endTime=" + endTime, "provider=lt", "netType=mobile"};
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    static void useJslt() {
        Config.adapter = new JSLTAdapter();
        Config.restKvurl = kvUrl + "/kv/";
    }

    static void useDxyun() {
        Config.adapter = new DXYUNAdapter();
        Config.restKvurl = kvUrl + "/{inter}/";
    }

    @Test(timeout = 60000)
    public void jsltDownloadsTwoHours() throws Exception {
        useJslt();
        put("2015071523_p", "done");
        put("2015071600_p", "done");
        put("p_js_inter_2015071523", "2");
        put("p_js_inter_2015071523-0", "u1\007mt\006a\002b\00623\005mot\0061\002x\00623\005um\0062\002y\00623");
        put("p_js_inter_2015071600", "1");
        put("p_js_inter_2015071600-0", "u2\007mt\006c\002d\00600");

        Main.main(args("download", "dmp_upload_inter_tab_bh_tmp", "2015071523", "2015071600", "pri=p"));

        String file = "dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_";
        assertEquals("u1\ta\tb\t23\n", read("suc_" + file + "2015071523_p_mt"));
        assertEquals("u1\tnews\tx\t23\n", read("suc_" + file + "2015071523_p_mot"));
        assertEquals("u1\tvideo\ty\t23\n", read("suc_" + file + "2015071523_p_um"));
        assertEquals(Config.restKvurl + "p_js_inter_2015071523-1\n", read("err_" + file + "2015071523_p_"));
        assertEquals("u2\tc\td\t00\n", read("suc_" + file + "2015071600_p_mt"));
    }

    @Test(timeout = 60000)
    public void dxyunDownloadsADay() throws Exception {
        useDxyun();
        put("js_inter_20150714", "2");
        put("js_inter_20150714-0", "u1\0011\002v1\0012\002v2\003u2\0013\002v3");
        put("js_inter_20150714-1", "u3\0011\002v4");

        Main.main(args("download", "dmp_upload_inter_tab_bh_tmp", "20150714", "20150714"));

        assertEquals("u1\tnews\tv1\nu1\tvideo\tv2\nu2\tshop\tv3\nu3\tnews\tv4\n",
                read("suc_dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_20150714.txt"));
    }

    @Test
    public void tabCntRefusesAReplyThatIsNotANumber() throws Exception {
        useJslt();
        put("js_inter_20150713", "12a");
        ParamBean pb = DownloadUtil.getParamBeanList(args("download", "dmp_upload_inter_tab_bh_tmp", "20150713", "20150713")).get(0);
        try {
            Config.adapter.getTabCnt(pb);
            fail("a reply that is not a number was counted");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("获取表数量错误"));
        }
    }

    @Test
    public void jsltUploadFinishCheck() throws Exception {
        useJslt();
        Config.paramBean = DownloadUtil.getParamBeanList(args("download", "dmp_upload_inter_tab_bh_tmp", "2015071001", "2015071001")).get(0);
        assertFalse("no finish key, yet finished", Config.adapter.isUploadFinish(Config.paramBean));
        String sucdir = Config.dirSucdir;
        Config.dirSucdir = out + "/missing/suc_";
        try {
            Config.adapter.isUploadFinish(Config.paramBean);
            fail("the rows' files could not be opened, yet the check went on");
        } catch (java.io.FileNotFoundException e) {
        } finally {
            Config.dirSucdir = sucdir;
        }
    }

    @Test(timeout = 60000)
    public void failedFetchIsRetriedThenRaised() throws Exception {
        Config.adapter = new JSLTAdapter() {
            public String getTabValueByOne(String url) throws Exception {
                try {
                    return super.getTabValueByOne(url);
                } finally {
                    put("js_inter_20150709-0", "u1\007");
                }
            }
        };
        assertEquals("u1\007", Config.adapter.getTabValue(kvUrl + "/kv/js_inter_20150709-0", 10));

        useDxyun();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            Config.adapter.getTabValue("http://127.0.0.1:" + closed.getLocalPort() + "/x.json?key=k", 10);
            fail("a fetch that failed every time gave a value");
        } catch (ExecutionException e) {
        }
    }

    static void load(String table, String time) throws Exception {
        useJslt();
        Config.paramBean = DownloadUtil.getParamBeanList(args("tohive", table, time, time)).get(0);
        Config.tabProperty = Config.getMap(table);
        new LoadDataToHive(Config.paramBean).execute();
    }

    @Test
    public void loadsPartitionedTableThroughTemporaryTable() throws Exception {
        load("dmp_upload_inter_tab_bh_tmp", "2015071523");
        String sql = logText.toString();
        assertTrue(sql.contains("create table if not exists dmp_upload_inter_tab_bh_tmp_lt_tmp ( \n"
                + "user_id string, pri string, value string, hour string\n"
                + ")partitioned by (provider string, province string, day_id string, hour_id string)"));
        assertTrue(sql.contains("create table if not exists dmp_upload_inter_tab_bh_tmp ( \n"));
        assertTrue(sql.contains("LOAD DATA LOCAL INPATH '" + Config.dirSucdir
                + "dmp_upload_inter_tab_bh_tmp_lt_jiangsu_mobile_2015071523'\n"
                + "    OVERWRITE INTO TABLE dmp_upload_inter_tab_bh_tmp_lt_tmp \n"
                + "    PARTITION (provider = 'lt',province = 'jiangsu',day_id = 20150715,hour_id = 2015071523);"));
        assertTrue(sql.contains("insert overwrite table  dmp_upload_inter_tab_bh_tmp\n"
                + "partition(pri,province,day_id,hour_id)\n"
                + "select user_id, value, hour,pri,province,day_id,hour_id from dmp_upload_inter_tab_bh_tmp_lt_tmp\n"
                + "where day_id =20150715 and provider = 'lt' and province = 'jiangsu' and hour_id = 2015071523"));
    }

    @Test
    public void loadsTableWithoutPartitionFlagDirectly() throws Exception {
        load("dmp_upload_user_tab", "20150715");
        String sql = logText.toString();
        assertTrue(sql.contains("create table if not exists dmp_upload_user_tab ( \n"));
        assertTrue(sql.contains("    OVERWRITE INTO TABLE dmp_upload_user_tab \n"
                + "    PARTITION (provider = 'lt',province = 'jiangsu',day_id = 20150715);"));
        assertTrue(!sql.contains("_tmp") && !sql.contains("insert overwrite"));
    }

    @Test(timeout = 60000)
    public void allDownloadsThenLoads() throws Exception {
        useDxyun();
        put("js_user_20150712", "1");
        put("js_user_20150712-0", "u1\001v1");

        Main.main(args("all", "dmp_upload_user_tab", "20150712", "20150712"));

        String file = "dmp_upload_user_tab_lt_jiangsu_mobile_20150712.txt";
        assertEquals("u1\tv1\n", read("suc_" + file));
        while (!logText.toString().contains("LoadDataToDmp OK OK!")) {
            Thread.sleep(100);
        }
        assertTrue(logText.toString().contains("LOAD DATA LOCAL INPATH '" + Config.dirSucdir + file + "'"));
    }
}
