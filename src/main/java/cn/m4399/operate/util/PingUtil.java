/*
 * Measures round-trip time to a host by running the system ping command once and parsing its
 * output. ping returns -1 when PackageUtil.isNetworkAvailable is false, when the command cannot
 * start, or when no "time=" value is found.
 */
package cn.m4399.operate.util;

import android.content.Context;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 用于ping指定主机并获取延迟
 *
 */
public class PingUtil {

	public static int ping(Context context, String host) {
		int delay = -1;
		try {
			if (!PackageUtil.isNetworkAvailable(context)) {
				Logger.info("[Ping] sdk has not active network");
			} else {
				Runtime runtime = Runtime.getRuntime();
				// Sends a single packet (-c 1); -w bounds how long ping runs.
				Process process = runtime.exec("ping -c 1 -w 100 " + host, null, null);

				delay = parsePingOutput(process);
				process.destroy();
			}
		} catch (IOException e) {
			Logger.info("[Ping]Fail: IOException:" + e.getMessage());
		}
		return delay;
	}

	/**
	 * 解析ping命令的输出
	 *
	 * @return 延迟毫秒数,失败时为-1
	 */
	public static int parsePingOutput(Process process) {
		StringBuffer outbuf = new StringBuffer();
		int value = -1;
		try {
			InputStream input = process.getInputStream();
			boolean exited = false;
			long start = System.currentTimeMillis();
			while (!exited) {
				// Waits up to one second for output to appear. Once any output is available,
				// readLine keeps reading until the stream ends, and that inner loop is not bound
				// by this limit.
				if (System.currentTimeMillis() - start > 1000) {
					break;
				}
				if (input.available() > 0) {
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					String line;
					while ((line = br.readLine()) != null)
						outbuf.append(line);
					if (outbuf.toString().contains("time=")) {
						// Takes the text between "time=" and the first "ms" after it, so
						// "time=12.3 ms" gives 12.
						String delaystr = outbuf.substring(outbuf.indexOf("time=") + 5, outbuf.indexOf("ms", outbuf.indexOf("time=")));
						// The int cast truncates fractional milliseconds.
						value = (int) Double.parseDouble(delaystr);
					}
					exited = true;
				}
			}
		} catch (IllegalThreadStateException e) {
			Logger.info("[Ping]Fail: InterruptedException:" + e.getMessage());
		} catch (Exception e) {
			Logger.info("[Ping]doWaitFor(): unexpected exception - " + e.getMessage());
		}
		return value;
	}

}
