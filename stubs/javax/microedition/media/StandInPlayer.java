/*
 * Stand-in for the phone's media system (JSR-135): a silent player that goes through the player
 * states, takes its duration from the media where the JDK reads it (sampled audio, MIDI; else
 * TIME_UNKNOWN), advances its media time at the set rate while started and tells its listeners
 * END_OF_MEDIA at the end. It is its own volume, rate and video control.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class StandInPlayer implements Player, VolumeControl, RateControl, VideoControl {

    private final String type;
    private final long duration;
    private final boolean video;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private long mediaTime;
    private long startedAt;
    private int rate = 100000;
    private int level = 100;
    private boolean muted;
    private int displayX, displayY, displayWidth, displayHeight;
    private boolean visible;
    private Thread clock;

    StandInPlayer(byte[] media, String type) {
        this.type = type;
        long micros = TIME_UNKNOWN;
        boolean audio = true;
        try { // MIDI first: the JDK would also render it as sampled audio, with a longer tail
            micros = MidiSystem.getSequence(new ByteArrayInputStream(media)).getMicrosecondLength();
        } catch (Exception notMidi) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media))) {
                micros = (long) (in.getFrameLength() * 1000000.0 / in.getFormat().getFrameRate());
            } catch (Exception notSampled) {
                audio = false;
            }
        }
        duration = micros;
        video = !audio;
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        clock = new Thread(this::runClock, "media clock");
        clock.setDaemon(true);
        clock.start();
        notifyListeners(PlayerListener.STARTED, mediaTime);
    }

    private void runClock() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                if (clock != self) {
                    return;
                }
                if (duration != TIME_UNKNOWN && getMediaTime() >= duration) {
                    mediaTime = duration;
                    state = PREFETCHED;
                    clock = null;
                    break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        notifyListeners(PlayerListener.END_OF_MEDIA, duration);
    }

    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            clock = null;
            notifyListeners(PlayerListener.STOPPED, mediaTime);
        }
    }

    public synchronized void deallocate() {
        stop();
        // Any open state, UNREALIZED included, ends as REALIZED here, whereas in JSR-135
        // deallocate leaves an UNREALIZED player unrealized.
        state = REALIZED;
    }

    public synchronized void close() {
        if (state != CLOSED) {
            clock = null;
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    public synchronized long setMediaTime(long now) {
        checkOpen();
        // Only a closed player is rejected here. JSR-135 throws IllegalStateException for an
        // UNREALIZED player as well.
        now = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        mediaTime = now;
        startedAt = System.currentTimeMillis();
        return now;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long played = (System.currentTimeMillis() - startedAt) * 1000L * rate / 100000L;
        long now = mediaTime + played;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * The duration is answered even after close, and so is the media time, where JSR-135 throws
     * IllegalStateException for a closed player.
     */
    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The loop count is ignored, so media always plays once, while a JSR-135 player repeats it
     * that many times, or endlessly for -1.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void notifyListeners(String event, Object data) {
        for (PlayerListener listener : new Vector<>(listeners)) {
            listener.playerUpdate(this, event, data);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public Control[] getControls() {
        return video ? new Control[] {this, this, this} : new Control[] {this, this};
    }

    public Control getControl(String name) {
        if (name.endsWith("VolumeControl") || name.endsWith("RateControl")) {
            return this;
        }
        return video && name.endsWith("VideoControl") ? this : null;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        notifyListeners(PlayerListener.VOLUME_CHANGED, null);
        return this.level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public int getMaxRate() {
        return 200000;
    }

    public synchronized int getRate() {
        return rate;
    }

    public synchronized int setRate(int millirate) {
        mediaTime = getMediaTime();
        startedAt = System.currentTimeMillis();
        rate = Math.max(0, Math.min(getMaxRate(), millirate));
        return rate;
    }

    /** The stand-in draws no picture; its display area starts as the whole canvas. */
    public Object initDisplayMode(int mode, Object canvas) {
        displayWidth = ((Canvas) canvas).getWidth();
        displayHeight = ((Canvas) canvas).getHeight();
        return null;
    }

    public synchronized void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public synchronized void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public synchronized int getDisplayWidth() {
        return displayWidth;
    }

    public synchronized int getDisplayHeight() {
        return displayHeight;
    }

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }
}
