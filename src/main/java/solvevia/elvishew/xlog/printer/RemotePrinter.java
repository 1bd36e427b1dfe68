/*
 * Sends every printed log line as a structured record through a log producer client that is built
 * lazily on the first println, using the context, peer id, room serial and host stored by the
 * static setValue. It also manages a "tklogstemp" folder under the app's external files directory.
 * createLogFile opens a new timestamped text file there, spliteLogFile cuts files over 300 KiB
 * into numbered parts, and rollRemoveLogFile trims the folder down to its newest files. upLoadLog
 * posts gzipped, newline-joined JSON to the host and clears the given file when the reply carries
 * code 0. The static fields and the class-level lock are shared by every instance, and setValue
 * must run before println can send anything.
 */
package solvevia.elvishew.xlog.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.velmeren.utils.AsyncHttpURLConnection;
import com.velmeren.utils.GZIP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvevia.aliyun.sls.android.producer.LogProducerClient;
import solvevia.aliyun.sls.android.producer.LogProducerConfig;
import solvevia.aliyun.sls.android.producer.LogProducerException;
import solvevia.elvishew.xlog.LogLevel;

/**
 * Log sink that forwards each line to the producer client; the same instance also holds the
 * temp-file and upload-timer helpers.
 */
public class RemotePrinter implements Printer
{
    public LogProducerClient logClient;


    private static RemotePrinter Instance;
    /**
     * Creates the shared instance on first call inside a class lock; the constructor is public, so
     * separate instances can still be made, and they all share the static fields.
     */
    public static RemotePrinter getInstance(){
        if (Instance == null){
            synchronized (RemotePrinter.class){
                if (Instance == null){
                    Instance = new RemotePrinter();
                }
            }
        }

        return Instance;
    }

    private static volatile Context applicationContext;
    private static String peerId;
    private static String serial;
    private static String _host = "";
    /**
     * Values are stored statically, so they apply to every instance. Until a non-null context is
     * set, initAliyun returns false and println drops each line, retrying on the next call.
     */
    public  static void setValue(Context context,String mPeerId,String roomSerial,String host){
        applicationContext = context;
        peerId = mPeerId;
        serial = roomSerial;
        _host = host;
    }

    public String endpoint = "log-global.aliyuncs.com";        // SLS日志服务的域名
    public String project = "tk-client-log";            // 存储日志的project
    public String logstore = "log-androidstore";        // 存储日志的logstore

    String buildSerial;
    public String source;
    public final static int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
    public final static int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;
    /**
     * Random per instance; used as the device id only when ANDROID_ID is empty.
     */
    public String uuid = UUID.randomUUID().toString();
    public boolean isAsyncGetIp = false;
    private boolean inited = false;

    /**
     * Logs only the two upload result codes; any other message falls through to the default
     * handling.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLER_MESSAGE_UPLOAD_FAILED:
                    Log.e("RemotePrinter","upload log error");
                    break;
                case HANDLER_MESSAGE_UPLOAD_SUCCESS:
                    Log.i("RemotePrinter","upload log success");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Device id starts as "SERIAL" plus the build serial; a serial of "unknown" gives
     * "SERIALunknown", which initAliyun later replaces.
     */
    public RemotePrinter(){
        buildSerial = android.os.Build.SERIAL;
        source = "SERIAL" + buildSerial;
    }
    /**
     * Returns false without a context and leaves inited false, so the next println tries again. A
     * serial-based source that is blank or "unknown" becomes "ANDROID_ID"+id, or "UUID"+uuid when
     * the id is empty.
     */
    private boolean initAliyun(){
        if(applicationContext != null) {
            if (source.equals("SERIAL") || source.equals("SERIALunknown")) {
                String ANDROID_ID = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (ANDROID_ID.isEmpty()) {
                    source = "UUID" + uuid;
                } else {
                    source = "ANDROID_ID" + ANDROID_ID;
                }

            }
            try {
                // Topic and device tag are read once here, so a later setValue with a different
                // host does not change a client that is already built.
                LogProducerConfig config = new LogProducerConfig(endpoint, project, logstore, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
                config.setTopic(_host);     // 日志主题
                config.addTag("device_id", source);// 上传日志携带的固定标签
                config.setPacketLogBytes(1048576);      // 单个日志包最大大小
                config.setPacketLogCount(1024);         // 单个日志包中日志个数最大值
                config.setPacketTimeout(3000);          // 日志发送超时时间，单位ms
                config.setMaxBufferLimit(64 * 1024 * 1024);  // 日志发送缓存最大大小
                config.setSendThreadCount(1);           // 并发发送日志线程数
                config.setPersistent(1);                // 开启本地缓存
                // The persistent buffer lives in internal storage, apart from the external
                // tklogstemp folder handled below.
                config.setPersistentFilePath(applicationContext.getFilesDir()+"/log.dat");
                // 本地缓存的文件名
                config.setPersistentForceFlush(1);      // 每次写本地缓存都落盘
                config.setPersistentMaxFileCount(10);   // 本地缓存文件个数
                config.setPersistentMaxFileSize(1024 * 1024);   // 每个本地缓存文件大小
                config.setPersistentMaxLogCount(64 * 1024); // 本地缓存最多缓存的日志条数
                config.setConnectTimeoutSec(10);    // 网络连接超时时间，单位秒
                config.setSendTimeoutSec(10);       // 网络发送超时时间，单位秒
                config.setDestroyFlusherWaitSec(2); // destroy时等待刷新线程结束的时间
                config.setDestroySenderWaitSec(2);  // destroy时等待发送线程结束的时间
                config.setCompressType(1);              // 日志传输使用的压缩类型
                config.setNtpTimeOffset(3);           // NTP时间偏移
                config.setMaxLogDelayTime(7 * 24 * 60 * 60); // 最大日志时延值，单位：秒

                config.setDropDelayLog(0);              // 延时日志过滤
                config.setDropUnauthorizedLog(0);       // 非法日志过滤

                logClient = new LogProducerClient(config);
                // Set only after the client is built, so a thrown LogProducerException leaves the
                // next println to retry.
                inited = true;
                return true;
            } catch (LogProducerException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }



    @Override
    public void println(int logLevel, String tag, String msg, String fileName, int line)
    {
        // Locks on the class object, so lazy init and addLog are serialized across all instances
        // and threads.
        synchronized (RemotePrinter.class) {
            if(!inited){
                boolean ret = initAliyun();
                if(ret == false){
                    return;
                }
            }

            solvevia.aliyun.sls.android.producer.Log log = new solvevia.aliyun.sls.android.producer.Log();
            log.putContent("serial", serial);
            log.putContent("peerid", peerId);
            // A new formatter is made per call, so it is never shared across threads; "SS" pads
            // milliseconds to at least two digits, so 7 ms prints "07" and 123 ms prints "123", in
            // the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String  str = formatter.format(curDate);
            log.putContent("ts", str);
            log.putContent("level", LogLevel.getLevelName(logLevel));
            log.putContent("log", msg);
            log.putContent("file", fileName);
            log.putContent("line", String.valueOf(line));
            // Queued, not sent at once; the client batches up to 1024 logs or 1 MiB per packet and
            // sends on one thread.
            logClient.addLog(log);
        }
    }

    private OutputStreamWriter streamWriter = null;
    private FastDateFormat dateFormat = null;
    private File currentFile = null;
    /**
     * Gate for createLogFile: once a file is opened, no other file is made until clearLogs sets it
     * back to true.
     */
    private boolean isCreate = true;
    private String currentfilePath;

    /**
     * Builds a name of the form serial%peerId_timestamp_tempLog.txt, so serial "R1" and peer "p9"
     * give "R1%p9_<time>_tempLog.txt". Returns false with no context, no external directory, a
     * name already used within the same second, or a closed gate.
     */
    private boolean createLogFile(){
        if (applicationContext == null){
            return  false;
        }
        // "H" is not padded, so hour 9 appears as "9" and hour 14 as "14".
        dateFormat = FastDateFormat.getInstance("yyyy-MM-dd-H-mm-ss", Locale.US);
        File F = applicationContext.getExternalFilesDir(null);
        if (F == null){
            return false;
        }
        File F2 = new File(F.getAbsolutePath()+"/tklogstemp");
        F2.mkdirs();
        currentFile = new File(F2 , serial + "%" + peerId + "_" +dateFormat.format(System.currentTimeMillis()) + "_tempLog.txt");
        if (currentFile == null || currentFile.exists()){
            return false;
        }else if(isCreate){
            currentfilePath = currentFile.getAbsolutePath();
            isCreate = false;
            try {
                currentFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(currentFile);
                streamWriter = new OutputStreamWriter(fOut);
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Keeps the five entries with the largest keys and deletes the rest; with seven files, the
     * five newest stay and the two oldest are deleted. Does nothing when there are five or fewer.
     */
    public void rollRemoveLogFile(){
        if (applicationContext == null){
            return;
        }
        try {
            File F = applicationContext.getExternalFilesDir(null);
            if (F == null){
                return;
            }
            File temp = new File(F.getAbsolutePath()+"/tklogstemp");
            temp.mkdirs();
            File[] files = temp.listFiles();
            if (files == null){
                Log.i("error","空目录");
            }else {
                if (files.length>5) {
                    Map<Long, String> map = new HashMap<>();
                    for (int i = 0; i < files.length; i++) {
                        // Adding the loop index to lastModified keeps most files with the same
                        // timestamp from overwriting each other's key.
                        map.put(files[i].lastModified()+i, files[i].getAbsolutePath());
                    }

                    TreeMap<Long, String> sortMap = new TreeMap<Long, String>(map);
                    System.out.println(sortMap);
                    int count = 5;
                    while (count>0){
                        // Removing the five largest keys leaves only the older entries in sortMap,
                        // which are then deleted.
                        sortMap.remove(sortMap.lastKey());
                        count--;
                    }

                    for (Map.Entry<Long, String> set : sortMap.entrySet()) {
                        System.out.println("remove Key = " + set.getKey() + ", Value = " + set.getValue());
                        delete(set.getValue());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits each file over 300*1024 = 307200 bytes into parts, then deletes the original.
     * Exceptions are caught once around the whole loop, so the first failure stops the remaining
     * files.
     */
    public void spliteLogFile(){
        if (applicationContext == null){
            return;
        }
        try{
            File F = applicationContext.getExternalFilesDir(null);
            if (F == null){
                return;
            }
            File temp = new File(F.getAbsolutePath()+"/tklogstemp");
            temp.mkdirs();
            File[] files = temp.listFiles();
            if (files == null) {
                Log.i("error","空目录");
            } else {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].exists()) {
                        continue;
                    }

                    if (files[i].length() > 300*1024) {
                        FileInputStream fis = new FileInputStream(files[i]);
                        // ISO-8859-1 maps every byte to one char, so reading never fails on bytes
                        // that are not valid text.
                        InputStreamReader isr = new InputStreamReader(fis, "ISO-8859-1");
                        BufferedReader br = new BufferedReader(isr, 10*1024*1024);

                        // count: lines in the current part, index: suffix of the current part
                        int count = 0;
                        int index = 0;
                        // Parts are named after the original plus an index, e.g. "a_tempLog.txt0",
                        // "a_tempLog.txt1"; an existing part 0 makes the file count as already
                        // split, so it is skipped.
                        File current = new File(temp, files[i].getName() + index);
                        if (current.exists()) {
                            continue;
                        }

                        current.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(current);
                        OutputStreamWriter streamWriter = new OutputStreamWriter(fOut);

                        while (br.ready()){
                        
                            String data = br.readLine();
                            // The line read on the rollover pass is written as the first line
                            // of the next part.
                            if (count>1000){
                                fOut.close();
                                index++;
                                current = new File(temp, files[i].getName() + index );
                                if (current.exists()){
                                    // Returns from the whole method, so later files in the listing
                                    // are not handled in this call.
                                    return;
                                }
                                current.createNewFile();
                                fOut = new FileOutputStream(current);
                                streamWriter = new OutputStreamWriter(fOut);

                                count=0;
                            }

                            streamWriter.write(data);
                            streamWriter.write("\n");
                            streamWriter.flush();
                            count++;
                        }
                        br.close();
                        isr.close();
                        fOut.close();
                        // Deletes the original and reopens the createLogFile gate.
                        clearLogs(files[i].getAbsolutePath());
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Besides deleting, resets isCreate so createLogFile may open a new file.
     */
    public void clearLogs(String filePath){
        delete(filePath);
        isCreate = true;
    }

    /**
     * Missing paths are only logged; directories are left in place.
     */
    private void delete(String filePath){
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (!file.exists()) {
            Log.e("--Method--", "删除文件失败" + filePath + "不存在！");
        } else {
            if (file.isFile()) {
                deleteSingleFile(filePath);
            }
        }
    }

    /**
     * 删除单个文件.
     *
     * @param filePath
     * 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    private boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                        + "成功！");
                return true;
            } else {
                Log.e("--Method--", "删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            Log.e("--Method--", "删除单个文件失败" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * Static, so one timer serves every instance; a second start is a no-op while it exists.
     */
    static  Timer upLoadLogTimer;
    public void startUpLoadLogTimer()
    {
        if(upLoadLogTimer!=null)
        {

        }
        else
        {
            upLoadLogTimer = new Timer();
            // First run after 3000 ms, then every 60000 ms on the Timer's background thread.
            upLoadLogTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    packageLogInfoToJson();
                }
            }, 3000, 60*1000);
        }
    }

    /**
     * Cancels the shared timer, then packages once more on the calling thread.
     */
    public void stopUpLoadLogTimer() {
        if (upLoadLogTimer != null) {
            upLoadLogTimer.cancel();
            upLoadLogTimer = null;
        }
        packageLogInfoToJson();
    }
    /**
     * Called from the timer thread and from stopUpLoadLogTimer.
     */
    public void packageLogInfoToJson(){

    }

    /**
     * Pairs a JSON array with a list of path strings.
     */
    public class Data {
        public JSONArray jsonArray;
        public ArrayList<String> pathList = new ArrayList<>();
    }
    /**
     * Joins the elements' toString forms with "\n", so two objects give "{..}\n{..}", gzips the
     * text and POSTs it to port 80 of the stored host. If reading the array throws, data stays ""
     * because it is only assigned after the loop; if compression throws, sendData stays null.
     */
    public void upLoadLog(JSONArray json, String fileList){
        String url = "http://"+ _host + ":80/ClientAPI/androidlog";
        StringBuffer buffer = new StringBuffer();
        String data = "";
        try {
            for (int i = 0; i < json.length(); i++) {
                if (buffer.length() != 0) {
                    buffer.append("\n");
                }
                buffer.append(json.get(i).toString());
            }
            data = buffer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] sendData = null;
        try {
            sendData = GZIP.compress(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AsyncHttpURLConnection  httpConnection = new AsyncHttpURLConnection("POST", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(String errorMessage) {
                Log.d("xiao",errorMessage);
            }

            @Override
            public void onHttpComplete(String response) {
                Log.d("xiao",response);
                try {
                    JSONObject js = new JSONObject(response);
                    // Only a JSON reply with "code" equal to 0 counts as success; any other reply
                    // or unparsable text keeps the file.
                    if (js.has("code") && js.optInt("code") == 0){
                        // fileList is passed as one path, so that single file is deleted and the
                        // createLogFile gate reopens.
                        clearLogs(fileList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        httpConnection.setData(sendData);
        httpConnection.send();
    }
}
