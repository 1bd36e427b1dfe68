/*
 * Exposes the room SDK to applications as one object whose instance methods hand their work to a
 * TKRoomManagerImpl captured when the wrapper is built, returning whatever code or value it gives
 * back. Apart from leaveRoom(), which supplies force=false, and destroy, which also clears the
 * shared reference, each instance method passes its arguments on unchanged. The static init and
 * setLoggerInfo call TKRoomManagerImpl's statics directly and need no instance. getInstance lazily
 * creates one shared wrapper, and after destroy the next getInstance builds a new one. The public
 * static strings at the end mirror TKRoomManagerImpl constants.
 */
package com.velmeren.room;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;

public class TKRoomManager {

    /**
     * Bound once, at construction, to whatever TKRoomManagerImpl.getInstance() returns and never
     * reassigned, so after destroy this wrapper still points at the delegate it called destroy on;
     * only a wrapper built by a later getInstance reads the delegate again.
     */
    private TKRoomManagerImpl manager = TKRoomManagerImpl.getInstance();

    /**
     * Shared wrapper, created by the first getInstance call and set back to null by destroy; it is
     * not final so that reset can happen.
     */
    private static TKRoomManager Instance = null;


    /**
     * Deprecated but still live: the map goes to the delegate as the same object, with no copy
     * made at this layer.
     */
    @Deprecated
    public void setAttributes(Map<String, Object> attribute) {
        manager.setAttributes(attribute);
    }

    public void setLocalVideoMirrorMode(TKVideoMirrorMode mode) {
        manager.setLocalVideoMirrorMode(mode);
    }

    public boolean isInBackGround(){
        return manager.isInBackGround();
    }

    public void setInBackGround(boolean inBackGround){
        manager.setInBackGround(inBackGround);
    }

    public void setDeviceType(String type){
        manager.setDeviceType(type);
    }

    public boolean isAudioOnlyRoom(){
        return manager.isAudioOnlyRoom();
    }

    public boolean isMuteAllStream(){
        return manager.isMuteAllStream();
    }

    public void setMuteAllStream(boolean mMuteAllStream){
        manager.setMuteAllStream(mMuteAllStream);
    }
    //  初始化房间管理系统
    public static void init(Context context, String appId, HashMap<String, Object> options) {
        // Static, so it can run before any getInstance call; it goes to TKRoomManagerImpl's static
        // init rather than through the instance field, and the options map is passed on as given.
        TKRoomManagerImpl.init(context, appId, options);
    }

    //  日志等级设置
    public static void setLoggerInfo(int level, String type) {
        // Also static: setting the level and type neither creates nor needs a wrapper instance.
        TKRoomManagerImpl.setLoggerInfo(level, type);
    }

    /**
     * Deprecated width and height form; the VideoProfile overload below takes the same path, and
     * both return the delegate's int code unchanged.
     */
    @Deprecated
    public int setVideoProfile(int width, int height) {
        return manager.setVideoProfile(width, height);
    }

    public int setVideoProfile(VideoProfile profile) {
        return manager.setVideoProfile(profile);
    }

    //  房间管理类的单例获取函数实现
    public static TKRoomManager getInstance() {
        // Double-checked creation: the outer null test skips the class lock once the wrapper
        // exists, and the inner test, made while holding the lock, stops two threads that both saw
        // null from each building a wrapper.
        if (Instance == null) {
            synchronized (TKRoomManager.class) {
                if (Instance == null) {
                    // Constructing the wrapper is what runs the field initializer that fetches
                    // TKRoomManagerImpl.getInstance(), so the delegate is obtained here and not
                    // when the class loads.
                    Instance = new TKRoomManager();
                }
            }
        }
        return Instance;
    }


    //  设置测试环境以切换不同环境下的测试
    public void setTestServer(String addr, int port) {
        manager.setTestServer(addr, port);
    }

    //  注册房间观察者
    public void registerRoomObserver(TKRoomManagerObserver observer) {
        manager.registerRoomObserver(observer);
    }

    //注册音视频原始数据回调
    public void registerMediaFrameObserver(TKMediaFrameObserver observer) { manager.registerMediaFrameObserver(observer);}

    //进入房间方法
    public int joinRoom(String roomid, int role, String nickname, Map<String, Object> userproperty, Map<String, Object> clientproperty) {
        // role is a plain int and both property maps go through untouched; the result is the
        // delegate's int return code.
        return manager.joinRoom(roomid, role, nickname, userproperty, clientproperty);
    }

    //进入互动课堂房间方法
    public int joinRoomEx(String roomid, String token, String nickname, Map<String, Object> userproperty) {
        // Token-based entry; this four-argument form carries no client property map, unlike the
        // overload below.
        return manager.joinRoomEx(roomid, token, nickname, userproperty);
    }
    //进入互动课堂房间方法
    public int joinRoomEx(String roomid, String token, String nickname, Map<String, Object> userproperty, Map<String, Object> clientproperty) {
        return manager.joinRoomEx(roomid, token, nickname, userproperty, clientproperty);
    }

    //转移业务服务器
    public void switchService(String server) {
        manager.switchService(server);
    }

    /**
     * The only public way to leave: it always asks the delegate for a non-forced leave by passing
     * false.
     */
    public int leaveRoom() {
        return leaveRoom(false);
    }

    /**
     * Private, so force=true can only come from code inside this class, and leaveRoom() above, its
     * only caller, passes false.
     */
    private int leaveRoom(boolean force) {
        return manager.leaveRoom(force);
    }

    //获取房间属性
    public final JSONObject getRoomProperties() {
        // Declared final so subclasses cannot replace these getters; the JSONObject, RoomUser and
        // map come straight from the delegate with no copying at this layer.
        return manager.getRoomProperties();
    }
    //获得自己
    public final RoomUser getMySelf() {
        return manager.getMySelf();
    }
    //获得指定用户
    public final RoomUser getUser(String userId) { return manager.getUser(userId); }
    //获取所有在线用户
    public final Map<String, RoomUser> getUsers() {
        return manager.getUsers();
    }
    //  播放视频

    // 播放视频(SDK负责在view上创建player)
    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType) {
        // This form names no stream; the overload below adds streamid to target one particular
        // stream of the user.
        return manager.playVideo(userid, view, scalingType);
    }

    // 播放视频(SDK负责在view上创建player)
    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType, String streamid) {
        return manager.playVideo(userid, view, scalingType, streamid);
    }

    // 停止播放视频
    public int unPlayVideo(String userid) {
        // Stops by user id alone; the two-argument form below names a single stream, matching the
        // streamid overload of playVideo.
        return manager.unPlayVideo(userid);
    }

    /**
     * 停止播放某个的某路视频(SDK负责销毁player)
     *
     * @param userid
     */
    public int unPlayVideo(String userid, String streamid) {
        return manager.unPlayVideo(userid, streamid);
    }

    //  播放多媒体

    //播放多媒体文件
    public int playMedia(String roomid, Object view) {
        // Shares its name with playMedia(boolean) further down; Java picks this overload for a
        // room id and view, and the boolean one for pausing or resuming shared media.
        return manager.playMedia(roomid, view);
    }

    //播放屏幕分享
    public int playScreen(String roomid, Object view) {
        return manager.playScreen(roomid, view);
    }

    //播放文档
    public int playFile(String roomid, Object view) {
        return manager.playFile(roomid, view);
    }

    //停止播放屏幕分享
    public int unPlayScreen(String roomid) {
        return manager.unPlayScreen(roomid);
    }

    //停止播放文档
    public int unPlayFile(String roomid) {
        return manager.unPlayFile(roomid);
    }

    //停止多媒体播放
    public int unPlayMedia(String roomid) {
        return manager.unPlayMedia(roomid);
    }
    //如果只想播放某人的音频，这无需播放视频，只需要播放他的音频；
    public int playAudio(String userid) {
        return manager.playAudio(userid);
    }

    /**
     * Counterpart of playAudio, keyed by the same user id.
     */
    public int unPlayAudio(String userid) {
        return manager.unPlayAudio(userid);
    }

    //获得自己房间权限，并开始推送数据给各个客户端
    public int publishVideo() {
        return manager.publishVideo();
    }

    //获得自己房间权限，并开始推送数据给各个客户端
    public int publishAudio() {
        return manager.publishAudio();
    }

    //放弃自己真的权限，不再推送数据；
    public int unPublishVideo() {
        return manager.unPublishVideo();
    }

    //放弃自己真的权限，不再推送数据；
    public int unPublishAudio() {
        return manager.unPublishAudio();
    }

    //通过角色修改用户属性
    public int changeUserPropertyByRole(int[] role, String key, HashMap<String, Object> property) {
        // role is an array, so one call can target users of several roles at once; the overload
        // below adds an expectState map that is handed to the delegate alongside the change.
        return manager.changeUserPropertyByRole(role, key, property);
    }

    //通过角色修改用户属性
    public int changeUserPropertyByRole(int[] role, String key, HashMap<String, Object> property, HashMap<String, Object> expectState) {
        return manager.changeUserPropertyByRole(role, key, property, expectState);
    }

    //批量修改用户属性
    public int batchChangeUserProperty(String[] userlist, String key, HashMap<String, Object> pro) {
        return manager.batchChangeUserProperty(userlist, key, pro);
    }

    //批量修改用户属性
    public int batchChangeUserProperty(String[] userlist, String key, HashMap<String, Object> pro, HashMap<String, Object> expectState) {
        return manager.batchChangeUserProperty(userlist, key, pro, expectState);
    }

    //修改用户属性
    public int changeUserProperty(String userId, String key, String attribute, Object value) {
        // Single attribute and value form; the HashMap overloads below send several attributes
        // under the same key in one call, and every form has a variant with an expectState map.
        return manager.changeUserProperty(userId, key, attribute, value);
    }

    //修改用户属性
    public int changeUserProperty(String userId, String key, String attribute, Object value, HashMap<String, Object> expectState) {
        return manager.changeUserProperty(userId, key, attribute, value, expectState);
    }

    //修改用户属性
    public int changeUserProperty(String userId, String key, HashMap<String, Object> property) {
        return manager.changeUserProperty(userId, key, property);
    }

    //修改用户属性
    public int changeUserProperty(String userId, String key, HashMap<String, Object> property, HashMap<String, Object> expectState) {
        return manager.changeUserProperty(userId, key, property, expectState);
    }

    //移出用户属性
    public int removeUserProperty(String userid, String key, String[] pro) {
        // The attribute names go in as an array, so several can be removed under key in one call.
        return manager.removeUserProperty(userid, key, pro);
    }

    //是否禁用本地视频
    public int disableLocalVideo(boolean disable) {
        return manager.disableLocalVideo(disable);
    }

    //是否禁用本地音频
    public int disableLocalAudio(boolean disable) {
        return manager.disableLocalAudio(disable);
    }

    //发送信息
    public int sendMessage(String data, String toId, Map<String, Object> toFromer) {
        return manager.sendMessage(data, toId, toFromer);
    }

    //发布消息
    public int pubMsg(String msgName, String msgId, String data, Object associatedMsgID, boolean save, String associatedMsgName, String userid) {
        // pubMsg comes in four overloads: this one and one adding extensionData carry an
        // associated message name and a userid, while the other two take an expires value, the
        // last also a delay; all return the delegate's int code.
        return manager.pubMsg(msgName, msgId, data, associatedMsgID, save, associatedMsgName, userid);
    }

    //发布消息
    public int pubMsg(String msgName, String msgId, String data, Object associatedMsgID, boolean save, String associatedMsgName, String userid, HashMap<String, Object> extensionData) {
        return manager.pubMsg(msgName, msgId, data, associatedMsgID, save, associatedMsgName, userid, extensionData);
    }

    // 发布消息并设置过期时间
    public int pubMsg(String msgName, String msgId, String data, Object associatedMsgID, boolean save, long expires) {
        return manager.pubMsg(msgName, msgId, data, associatedMsgID, save, expires);
    }

    // 发布消息并设置过期时间和延时
    public int pubMsg(String msgName, String msgId, String data, Object associatedMsgID, boolean save, long expires, long delay) {
        return manager.pubMsg(msgName, msgId, data, associatedMsgID, save, expires, delay);
    }

    //删除消息
    public int delMsg(String msgName, String msgId, String data, Object associatedMsgID) {
        return manager.delMsg(msgName, msgId, data, associatedMsgID);
    }

    //踢出房间
    public int evictUser(String userId) {
        return manager.evictUser(userId);
    }

    //踢出房间并附带原因
    public int evictUser(String userid, int reble) {
        return manager.evictUser(userid, reble);
    }
    //Camera
    //切换前置或者后置摄像头
    public int selectCameraPosition(boolean frontCaptureIfAvailable) {
        //是否只获取前置摄像头视频流
        return manager.selectCameraPosition(frontCaptureIfAvailable);
    }

    //返回本地摄像头是否开启
    public boolean isLocalVideoEnabled() {
        return manager.isLocalVideoEnabled();
    }

    //是否开启本地摄像头
    public int enableLocalVideo(boolean enable) {
        return manager.enableLocalVideo(enable);
    }

    //Audio

    //返回本地麦克风是否开启
    public boolean isLocalAudioEnabled() {
        return manager.isLocalAudioEnabled();
    }


    //是否开启本地麦克风
    public int enableLocalAudio(boolean enable) {
        return manager.enableLocalAudio(enable);
    }

    //控制音量
    public int setRemoteAudioVolume(double volume, String userid, int streamid) {
        // streamid here is an int, unlike the String stream ids taken by playVideo and
        // unPlayVideo.
        return manager.setRemoteAudioVolume(volume, userid, streamid);
    }

    //是否使用扬声器
    public int useLoudSpeaker(boolean enable) {
        return manager.useLoudSpeaker(enable);
    }

    // 返回SDK版本号
    public String getVersion() {
        return manager.getVersion();
    }

    //暂停本地视频渲染
    public void pauseLocalCamera() {
        manager.pauseLocalCamera();
    }

    //恢复本地视频渲染
    public void resumeLocalCamera() {
        manager.resumeLocalCamera();
    }

    //播放影音文件
    public void startShareMedia(String url, boolean share, String shareId, Map<String, Object> attr) {
        manager.startShareMedia(url, share, shareId, attr);
    }

    //停止播放音视频文件
    public boolean stopShareMedia() {
        return manager.stopShareMedia();
    }

    //播放音视频文件进度
    public void seekMedia(long progress) {
        manager.seekMedia(progress);
    }

    //暂停/恢复音视频播放
    public void playMedia(boolean play) {
        manager.playMedia(play);
    }

    public void enableOtherAudio(boolean enable) {
        manager.enableOtherAudio(enable);
    }

    // 录制某一路的流
    public void startRecordStream(String streamId, int width, StreamRecordCallBack streamRecordCallBack) {
        // Start and stop each take their own StreamRecordCallBack argument, so the caller supplies
        // one on both calls.
        manager.startRecordStream(streamId, width, streamRecordCallBack);
    }

    public void stopRecordStream(String streamId, StreamRecordCallBack streamRecordCallBack) {
        manager.stopRecordStream(streamId, streamRecordCallBack);
    }

    //  开始服务端录制
    public int startServerRecord(int recordMode, int mixFramerate, int mixBitrate, long startTime, long endTime) {
        // Two overloads: explicit mode, frame rate and bitrate, or a config map, each with the
        // same start and end time pair.
        return manager.startServerRecord(recordMode, mixFramerate, mixBitrate, startTime, endTime);
    }

    public int startServerRecord(HashMap<String, Object> config, long startTime, long endTime) {
        return manager.startServerRecord(config, startTime, endTime);
    }

    //  结束房间录制
    public int stopServerRecord() {
        return manager.stopServerRecord();
    }


    //针对发送端，是否需要自己听到自己声音
    public void enableSendMyVoice(boolean enable) {
        manager.enableSendMyVoice(enable);
    }

    //切换服务区域
    public void changeDefaultServer(String server) {
        manager.changeDefaultServer(server);
    }

    public String getDefaultServerName() {
        return manager.getDefaultServerName();
    }

    //是否只加入语音
    public void switchOnlyAudioRoom(boolean audioOnly) {
        manager.switchOnlyAudioRoom(audioOnly);
    }

    //获取教室人数
    public void getRoomUserNum(int[] role, String myrole) {
        manager.getRoomUserNum(role, myrole);
    }

    //获取房间用户，分页获取，根据角色类型。用户名称
    public void getRoomUsers(int[] roleArray, int startNum, int pageSize, String orderBy, HashMap<String, Object> my) {
        manager.getRoomUsers(roleArray, startNum, pageSize, orderBy, my);
    }

    //获取历史消息
    public void getHistory() {
        manager.getHistory();
    }

    //获取房间名称
    public String getRoomName() {
        return manager.getRoomName();
    }

    //获取某一路流的状态
    public void getStreamStatus(String[] streamid) {
        manager.getStreamStatus(streamid);
    }

    public void destroy() {
        // Calls the delegate's destroy before clearing Instance; a later getInstance then builds a
        // new wrapper that fetches TKRoomManagerImpl.getInstance() again, while any reference kept
        // to this wrapper still holds the old delegate.
        manager.destroy();
        Instance = null;
    }

    // 播放声音
    public int startPlayAudioFile(String filePath, boolean mixWithOther, Progress callback) {
        // Three ways to name the sound: a file path, an AssetFileDescriptor, or an int id; stop,
        // pause, resume and volume below take only an int id.
        return manager.startPlayAudioFile(filePath, mixWithOther, callback);
    }

    // 播放声音
    public int startPlayAudioFile(AssetFileDescriptor descriptor, boolean mixWithOther, Progress callback) {
        return manager.startPlayAudioFile(descriptor, mixWithOther, callback);
    }

    // 播放声音
    public int startPlayAudioFile(int id, boolean mixWithOther, Progress callback) {
        return manager.startPlayAudioFile(id, mixWithOther, callback);
    }

    // 结束播放音乐
    public int stopPlayAudioFile(int id) {
        return manager.stopPlayAudioFile(id);
    }

    // 暂停播放音乐
    public int pauseAudioFile(int id) {
        return manager.pauseAudioFile(id);
    }

    // 恢复播放音乐
    public int resumeAudioFile(int id) {
        return manager.resumeAudioFile(id);
    }

    // 设置音乐音量
    public int setAudioFileVolume(int id, float volume) {
        return manager.setAudioFileVolume(id, volume);
    }

    // 获取摄像头设备列表
    public String[] getDeviceNames() {
        return manager.getDeviceNames();
    }

    public void switchCameraByName(String name) {
        manager.switchCameraByName(name);
    }

    //开始/关闭 本地共享屏幕
    public void startShareScreen(Intent data) {
        manager.startShareScreen(data);
    }

    public void stopShareScreen() {
        manager.stopShareScreen();
    }

    //开始/恢复 录制本地音频并以本地磁盘指定地址存储
    public int startAudioRecording(String path) {
        return manager.startAudioRecording(path);
    }

    //结束 录制本地音频
    public int stopAudioRecording() {
        return manager.stopAudioRecording();
    }

    //暂停/恢复 录制本地音频
    public int pauseAudioRecording(boolean mute) {
        return manager.pauseAudioRecording(mute);
    }

    //    是否在推流的时候发双流
    public int enableDualStream(boolean enable) {
        return manager.enableDualStream(enable);
    }

    // 设置小流的参数（fps 码率 分辨率）
    public int setSmallStreamParameter(VideoProfile smallStream) {
        // Works with enableDualStream and the two subscription setters below: the small stream is
        // described by a VideoProfile like setVideoProfile, and receivers pick a
        // TK_VIDEO_STREAM_TYPE either as a room-wide default or per user and video id.
        return manager.setSmallStreamParameter(smallStream);
    }

    // 设置远端订阅默认流类型
    public int setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE streamType) {
        return manager.setRemoteDefaultVideoStreamType(streamType);
    }

    //    设置远端订阅流的类型
    public int setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE streamType, String userID, String videoID) {
        return manager.setRemoteVideoStreamType(streamType, userID, videoID);
    }

//    设置扬声器混音开关
    public int setPlayOutMute(boolean muted){
       return manager.setPlayOutMute(muted);
    }

    /**
     * Lifecycle hook passed straight to the delegate; nothing in this class calls it, so the host
     * app must.
     */
    public void onResume() {
        manager.onResume();
    }

    /**
     * Returns the delegate's int as is; this class attaches no meaning to the value.
     */
    public int checkState(){
        return manager.checkState();
    }

    public void uploadLogWithLevel(int logLevel, String message){
        manager.uploadLogWithLevel(logLevel, message);
    }
    /**
     * Copied from TKRoomManagerImpl when this class is initialized; the fields are public and not
     * final, so a later assignment on either side is not seen by the other.
     */
    public static String autoSubAV = TKRoomManagerImpl.autoSubAV;
    public static String AudioSource = TKRoomManagerImpl.AudioSource;
    public static String max_reconnect_count = TKRoomManagerImpl.max_reconnect_count;
    public static String useSecureSocket = TKRoomManagerImpl.useSecureSocket;
    /**
     * The field is named enctryptMediaData, but its value comes from
     * TKRoomManagerImpl.encryptMediaData.
     */
    public static String enctryptMediaData = TKRoomManagerImpl.encryptMediaData;
    public static String tkHost = TKRoomManagerImpl.tkHost;
    public static String tkPort = TKRoomManagerImpl.tkPort;
    public static String hasWhiteboard = TKRoomManagerImpl.hasWhiteboard;
    public static String isAutoDisconnect = TKRoomManagerImpl.isAutoDisconnect;//设置断开自动通话
    public static String isDisableAGC = TKRoomManagerImpl.isDisableAGC;//设置是否控制改变麦克风音量
    public static String tkRoomType = TKRoomManagerImpl.tkRoomType;//企业自定义房间类型
    public static String tkVideocodec = TKRoomManagerImpl.tkVideocodec;//企业端统一编码方式 VP9、H264等
    public static String tkAutoCloseCamera = TKRoomManagerImpl.tkAutoCloseCamera;//加入房间自动关闭摄像头
    public static String tkAudioStereo = TKRoomManagerImpl.tkAudioStereo;//是否录制立体声
    public static String tkCheckroomInterrupt = TKRoomManagerImpl.tkCheckroomInterrupt;//进房间前判断是否有同一账号在线
    public static String tkUiVersion = TKRoomManagerImpl.tkUiVersion;//展示UI版本号
    public static String tkUiUniformVersion = TKRoomManagerImpl.tkUiUniformVersion;//设置上报的特殊编码，UI层使用
    public static String companyDomain = TKRoomManagerImpl.companyDomain;//设置企业名称

}
