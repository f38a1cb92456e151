/*
 * Parses key=value arguments into a ParamBean, expands its start/end range into one bean per day
 * or per hour, and blocks until Config.adapter reports that a bean's data is uploaded and
 * non-empty. getParamBeanList builds a template with getParamBean, then copies it for each time
 * step and validates each copy through Config.adapter.checkParam. wait polls the adapter, sleeping
 * Config.waitOut minutes between tries, and may change the shared static Config.restThreadNum.
 */
package com.ai.dmp.download.util;

import com.ai.dmp.download.ParamBean;
import com.ai.dmp.download.conf.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadUtil 
{
	private static final Log log = LogFactory.getLog(DownloadUtil.class);

	/**
	 * 等待数据
	 * 
	 * @param pb
	 * @throws Exception 
	 */
	public static void wait(ParamBean pb) throws Exception 
	{
		String tableName = pb.getTableName();
		String day = pb.getDay_id() ;
		
		int tabCnt;
		
		while (true) 
		{
			try
			{
				// The token is refreshed on every pass, before the upload and count checks use the
				// adapter.
				Config.adapter.initToken();
				
				if(!Config.adapter.isUploadFinish(pb))
				{
					log.info(new StringBuilder("数据未上传完成，等待").append(Config.waitOut).append("分钟！......").toString());
					// Sleep time is in milliseconds, so waitOut=5 gives 60*1000*5 = 300000 ms.
					Thread.sleep(60*1000*Config.waitOut) ;
					continue;
				}
				
				tabCnt = Config.adapter.getTabCnt(pb);
				log.info(tabCnt);
				if (tabCnt == 0) 
				{
					log.info(new StringBuilder("table[")
									   .append(tableName)
									   .append("],date[")
									   .append(day)
									   .append("]数量为0，等待")
									   .append(Config.waitOut)
									   .append("分钟！......")
									   .toString());
					
					Thread.sleep(60*1000*Config.waitOut) ;
				} 
				else 
				{
					// This writes a shared static, so later readers see the change: with tabCnt=3
					// and restThreadNum=4, restThreadNum becomes 1.
					if(tabCnt<=Config.restThreadNum)
						Config.restThreadNum=1;
					log.info(new StringBuilder("table[")
									   .append(tableName)
									   .append("],date[")
									   .append(day)
									   .append("]有数据，cnt=")
									   .append(tabCnt)
									   .append("，准备下载！")
									   .toString());
					break;
				}
			} 
			catch (Exception e) 
			{
				// Any exception from the adapter, including from initToken, is treated as "no
				// data" and retried after a sleep; only an interrupted or failed sleep ends the
				// process with status 1.
				e.printStackTrace();
				
				log.info(new StringBuilder("table[")
								   .append(tableName)
								   .append("],date[")
								   .append(day)
								   .append("]没有数据！！！等待")
								   .append(Config.waitOut)
								   .append("分钟！......")
								   .toString());
				
				try 
				{
					Thread.sleep(60*1000*Config.waitOut) ;
				} 
				catch (Exception ee) 
				{
					log.error(new StringBuilder("等待table[")
							  .append(tableName)
							  .append("],date[")
							  .append(day)
							  .append("]准备数据失败！退出程序").toString());
					
					System.exit(1);
				}
			}
		}
	}

	/**
	 * 判断时间字符串的合法性
	 * 
	 * @param time 时间字符串
	 * @return
	 */
	public static boolean isValidDate(String time) 
	{
		try 
		{
			SimpleDateFormat dateFormat = null;
			// A length other than 8 or 10, or a null time, leads to an exception that returns
			// false.
			if (time.length() == 8)
				dateFormat = new SimpleDateFormat("yyyyMMdd");
			else if (time.length() == 10) 
				dateFormat = new SimpleDateFormat("yyyyMMddHH");
			
			dateFormat.setLenient(false); // 指定日期严格解析，即 yyyyabcd 等将出现解析异常。
			dateFormat.parse(time);
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}

	/**
	 * 根据开始时间和结束时间，获取时间数组
	 * 
	 * @return
	 */
	public static List<ParamBean> getParamBeanList(String[] args) throws Exception 
	{
		List<ParamBean> paramList = new ArrayList<ParamBean>() ;
		
		ParamBean pb = getParamBean(args) ;
		
		SimpleDateFormat dateFormat = null ;
		Date start = null ;
		Date end = null ;
		int flag = 0 ;
		boolean isDay = true ;
		// Both bounds must have the same length; mixing a day with an hour is rejected.
		if (pb.getStartTime().length() == 8 && pb.getEndTime().length() == 8)
		{
			dateFormat = new SimpleDateFormat("yyyyMMdd") ;
			flag = Calendar.DAY_OF_YEAR ; 
		}
		else if (pb.getStartTime().length() == 10 && pb.getEndTime().length() == 10)
		{
			dateFormat = new SimpleDateFormat("yyyyMMddHH");
			flag = Calendar.HOUR_OF_DAY ;
			isDay = false ;	
		}
		else
			throw new Exception("不支持的时间格式！") ;
		
		start = dateFormat.parse(pb.getStartTime()) ;
		end = dateFormat.parse(pb.getEndTime()) ;

		Calendar c = Calendar.getInstance() ;
		c.setTime(start) ;
		// At least one bean is always added, even when start is after end. The end is included:
		// 20200101 to 20200103 gives three beans, and 2020010122 to 2020010201 gives four hourly
		// beans.
		while (true) 
		{
			ParamBean tempPb = new ParamBean() ;	// 这里需要再重新实例化一个，否则会被上一个对象修改，把之前放入的ParamBean对象进行覆盖
			tempPb.copyBean(pb) ;
			
			if (isDay)
			{
				tempPb.setDay_id(dateFormat.format(c.getTime())) ;
				tempPb.setHour_id(null) ;
			}
			else
			{
				String temp = dateFormat.format(c.getTime()) ;
				// The first eight characters of the hour string become its day, so hourly beans
				// keep day_id filled.
				tempPb.setDay_id(temp.substring(0, 8)) ;
				tempPb.setHour_id(temp) ;
			}
			
			
			c.add(flag, 1) ;// 按天或按小时递增
			
			Config.adapter.checkParam(tempPb) ;
			paramList.add(tempPb) ;
			

			// The calendar has already been advanced, so this checks whether the next step still
			// falls on or before end.
			if (c.getTime().compareTo(end) <= 0)
				continue ;
			else
				break ;
		}
		
		return paramList ;
	}
	
	/**
	 * 获取传入参数，替换并返回ParamBean对象
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public static ParamBean getParamBean(String[] args) throws Exception
	{
		ParamBean pb = new ParamBean() ;
		
		Map<String, String> map = new HashMap<String, String>() ;
		for (int i = 0; i < args.length; i++) 
		{
			// The -1 limit keeps a trailing empty value, so "pri=" maps to "", while "pri" maps to
			// null. With "a=b=c" only "b" is kept. For a repeated key the last value wins, and
			// unknown keys are ignored.
			String[] keyValue = args[i].split("=", -1) ;
			map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : null) ;
		}
		
		pb.setProvider(map.get("provider")) ;
		pb.setProvince(map.get("province")) ;
		pb.setStartTime(map.get("startTime")) ;
		pb.setEndTime(map.get("endTime")) ;
		pb.setAction(map.get("action")) ;
		pb.setPri(map.get("pri")) ;
		pb.setTableName(map.get("tableName")) ;
		pb.setNetType(map.get("netType")) ;
		
		return pb ;
	}
}
