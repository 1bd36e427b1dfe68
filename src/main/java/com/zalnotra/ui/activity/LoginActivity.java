/*
 * Login screen that restores the last room number and nickname from preferences and lets the user
 * pick an identity from a popup. On join it validates the inputs, saves them with a persistent
 * user id and passes a parameter map to RoomClient.joinRoom. Permission results that come back to
 * this activity set the local user's audio and video flags before RoomClient finishes the join.
 */
package com.zalnotra.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnovex.functiondomain.TKPluginsManager;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.TkStatisticsManager;
import com.zalnotra.room.RoomClient;
import com.zalnotra.tools.CrashHandler;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.view.identity.IdentitySelectedPopWindow;
import com.zalnotra.ui.view.identity.IdentutyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import solvevia.elvishew.xlog.LogLevel;

/** The start: a room number, a nickname and an identity, kept for the next start, then the join. */
public class LoginActivity extends AppCompatActivity {
    /**
     * Indexed by identity alongside ROLE_NAMES: index 0 is the teacher with role 0, 1 the
     * assistant with 1, 2 the student with 2.
     */
    private static final int[] ROLES = {0, 1, 2};
    private static final int[] ROLE_NAMES = {R.string.tk_identity_teacher, R.string.tk_identity_assistant, R.string.tk_identity_student};

    private EditText et_room;
    private EditText et_nickname;
    private TextView tv_identity;
    /**
     * Index into ROLES and ROLE_NAMES; it starts at 2, the student.
     */
    private int identity = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CrashHandler(this);
        // Logging and plugins are set up before the layout and any join.
        TKRoomManager.setLoggerInfo(LogLevel.INFO, "android");
        TKPluginsManager.getInstance().setContext(getApplicationContext()).init();
        setContentView(R.layout.activity_login);
        et_room = findViewById(R.id.et_room);
        et_nickname = findViewById(R.id.et_nickname);
        tv_identity = findViewById(R.id.tv_identity);
        // The same preferences file that join writes, so the fields show the last joined values;
        // on first run they are empty.
        SharedPreferences preferences = getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE);
        et_room.setText(preferences.getString("parentSerial", ""));
        et_nickname.setText(preferences.getString("userName", ""));
        tv_identity.setText(ROLE_NAMES[identity]);
        tv_identity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdentities();
            }
        });
        findViewById(R.id.tv_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
    }

    private void showIdentities() {
        List<IdentutyBean> beans = new ArrayList<>();
        for (int i = 0; i < ROLE_NAMES.length; i++) {
            IdentutyBean bean = new IdentutyBean();
            bean.name = getString(ROLE_NAMES[i]);
            // Marks the current identity; beans are built in ROLE_NAMES order, so the popup's
            // position maps straight back to an index.
            bean.isSelected = i == identity;
            beans.add(bean);
        }
        IdentitySelectedPopWindow popWindow = new IdentitySelectedPopWindow(this, getString(R.string.tk_start_identity), beans);
        popWindow.setOnSelectedListener(new IdentitySelectedPopWindow.OnSelectedListener() {
            @Override
            public void onSelectedClick(int position) {
                identity = position;
                tv_identity.setText(ROLE_NAMES[position]);
            }
        });
        popWindow.showAtScreenBottom(tv_identity);
    }

    private void join() {
        String room = et_room.getText().toString().trim();
        String nickname = et_nickname.getText().toString().trim();
        // Inputs are trimmed, so entries of only whitespace count as empty and stop the join with
        // a toast.
        if (room.isEmpty() || nickname.isEmpty()) {
            TKToast.showToast(this, R.string.tk_start_fill_in);
            return;
        }
        SharedPreferences preferences = getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE);
        // A user id is generated once and then reused from preferences on every later join.
        String userId = preferences.getString("userId", "");
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
        }
        // Saves the trimmed values and the user id, and drops any stored smallSerial.
        preferences.edit().putString("userName", nickname).putString("parentSerial", room)
                .putString("userId", userId).remove("smallSerial").apply();

        // Join parameters: the server host from RoomClient, port 443, the room serial, the
        // nickname, the role value for the chosen identity and the user id.
        Map<String, Object> map = new HashMap<>();
        map.put("host", RoomClient.webServer);
        map.put("port", 443);
        map.put("serial", room);
        map.put("nickname", nickname);
        map.put("clientType", "2");
        map.put("userrole", ROLES[identity]);
        map.put("isRequirePassword", "1");
        map.put("userid", userId);
        // The statistics event gets the localized role name, not the role number.
        TkStatisticsManager.getInstance().onEventLoginDeviceAndRole(getString(ROLE_NAMES[identity]));
        RoomClient.getInstance().joinRoom(this, map);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // Each camera or microphone result sets the local user's video or audio flag; other
            // permissions are ignored.
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                TKRoomManager.getInstance().getMySelf().hasVideo = granted;
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                TKRoomManager.getInstance().getMySelf().hasAudio = granted;
            }
        }
        // The join continues after every permission result, whether granted or not.
        RoomClient.getInstance().checkPermissionsFinshJoinRoom(this);
    }
}
