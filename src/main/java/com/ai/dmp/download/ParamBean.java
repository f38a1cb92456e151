package com.ai.dmp.download;

/**
 * 一次运行的参数（一天或一小时），未传入的参数保存为空串
 */
public class ParamBean {

    private String provider = "";
    private String province = "";
    private String startTime = "";
    private String endTime = "";
    private String action = "";
    private String pri = "";
    private String tableName = "";
    private String netType = "";
    private String day_id = "";
    private String hour_id = "";

    private static String value(String s) {
        return s == null ? "" : s;
    }

    public void copyBean(ParamBean pb) {
        setProvider(pb.getProvider());
        setProvince(pb.getProvince());
        setStartTime(pb.getStartTime());
        setEndTime(pb.getEndTime());
        setAction(pb.getAction());
        setPri(pb.getPri());
        setTableName(pb.getTableName());
        setNetType(pb.getNetType());
        setDay_id(pb.getDay_id());
        setHour_id(pb.getHour_id());
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = value(provider);
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = value(province);
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = value(startTime);
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = value(endTime);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = value(action);
    }

    public String getPri() {
        return pri;
    }

    public void setPri(String pri) {
        this.pri = value(pri);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = value(tableName);
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = value(netType);
    }

    public String getDay_id() {
        return day_id;
    }

    public void setDay_id(String day_id) {
        this.day_id = value(day_id);
    }

    public String getHour_id() {
        return hour_id;
    }

    public void setHour_id(String hour_id) {
        this.hour_id = value(hour_id);
    }
}
