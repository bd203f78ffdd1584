/*
 * Stand-in for the native ijkplayer (a renderer that cannot be had here). It decodes nothing:
 * prepareAsync opens the data source over HTTP with the given headers on a worker thread and
 * reports prepared (or an error) on the main thread; while started it keeps reading the stream,
 * reporting buffering start/end when the data stalls, and a position that runs with the clock.
 * The duration comes from the served media's X-Content-Duration header (seconds), -1 when none.
 * seekTo moves the position and reports seek complete.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;

    private String url;
    private Map<String, String> headers;
    private volatile HttpURLConnection connection;
    private volatile boolean released;
    private volatile boolean playing;
    private long duration = -1;
    private long basePosition;
    private long startedAt;
    private boolean rendered;

    /**
     * Options are ignored in this stub, while the real player hands each one to its native core
     * before preparing.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Only schemes starting with http are accepted, and anything else throws IOException, while
     * the real player also opens local files and other schemes.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null || uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
            throw new IOException("unsupported data source: " + uri);
        }
        this.url = uri.toString();
        this.headers = headers;
    }

    /**
     * The surface is ignored, so nothing is ever drawn, while the real player renders video into
     * it.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    /**
     * Ignored in this stub, unlike the real player, which applies the stream type.
     */
    public void setAudioStreamType(int streamType) {
    }

    /**
     * Ignored in this stub, unlike the real player, which keeps the screen on through the surface.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            c.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(2000);
                    int code = c.getResponseCode();
                    if (code != 200) {
                        c.disconnect();
                        postError(code);
                        return;
                    }
                    String seconds = c.getHeaderField("X-Content-Duration");
                    duration = seconds == null ? -1 : (long) (Double.parseDouble(seconds) * 1000);
                    connection = c;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (preparedListener != null) {
                                preparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        }
                    });
                    read(c.getInputStream());
                } catch (IOException e) {
                    postError(-1004);
                }
            }
        }, "IjkMediaPlayer").start();
    }

    /** Drains the stream like a decoder would; a stall past the read timeout is buffering. */
    private void read(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        boolean stalled = false;
        while (!released) {
            try {
                if (in.read(buffer) < 0) {
                    break;
                }
                if (stalled) {
                    stalled = false;
                    postInfo(MEDIA_INFO_BUFFERING_END);
                }
            } catch (SocketTimeoutException e) {
                if (!stalled) {
                    stalled = true;
                    postInfo(MEDIA_INFO_BUFFERING_START);
                }
            }
        }
        in.close();
    }

    private void post(Runnable event) {
        if (!released) {
            main.post(event);
        }
    }

    private void postError(final int extra) {
        post(() -> {
            if (!released && errorListener != null) {
                errorListener.onError(this, MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }

    private void postInfo(final int what) {
        post(() -> {
            if (!released && infoListener != null) {
                infoListener.onInfo(this, what, 0);
            }
        });
    }

    public synchronized void start() {
        if (!playing) {
            playing = true;
            startedAt = System.currentTimeMillis();
            if (!rendered) {
                rendered = true;
                postInfo(MEDIA_INFO_VIDEO_RENDERING_START);
            }
        }
    }

    public synchronized void pause() {
        basePosition = getCurrentPosition();
        playing = false;
    }

    /**
     * Stop here only pauses and keeps the position and connection, while the real player stops
     * playback and needs preparing again before it can start.
     */
    public void stop() {
        pause();
    }

    public void release() {
        released = true;
        playing = false;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized long getCurrentPosition() {
        long position = basePosition + (playing ? System.currentTimeMillis() - startedAt : 0);
        if (duration > 0 && position >= duration) {
            position = duration;
            if (playing) {
                playing = false;
                basePosition = duration;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null) {
                            completionListener.onCompletion(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public synchronized void seekTo(long msec) {
        basePosition = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        startedAt = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    /**
     * Always 0 here, because nothing is decoded, while the real player reports the decoded video's
     * width.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    /**
     * Always 0 here, for the same reason, while the real player reports the decoded height.
     */
    @Override
    public int getVideoHeight() {
        return 0;
    }
}
