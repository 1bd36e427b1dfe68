/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player). A video player is a device
 * here: nothing is decoded. It keeps its options, display, data source and state, and calls its
 * listeners on the main looper: prepared once its stream sends data, rendering start after start, an
 * error when it has no data source to open, and MEDIA_ERROR_IJK_PLAYER when the stream cannot be
 * opened or ends. A stream is read over TCP from its address's host (RTMP's port unless it names one),
 * sent the address's path on one line.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_ERROR = 6;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int RTMP_PORT = 1935;
    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 2, PREPARED = 3, STARTED = 4, RELEASED = 5;
    private static int logLevel;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private SurfaceHolder display;
    private Uri dataSource;
    private volatile int state = IDLE;
    private volatile Socket stream;

    /**
     * This stub only stores the level, while ijkplayer passes it on to its native logging.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Options are only stored here, and only the player-category start-on-prepared entry is ever
     * read; ijkplayer hands each option to its native player.
     */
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

    /**
     * The holder is only kept here, to gate the rendering-start callback, and nothing is drawn on
     * it, while ijkplayer renders decoded video to its surface.
     */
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
        if (dataSource == null || TextUtils.isEmpty(dataSource.getScheme())) {
            fail(MEDIA_ERROR_IO);
            return;
        }
        final Uri source = dataSource;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // This stub reads a raw TCP socket in place of ijkplayer's FFmpeg demuxing, so the
                // host must answer a path line, and every byte read is discarded.
                try (Socket socket = new Socket(source.getHost(), source.getPort() == -1 ? RTMP_PORT : source.getPort())) {
                    stream = socket;
                    if (state == RELEASED) {
                        return;
                    }
                    socket.getOutputStream().write((source.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
                    InputStream in = socket.getInputStream();
                    if (in.read() >= 0) {
                        onOpened();
                        while (in.read() >= 0) {
                            // the stream plays until it ends
                        }
                    }
                } catch (IOException ended) {
                    // unreachable or dropped
                }
                fail(MEDIA_ERROR_IJK_PLAYER);
            }
        }, "ijk-stream");
        reader.setDaemon(true);
        reader.start();
    }

    private void fail(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == RELEASED) {
                    return;
                }
                state = IDLE;
                if (errorListener != null) {
                    errorListener.onError(IjkMediaPlayer.this, what, 0);
                }
            }
        });
    }

    private void onOpened() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != PREPARING) {
                    return;
                }
                state = PREPARED;
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkMediaPlayer.this);
                }
                // This stub auto-starts only when start-on-prepared was set non-zero, whereas in
                // ijkplayer that option is on by default.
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
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // already closed
        }
        handler.removeCallbacksAndMessages(null);
        display = null;
        preparedListener = null;
        infoListener = null;
        errorListener = null;
    }
}
