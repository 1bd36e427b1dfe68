/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player). A video player is a device
 * here: nothing is decoded. It keeps its options, display, data source and state, and calls its
 * listeners on the main looper: prepared after prepareAsync, rendering start after start, and an
 * error when it has no data source to open.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_ERROR = 6;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 2, PREPARED = 3, STARTED = 4, RELEASED = 5;
    private static int logLevel;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private SurfaceHolder display;
    private Uri dataSource;
    private int state = IDLE;

    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (state != IDLE) {
            throw new IllegalStateException("data source already set");
        }
        dataSource = uri;
        state = INITIALIZED;
    }

    public void prepareAsync() {
        if (state != INITIALIZED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = PREPARING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != PREPARING) {
                    return;
                }
                if (dataSource == null || TextUtils.isEmpty(dataSource.getScheme())) {
                    state = IDLE;
                    if (errorListener != null) {
                        errorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
                    }
                    return;
                }
                state = PREPARED;
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkMediaPlayer.this);
                }
                if (options.containsKey(OPT_CATEGORY_PLAYER + ":start-on-prepared")
                        && options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared") != 0) {
                    start();
                }
            }
        });
    }

    public void start() {
        if (state != PREPARED) {
            return;
        }
        state = STARTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STARTED && display != null && infoListener != null) {
                    infoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    public void release() {
        state = RELEASED;
        handler.removeCallbacksAndMessages(null);
        display = null;
        preparedListener = null;
        infoListener = null;
        errorListener = null;
    }
}
