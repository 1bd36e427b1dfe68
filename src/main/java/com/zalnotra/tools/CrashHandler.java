/*
 * Writes uncaught exceptions to a text file and, the next time the handler is built, shows a
 * dialog and uploads the saved file. The file's path is stored under the preference key
 * "carsh-file-name". saveCrashInfoToFile sets that key, and the upload callbacks clear it, so a
 * pending report carries over restarts until the server accepts it. The constructor must run
 * before any crash you want recorded, because it only then installs itself as the default handler.
 */
package com.zalnotra.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeno.Config;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.utils.Tools;
import com.zalnotra.R;
import com.zalnotra.utils.DataUtil;
import com.zalnotra.utils.SharePreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManagerImpl;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	/**
	 * The handler that was installed before this one; crashes are passed on to it after logging,
	 * so the usual crash behavior still happens.
	 */
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	private Activity mActivity; 
	
	public CrashHandler(Activity activity){
		mActivity = activity;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();	
		String currentCrashFile = SharePreferenceUtil.getString(activity, "carsh-file-name", "");
		// An empty value means no report is pending, so the dialog and upload are skipped.
		if(!TextUtils.isEmpty(currentCrashFile)){
			showDialog(activity,currentCrashFile);
			UploadCarshFile(currentCrashFile,mActivity);
		}
		// Registration happens after the current default has been saved, so mDefaultHandler never
		// refers to this instance.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The file is written on the crashing thread before delegating, since the default handler
		// typically ends the process.
		saveCrashInfoToFile(ex);
		if(mDefaultHandler!=null)
			mDefaultHandler.uncaughtException(thread,ex);
	}
	
	 
	private void saveCrashInfoToFile(Throwable ex) {
		// Layout is the version and device header, then the "CarshLog:" label, then the stack
		// traces.
		StringBuffer sb = new StringBuffer();
		sb.append("\nUi-Version:"+Tools.getVersion(mActivity)+"\n");
		sb.append("Android-Version:"+Build.VERSION.RELEASE+"\n");
		sb.append("TalkSdk-Version:"+TKRoomManagerImpl.SDKVERSION+"\n");
		sb.append("AndroidPhone-Model:"+Build.BRAND+"--"+Build.MODEL+"\n\n");
		sb.append("CarshLog:");
		Writer writer = new StringWriter();
		try {
			writer.write(sb.toString());
		} catch (IOException e2) { 
			e2.printStackTrace();
		}
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Walks the cause chain and prints each cause's full trace after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		long timestamp = System.currentTimeMillis()/1000;
		// The name depends only on DataUtil.getSimpleDate, so a later crash with the same date
		// string overwrites the earlier file.
		String fileName = "crash-"+ DataUtil.getSimpleDate()+".txt";
		String path = "";
		//判断是否存在外部存储
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
		    path = FileUtils.getFilePath(mActivity.getApplicationContext(), "/talk/crash/");
		    final int MAX_LEN = 35*1024; //设置日志长度
		    File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The limit counts characters, not bytes; a 50000-character log keeps its first 35840
			// characters, which means the header and the top of the trace.
			result = result.length()>MAX_LEN?result.substring(0, MAX_LEN):result;
			try {
				FileOutputStream fos = new FileOutputStream(path+fileName);
				fos.write(result.getBytes());
				fos.close();
				// The key is only set after the write and close succeed; a failed write leaves the
				// previous value in place.
				SharePreferenceUtil.putString(mActivity, "carsh-file-name", path+fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both buttons only dismiss the dialog; the upload is started separately by the constructor.
	 */
	public void showDialog(Activity context,final String fileName) {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.nothing);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tk_layout_crash_dialog, null);
		View ll_root = layout.findViewById(R.id.rl_temp1);
		ll_root.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.bt_cancel_crash_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		layout.findViewById(R.id.bt_send_crash_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 300 dp, or 400 dp on a pad, and height is 220 dp; both are converted to pixels
		// with dp2px.
		int w   =   300  ;
		if(Tools.isPad(context))
			w = 400;
		float h = 220;
		params.width = KeyBoardUtil.dp2px(context,w);
		params.height = KeyBoardUtil.dp2px(context,h);
		window.setAttributes(params);
		dialog.show();
	}
	
	/**
	 * Sends the file as the multipart part "carsh-files" using its last path segment as the name.
	 * The URL is CRASH_URL, then the enterprise value, then "/", then that same name.
	 */
	private void UploadCarshFile(final String filename,final Activity activity){
		RequestParams params = new RequestParams(); 
		params.setContentEncoding("UTF-8"); 
		try { 
			File file = new File(filename); 
			// If the file is gone, the exception is caught and the request is still sent without
			// the part.
			params.put("carsh-files", file, "text/plan", filename.substring(filename.lastIndexOf("/")+1)); 
		} catch (FileNotFoundException e) {
			e.printStackTrace(); 
		} 
		AsyncHttpClient client = new AsyncHttpClient();
		// Pool has 2 core threads and up to 20, with a queue of 64; when the queue is full, the
		// oldest waiting task is dropped.
		client.setThreadPool(new ThreadPoolExecutor(2, 20, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(64), new ThreadPoolExecutor.DiscardOldestPolicy()));
		String uploadCarshUrl = Config.CRASH_URL + FunctionSetManage.getInstance().getCarshEnterprise()+"/"+filename.substring(filename.lastIndexOf("/")+1);
		client.put(activity,uploadCarshUrl,params, new JsonHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			//上传成功后删除本地日志
			new File(filename).delete();
			SharePreferenceUtil.putString(activity, "carsh-file-name", "");
		}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode,headers,responseString,throwable);
				// A 201 status that arrives through onFailure is still treated as delivered,
				// clearing the file and key just as onSuccess does.
				if(statusCode==201){
					new File(filename).delete();
					SharePreferenceUtil.putString(activity, "carsh-file-name", "");
				}
			}
		});
	}
}
