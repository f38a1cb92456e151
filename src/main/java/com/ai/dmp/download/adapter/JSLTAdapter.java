/*
 * Fetches per-user records from a key-value service over REST and splits each record into three
 * tab-separated output files, named by their "mt", "mot" and "um" tags. checkParam ends the
 * process on bad arguments. isUploadFinish opens the three output streams and reads a finish key.
 * getKeyPri builds the base key that getTabCnt and getValueUrl use. getTabValue fetches one value
 * with a timeout and retries. parseData then turns the value into rows through parseRows, and
 * writeFile appends them. The streams are shared instance state, so isUploadFinish has to run
 * before parseData.
 */
package com.ai.dmp.download.adapter;

import com.ai.dmp.download.ParamBean;
import com.ai.dmp.download.conf.AbstractConfig;
import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.decoder.BASE64Decoder;
import com.ai.dmp.download.util.DownloadUtil;
import com.ai.dmp.download.util.JMUtil;
import com.ai.dmp.download.util.RestUtil;
import com.ai.dmp.download.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 江苏联通KV数据适配器
 */
public class JSLTAdapter extends AbstractConfig implements Adapter {
	
	/**
	 * Output streams for the three record tags. isUploadFinish reopens them, and parseData writes
	 * to them through writeFile.
	 */
	FileOutputStream mt_out;
	FileOutputStream mot_out;
	FileOutputStream um_out;

	/**
	 * Logs the expected command-line arguments each time an instance is created.
	 */
	public JSLTAdapter() {
		log.info("即将下载的是江苏联通KV数据！调用格式如下：");
		log.info("调用格式：java -jar xxx.jar xx=xx ...");
		log.info("必要参数：action=all|download|tohive");
		log.info("必要参数：tableName=hiveTable");
		log.info("必要参数：startTime=yyyymmdd[hh]");
		log.info("必要参数：endTime=yyyymmdd[hh]");
		log.info("必要参数：province=js[简称]");
		log.info("必要参数：netType=mobile");
	}

	/**
	 * Each failed check logs a message and calls System.exit(0), so bad input ends the process
	 * with status zero instead of throwing. Province and net type are rejected only when they are
	 * exactly empty.
	 */
	@Override
	public void checkParam(ParamBean paramBean) {
		if (!"all".equals(paramBean.getAction())
				&& !"download".equals(paramBean.getAction())
				&& !"tohive".equals(paramBean.getAction())) {
			log.info("动作参数不对，只能是all  tohive  download，而参入参数："
					+ paramBean.getAction());
			System.exit(0);
		}
		if (!Config.tabMap.containsKey(paramBean.getTableName())) {
			log.info("不包含该表！tablename=" + paramBean.getTableName());
			System.exit(0);
		}

		if (!DownloadUtil.isValidDate(paramBean.getStartTime())
				|| !DownloadUtil.isValidDate(paramBean.getEndTime())) {
			log.info("日期不合法");	System.exit(0);
		}

		if ("".equals(paramBean.getProvince())) {
			log.info("缺少省份参数:province=js[简称]");
			System.exit(0);
		}
		if ("".equals(paramBean.getNetType())) {
			log.info("缺少网络类型参数:netType=mobile");
			System.exit(0);
		}

	}

	/**
	 * Base64-decodes the input, then XORs every character except the last with the last
	 * character's code mod 32, and reverses the result. Example: if the last character is 'A'
	 * (65), the key is 65 % 32 = 1, so 'c' (99) becomes 98 'b'.
	 */
	@Override
	public String decrypt(String strCryptograph) throws Exception {
		BASE64Decoder decoder = new BASE64Decoder();
		strCryptograph = new String(decoder.decodeBuffer(strCryptograph,Config.charset));

		String strReturn = new String();
		String strTemp = new String();
		int intTemp = strCryptograph.charAt(strCryptograph.length() - 1);
		// 密文最后一个字符作为密钥，其余部分为待解密内容
		strTemp = strCryptograph.substring(0, strCryptograph.length() - 1);
		for (int i = 0; i < strTemp.length(); i++) {
			int intCrypt = strTemp.charAt(i);
			intCrypt ^= intTemp % 32;
			strReturn += ((char) intCrypt);
		}
		StringBuffer strRe = new StringBuffer(strReturn);
		strRe = strRe.reverse(); // 把字符顺序倒一下
		return strRe.toString();
	}
	

	/**
	 * Reads the record count stored under the key from getKeyPri. A null or non-numeric reply
	 * throws instead of returning a default.
	 */
	@Override
	public int getTabCnt(ParamBean paramBean) throws Exception {
		String url = Config.restKvurl + getKeyPri(paramBean);
		log.info(paramBean.getTableName()+" cnturl:"+url);
		String reply = RestUtil.get(url);
		log.info("kv result ： " + reply);

		if (reply != null && StringUtil.isNumber(reply)) {
			return Integer.valueOf(reply);
		} else {
			throw new Exception("获取表数量错误！tablename:"+paramBean.getTableName());
		}
	}

	/**
	 * The value URL is the count key plus "-" and the index. For example, base key "p_q_t_h" and
	 * index "5" give restKvurl + "p_q_t_h-5".
	 */
	@Override
	public String getValueUrl(ParamBean paramBean, String idx) throws Exception {
		String tableAlias = Config.tabMap.get(paramBean.getTableName()).toString();
		if (tableAlias == null) {
			throw new Exception("请检查配置！tablename="+paramBean.getTableName());
		}
		String url = Config.restKvurl+getKeyPri(paramBean)+"-"+ idx;
		return url;
	}

	@Override
	public boolean isUploadFinish(ParamBean paramBean) throws Exception {
		
		String fileName = Config.adapter.getFileName(Config.dirSucdir, Config.paramBean);
		
		try {
			// The streams of the previous call are closed first. Opening these streams truncates the
			// files. parseData writes through them, so this method must run before any parsing.
			if (this.mt_out != null) this.mt_out.close();
			if (this.mot_out != null) this.mot_out.close();
			if (this.um_out != null) this.um_out.close();
			this.mt_out = new FileOutputStream(fileName+"mt");
			this.mot_out = new FileOutputStream(fileName+"mot");
			this .um_out = new FileOutputStream(fileName+"um");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		
		// The finish key is the hour id, or the day id when the hour is empty, with "_" and pri
		// appended when pri is set.
		String key = paramBean.getHour_id();
		if ("".equals(paramBean.getHour_id())) {
			key = paramBean.getDay_id();
		}
		if (!"".equals(paramBean.getPri())) {
			key += "_" + paramBean.getPri();
		}
		
		String url = Config.restKvurl + key;
		log.info("url:"+url);
		String reply = RestUtil.get(url);
		log.info("kv result ： " + reply);
		// The "nil" reply means the finish key is absent, so the upload is not finished yet.
		if (reply == null) {
			throw new Exception("获取结束标识错误！");
		}
		return !"nil".equals(reply);
	}

	/**
	 * Each call creates its own single-thread pool. A timeout cancels the task with interruption,
	 * and the finally block shuts the pool down on every path.
	 */
	@Override
	public String getTabValueTimeout(final String url, int seconds) throws Exception{
		String result = null;
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Future<String> future = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				return getTabValueByOne(url);
			}
		});
		try {
			result = future.get(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		} catch (ExecutionException e) {
			e.printStackTrace();
			throw e;
		} catch (TimeoutException e) {
			e.printStackTrace();
			future.cancel(true);
			throw e;
		}finally{
			pool.shutdown();
		}
		return result;
	}

	/**
	 * Tries once, then retries up to times more, sleeping 500 ms between retries. With times = 2,
	 * there are at most three attempts in total. Only timeouts and execution failures are retried;
	 * an interrupt propagates at once. result stays null only when the first attempt failed,
	 * because getTabValueByOne never returns null.
	 */
	@Override
	public String getTabValueTimeoutByTimes(String url,int seconds,int times) throws Exception{
		String result = null;
		try {
			result = getTabValueTimeout(url,seconds);
		} catch (TimeoutException | ExecutionException e) {
			if (times <= 0) throw e;
		}
		if (result==null) {
			for (int i = 0; i < times; i++) {
				try {
					result = getTabValueTimeout(url,seconds);
					break;
				} catch (TimeoutException | ExecutionException e) {
					if (i == times - 1) throw e;
					Thread.sleep(500);
					continue;
				}
			}
		}
		return result;
	}

	/**
	 * A null reply, "nil", or the loading message all throw. Inside getTabValueTimeout these
	 * throws surface as ExecutionException, so they trigger a retry.
	 */
	public String getTabValueByOne(String url) throws Exception {
		String reply = Config.restClient.get(url);
		if (reply!=null && !"nil".equals(reply)) {
			if ("LOADING Redis is loading the dataset in memory".equals(reply)) {
				throw new Exception("LOADING Redis is loading the dataset in memory. url="+url);
			} else {
				return reply;
			}
		} else {
			throw new Exception("获取数据错误！url="+url);
		}
	}

	@Override
	public String getTabValue(String url,int seconds) throws Exception {
		// The retry count comes from Config.reget_num.
		return this.getTabValueTimeoutByTimes(url, seconds, Config.reget_num);
	}

	/**
	 * Builds [pri_][provinceCode_]alias_(hour or day). For example, pri "p", province code "q",
	 * alias "t" and hour "h" give "p_q_t_h". An unconfigured province is logged and its part is
	 * left out.
	 */
	@Override
	public String getKeyPri(ParamBean paramBean) throws Exception {
		String tableAlias = Config.tabMap.get(paramBean.getTableName()).toString();
		if (tableAlias == null) {
			throw new Exception("请检查配置！tablename="+paramBean.getTableName());
		}
		String keyPri = "";
		if (!"".equals(paramBean.getPri())) {
			keyPri = paramBean.getPri() + "_";
		}
		try {
			keyPri += Config.provinceMap.get(paramBean.getProvince()).toString()+"_";
		} catch (Exception e) {
			log.info("未配置该省份简称："+paramBean.getProvince());
		}
		keyPri += tableAlias;
		if (!"".equals(paramBean.getHour_id())) {
			keyPri += "_" + paramBean.getHour_id();
		} else {
			keyPri += "_" + paramBean.getDay_id();
		}
		
		return keyPri;
	}

	/**
	 * The name joins table, provider, province, net type and the hour or day with "_". A non-empty
	 * pri adds "_pri_", so the suffixes from isUploadFinish follow directly.
	 */
	@Override
	public String getFileName(String dic, ParamBean paramBean) {
		String fileName = dic + paramBean.getTableName();
		fileName += "_" + paramBean.getProvider();
		fileName += "_" + paramBean.getProvince();
		fileName += "_" + paramBean.getNetType();
		if (!"".equals(paramBean.getHour_id())) {
			fileName += "_" + paramBean.getHour_id();
		} else {
			fileName += "_" + paramBean.getDay_id();
		}
		if (!"".equals(paramBean.getPri())) {
			fileName += "_" + paramBean.getPri() + "_";
		}
		return fileName;
	}

	/**
	 * Closes the shared REST client used by getTabValueByOne.
	 */
	@Override
	public void closeConnPool() {
		Config.restClient.close();
	}

	@Override
	public void initToken() {
	}
	
	/**
	 * Each \001-separated row becomes one line: userid, its \002-separated columns, then hour_id,
	 * all joined by tabs. For example, userid "u", value "a\002b", hour "h" and no partition give
	 * "u\ta\tb\th\n". Splitting with -1 keeps trailing empty columns.
	 */
	public StringBuilder parseRows(String userid,String value, String hour_id, boolean partition_flag) throws Exception {
		String row = null;
		String[] rowsArr = value.split("\001");
		String[] colArr = null;
		StringBuilder resultBuilder = new StringBuilder("");
		for (int i=0;i<rowsArr.length;i++) {
			resultBuilder.append(userid);
			resultBuilder.append("\t");
			row = rowsArr[i];
			colArr = row.split("\002",-1);
			
			int j = 0 ;
			// For partitioned tags, the first column is replaced by its lookup in "pris.map"
			// before the other columns are written.
			if (partition_flag) {
				resultBuilder.append(Config.getMapNoLog("pris.map").get(colArr[0]).toString());
				
				resultBuilder.append("\t");
				j = 1;
			}
			
			
			for (; j < colArr.length; j++) {
				resultBuilder.append(colArr[j]);
				if (j != colArr.length - 1) {
					resultBuilder.append("\t");
				}
			}
			resultBuilder.append("\t");
			resultBuilder.append(hour_id);
			resultBuilder.append("\n");
		}
		return resultBuilder;
	}

	/**
	 * Splits the value on \007: the first part is the user id and the second holds \005-separated
	 * tables. Each table splits on \006 into a tag, its rows and an hour. Tags other than the
	 * three known ones are skipped.
	 */
	@Override
	public StringBuilder parseData(ParamBean paramBean, String values,int index) throws Exception {
		
		if (Config.isDecrypt) {
			values = JMUtil.decrypt(values);
		}
		
		String row = null;
		String[] valueArr = values.split("\007");
		String userId = valueArr[0];
		StringBuilder resultBuilder = new StringBuilder("");

		String[] tabArr = valueArr[1].split("\005", -1);
		String[] colArr = null;
		
		for (int i=0;i<tabArr.length;i++) {
			row = tabArr[i];
			colArr = row.split("\006",-1);
			if ("mt".equals(colArr[0].toString())) {
				writeFile(this.parseRows(userId, colArr[1], colArr[2], false).toString(), this.mt_out);
			} else if ("mot".equals(colArr[0].toString())) {
				writeFile(this.parseRows(userId, colArr[1], colArr[2], true).toString(), this.mot_out);
			} else if ("um".equals(colArr[0].toString())) {
				writeFile(this.parseRows(userId, colArr[1], colArr[2], true).toString(), this.um_out);
			}				
		}
		
		
		// The rows have already gone to the files, so an empty builder is returned.
		return new StringBuilder();
	}

	/**
	 * Synchronized so that concurrent parseData calls on this adapter do not interleave writes to
	 * the shared streams. getBytes uses the platform default charset, and write errors are logged
	 * rather than thrown.
	 */
	public synchronized void writeFile(String value,FileOutputStream out){
		if (value != null) {
			try {
				out.write(value.getBytes());
				out.flush();
			} catch (Exception e) {
				log.error("写文件错误!"+e.getMessage()+"\n",e);
			}
		}
	}

}
