/*
 * Fetches a URL over HTTP on a background thread and passes the response body to a Handler. The
 * caller sets htmlHandler, and optionally isTerminate, before calling start(). run() sends GET
 * requests, retries replies that are not 200, reads the body into one string, and posts it as
 * message what 1 under the key parseResult. Each caught exception also posts an empty message what
 * 0.
 */
package com.velterex.icweather.widget.classic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlParser extends Thread {
	
	public Context context;
	/**
	 * Must be set before start(), because run() posts to it with no null check.
	 */
	public Handler htmlHandler;
	public String parsing_url = "";
	/**
	 * When true at the end of run(), the result message is not sent.
	 */
	public boolean isTerminate = false;
	
	// 创建HttpClient对象
	HttpClient client = new DefaultHttpClient();
	
	public HtmlParser(String url) {
		parsing_url = url;
	}
	
	@Override
	public void run() {
		super.run();

		InputStream is = null;
		String html = "";
		int times = 0;
		
		try {
			while (true) {
				HttpGet get = new HttpGet(parsing_url);
				
				// 发送请求，得到响应
				HttpResponse httpResponse = client.execute(get);

				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				    HttpEntity httpEntity = httpResponse.getEntity();
				    // 获得流对象
				    is = httpEntity.getContent();
				} else {
					// 失败时等待一秒后重试，最多重试20次
					Thread.sleep(1000);
					// Allows up to 20 retries after the first failed request, one second apart;
					// after the 21st non-200 reply the loop falls through with no stream, so html
					// stays empty.
					if (++times <= 20) continue;
				}

				if (is!=null) {
					// 创建字符缓存区对象（BufferedReader）
					BufferedReader br = new BufferedReader(new InputStreamReader(is));

					// 从缓冲区对象中，逐行读取网页发送过来的数据并存放到StringBuilder，返回html
					String line = "";
					StringBuilder sb = new StringBuilder();

					while ((line = br.readLine()) != null) {
						// readLine drops line breaks, so the lines are joined with no separator.
						sb.append(line);
					}

					is.close();
					html = sb.toString();
				}
				break;
			}

		} catch (IllegalStateException e) {
			Log.e("HtmlParser IllegalStateException", e.toString());
			// Each catch posts what 0, then control still reaches the result message below, which
			// carries whatever html holds.
			htmlHandler.sendEmptyMessage(0);
			this.interrupt();
		} catch (ClientProtocolException e) {
			Log.e("HtmlParser ClientProtocolException", e.toString());
			htmlHandler.sendEmptyMessage(0);
			this.interrupt();
		} catch (InterruptedException e) {
			Log.e("HtmlParser InterruptedException", e.toString());
			htmlHandler.sendEmptyMessage(0);
			this.interrupt();
		} catch (IOException e) {
			Log.e("HtmlParser IOException", e.toString());
			htmlHandler.sendEmptyMessage(0);
			this.interrupt();
		}finally {

			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Shutting down the connection manager leaves client unusable, so each instance
			// fetches only once.
			client.getConnectionManager().shutdown();	// 关闭连接管理器并释放资源
		}

		Bundle bundle = new Bundle();
		bundle.putString("parseResult", html);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(bundle);
		
		if (false == isTerminate)
			htmlHandler.sendMessage(msg);
	}
	
}
