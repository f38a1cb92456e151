/*
 * Loads the downloaded success file into Hive for the table described by the ParamBean and
 * Config.tabProperty. execute first creates tables, then loads. When partition_flag is not "none",
 * the file goes into a staging table named table_provider_tmp under a static partition, and
 * dynamicPartition copies it into the final table with dynamic partitions. Otherwise it loads
 * straight into the final table. All SQL is built as text and run through HiveUtil.exec.
 */
package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.util.HiveUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadDataToHive implements Runnable {

    private static final Log log = LogFactory.getLog(LoadDataToHive.class);

    ParamBean paramBean = null;

    List<String> colList = new ArrayList<String>();
    List<String> partitionList = new ArrayList<String>();

    public LoadDataToHive(ParamBean paramBean) {
        this.paramBean = paramBean;
    }

    /**
     * Exceptions are only printed, so a thread started by Main shows a failure solely as a stack
     * trace.
     */
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute() throws Exception{
        createHiveTable();

        loadToTable();

        log.info("LoadDataToDmp OK OK!");
    }


    public void createHiveTable() throws Exception{

        String database = Config.hiveDatabase;

        // Only the staging table uses the columns_tmp and partitions_tmp definitions.
        if(!"none".equals(Config.tabProperty.get("partition_flag").toString().trim())) {

            //创建临时分区表
            String hivesql = "";

            hivesql += "\nuse " + database + ";\n";

            hivesql += "create table if not exists " + paramBean.getTableName() + "_" + paramBean.getProvider() + "_tmp ( \n";
            hivesql += Config.tabProperty.get("columns_tmp").toString() + "\n";
            hivesql += ")partitioned by (" + Config.tabProperty.get("partitions_tmp") + ") \n";
            // Both tables store plain text with fields split on tab.
            hivesql += "ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' \n";
            hivesql += "STORED AS TextFile ;\n";

            HiveUtil.exec(hivesql);
        }

        //创建最终分区表
        String hivesql = "";

        hivesql += "\nuse " + database + ";\n";

        hivesql += "create table if not exists " + paramBean.getTableName() + " ( \n";
        hivesql += Config.tabProperty.get("columns").toString() + "\n";
        hivesql += ")partitioned by (" + Config.tabProperty.get("partitions") + ") \n";
        hivesql += "ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' \n";
        hivesql += "STORED AS TextFile ;\n";

        HiveUtil.exec(hivesql);

        log.info("createHiveTable end!");
    }

    public void loadToTable() throws Exception{

        String database = Config.hiveDatabase;

        String filename = Config.adapter.getFileName(Config.dirSucdir,paramBean);

        if(!"none".equals(Config.tabProperty.get("partition_flag").toString().trim())) {
            String hivesql = "\n";
            hivesql += "use " + database + ";\n";

            // LOCAL INPATH reads the file from the machine running the Hive client, and OVERWRITE
            // replaces that partition's existing contents, so a rerun replaces rather than
            // duplicates.
            hivesql += "LOAD DATA LOCAL INPATH '" + filename + "'\n";
            hivesql += "    OVERWRITE INTO TABLE " + paramBean.getTableName() + "_" + paramBean.getProvider() + "_tmp \n";
            hivesql += "    PARTITION (" + getPartition() + ");\n";

            HiveUtil.exec(hivesql);

            dynamicPartition();
        }else {
            String hivesql = "\n";
            hivesql += "use " + database + ";\n";

            hivesql += "LOAD DATA LOCAL INPATH '" + filename + "'\n";
            hivesql += "    OVERWRITE INTO TABLE " + paramBean.getTableName() + " \n";
            hivesql += "    PARTITION (" + getPartition() + ");\n";

            HiveUtil.exec(hivesql);

        }

        log.info("loadToTable end!");
    }

    public void dynamicPartition() throws Exception {

        String database = Config.hiveDatabase;

        String hivesql = "\n";
        hivesql += "use " + database + ";\n";

        // Nonstrict mode lets every partition column be dynamic, since the insert names no static
        // partition value.
        hivesql += "set hive.exec.dynamic.partition=true;\n";
        hivesql += "set hive.exec.dynamic.partition.mode=nonstrict;\n";

        hivesql += "insert overwrite table  " + paramBean.getTableName() + "\n";
        // The partition column names are appended after select_value so they come last in the
        // select, matching the dynamic partition list.
        hivesql += "partition(" + splitColumn(Config.tabProperty.get("partitions").toString()) + ")\n";
        hivesql += "select " + Config.tabProperty.get("select_value") + "," +splitColumn(Config.tabProperty.get("partitions").toString())+ " from " + paramBean.getTableName() + "_" + paramBean.getProvider() + "_tmp\n";
        // Restricts the copy to the batch just loaded into staging; day_id is inserted unquoted,
        // while provider and province are quoted.
        hivesql += "where day_id =" + paramBean.getDay_id() + " ";
        hivesql += "and provider = '" + paramBean.getProvider() + "' ";
        hivesql += "and province = '" + paramBean.getProvince() + "' ";
        // The hour filter is added only when hour_id is non-empty.
        if (!"".equals(paramBean.getHour_id())) {
            hivesql += "and hour_id = " + paramBean.getHour_id() + "\n";
        }

        HiveUtil.exec(hivesql);

        log.info("dynamicPartition end!");
    }

    /**
     * Builds a static partition spec from non-empty fields. For example, provider "a", province
     * "b", day_id "d" and empty hour_id give "provider = 'a',province = 'b',day_id = d".
     */
    private String getPartition() {
        String partition = "";

        if (!"".equals(paramBean.getProvider())) {
            partition = "provider = '" + paramBean.getProvider() + "'" + ",";
        }
        if (!"".equals(paramBean.getProvince())) {
            partition += "province = '" + paramBean.getProvince() + "'" + ",";
        }
        if (!"".equals(paramBean.getDay_id())) {
            partition += "day_id = " + paramBean.getDay_id();
        }
        if (!"".equals(paramBean.getHour_id())) {
            partition += ",hour_id = " + paramBean.getHour_id();
        }

        return partition;
    }

    /**
     * Reduces a column definition list to its names: runs of spaces collapse to one, the text is
     * split on commas, and the first word of each part is kept. For example, "day_id string,
     * hour_id  string" becomes "day_id,hour_id".
     */
    private String splitColumn(String str){
        while (str.contains("  ")){
            str = str.replace("  ", " ");}
        String rtn = "";
        for (String s : str.trim().split(",")){
            rtn += s.trim().split(" ")[0]+",";
        }
        // Drops the trailing comma left by the loop.
        rtn = rtn.substring(0, rtn.length()-1);
        return rtn;
    }
}
