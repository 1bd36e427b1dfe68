/*
 * Base Fragment for question-and-answer tabs: it inflates one root view and reuses it, runs the
 * subclass setup hooks in a fixed order, and turns room notifications into typed data callbacks.
 * It registers for notification ids 11 and 7 on attach and removes itself on detach, so callbacks
 * arrive only while an activity is attached. Each notification is posted to the activity's UI
 * thread. There, id 7 may toggle question disabling for the local user, and id 11 named
 * "questionAnswer" is parsed as JSON and sent by its type field to setPublishData,
 * setUnPublishData, setAnswerData or setAllData. Subclasses supply the layout, the setup hooks and
 * these data hooks.
 */
package com.zalnotra.ui.live.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmeno.http.HttpHelp;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.live.model.TKLiveAnswerModel;
import com.zalnotra.ui.live.model.TKQADataModel;
import com.zalnotra.utils.TKJsonUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TKBaseQAFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Argument key; subclasses store the tab type string under it and read it back in onCreate.
     */
    protected static final String KEY_ARG_PARAM = "key_arg_param";
    protected Context mContext;
    /**
     * Root view is kept across view recreations so onCreateView can hand back the same view
     * instead of inflating again.
     */
    protected View mView;
    /**
     * Tab type strings; subclasses compare them with their own type to decide which remote updates
     * apply to them.
     */
    public static final String TYPE_PUBLISHED_QUESTION = "type_published_question";
    public static final String TYPE_ALL_QUESTION = "type_all_question";
    public static final String TYPE_MY_QUESTION = "type_my_question";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 11: 远端发布的信令, 7: 用户属性变化
        NotificationCenter.getInstance().addObserver(this, 11);
        NotificationCenter.getInstance().addObserver(this, 7);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A single call drops both registrations made in onAttach, so no notification reaches
        // didReceivedNotification after detach, when getActivity() would be needed for
        // runOnUiThread.
        NotificationCenter.getInstance().removeObserver(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate only on the first call; later calls reuse mView but first detach it from its old
        // parent, because a view can't be added under a second parent.
        if (mView == null) {
            mView = inflater.inflate(getLayoutId(), container, false);
        } else {
            ViewParent parent = mView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters to subclasses: initView looks up the views, initData then requests
        // data into them, and initListener attaches listeners to views found earlier.
        initView();
        initData();
        initListener();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    public abstract void initData();

    protected abstract void initListener();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消未完成请求
        HttpHelp.getInstance().cancel();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context; subclasses cast it to Activity and use it for
        // toasts, strings and broadcasts.
        mContext = getActivity();
    }

    protected abstract void setAllData(TKQADataModel tkqaDataModel);

    protected abstract void setAnswerData(String questionId, TKLiveAnswerModel data);

    protected abstract void setUnPublishData(String questionId, TKQADataModel qaDataModel);

    protected abstract void setPublishData(String questionId, TKQADataModel qaDataModel);

    protected abstract void setDisableQuestion(boolean isDisableQuestion);

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // A null args array means there is nothing to dispatch; the indexed casts below rely on
        // each id's fixed argument order and types.
        if (args == null){
            return;
        }
        // Handling is posted to the UI thread because both handlers end up updating views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    // 用户属性变化(禁止提问)
                    case 7:
                        onUserPropertyChanged((RoomUser) args[0], (Map<String, Object>) args[1], (String) args[2]);
                        break;
                    // 远端发布的信令
                    case 11:
                        onRemotePubMsg((String) args[0], (String) args[1], (long) args[2], args[3], (Boolean) args[4], (String) args[5]);
                        break;
                }
            }
        });
    }
    /**
     * The disableQuestion flag is applied only when the changed user's role is neither 0 nor 1 and
     * that user's peerId equals the local user's; the value is converted with Tools.isTure before
     * being passed to setDisableQuestion.
     */
    private void onUserPropertyChanged(RoomUser roomUser, Map<String, Object> map, String fromId) {
        if (map.containsKey("disableQuestion")) {
            boolean ture = Tools.isTure(map.get("disableQuestion"));
            if (roomUser.role != 0 && roomUser.role != 1) {
                if (TKRoomManager.getInstance().getMySelf().peerId.equals(roomUser.peerId)) {
                    setDisableQuestion(ture);
                }
            }
        }
    }
    /**
     * 处理远端发布的信令
     *
     * @param msgId
     * @param name
     * @param id 消息时间戳
     * @param data
     * @param inList
     * @param formPeerid
     */
    private void onRemotePubMsg(String msgId, String name, long id, Object data, boolean inList, String formPeerid) {
        // Signal data may arrive as a JSON string or as a Map; a Map is serialized to a JSON
        // string, and any other type leaves strData null.
        String strData = null;
        if (data != null) {
            if (data instanceof String) {
                strData = (String) data;
            } else if (data instanceof Map<?, ?>) {
                strData = new JSONObject((Map<?, ?>) data).toString();
            }
        }
        // Only the questionAnswer signal is handled here; all other names fall through and are
        // ignored.
        switch (name) {
            case "questionAnswer":
                acceptSignalingQA(strData);
                break;
            default:
                break;
        }

    }

    /**
     * 处理QA问答的信令
     *
     * @param strdata 信令数据
     */
    private void acceptSignalingQA(String strdata) {
        // Malformed strData makes a JSONException, which is caught and printed at the end, so a
        // bad signal is dropped without reaching any hook.
        try {
            JSONObject jsonObject = new JSONObject(strdata);
            // A missing type or questionId defaults to an empty string; an empty type matches no
            // case below and is ignored.
            String type = "";
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }
            String questionId = "";
            if (jsonObject.has("questionId")) {
                questionId = jsonObject.getString("questionId");
            }
            JSONObject dataObject = null;
            if (jsonObject.has("data")) {
                dataObject = jsonObject.getJSONObject("data");
            }
            // Without a data object there is nothing to convert into a model, so the signal is
            // dropped.
            if (dataObject == null) {
                return;
            }
            switch (type) {
                case "publish":
                    //问题发布状态
                    setPublishData(questionId, TKJsonUtil.jsonToBean(dataObject.toString(), TKQADataModel.class));
                    break;
                case "unPublish":
                    //问题撤回到草稿箱状态
                    setUnPublishData(questionId, TKJsonUtil.jsonToBean(dataObject.toString(), TKQADataModel.class));
                    break;
                case "answer":
                    // 问题收到回复答案后
                    setAnswerData(questionId, TKJsonUtil.jsonToBean(dataObject.toString(), TKLiveAnswerModel.class));
                    break;
                case "question":
                    // 问题收到提问
                    if (TKRoomManager.getInstance().getMySelf().role == 4) {
                        setAllData(TKJsonUtil.jsonToBean(dataObject.toString(), TKQADataModel.class));
                    }
                    break;
                default:
                    break;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
