/*
 * On run, it seeks the player right away if it is in a playback state, recording the seek start
 * time and clearing the pending position; otherwise it stores the position in seekPosition for
 * later.
 */
package app.player;

import com.mimenix.player.MediaPlayView;

public class SeekTask implements Runnable {

    private final MediaPlayView view;

    private final int position;

    public SeekTask(MediaPlayView view, int position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        if (view.isPlaybackState()) {
            view.seekStartTime = System.currentTimeMillis();
            view.mediaPlayer.seekTo(position);

            view.seekPosition = 0;
        } else {
            view.seekPosition = position;
        }
    }
}
