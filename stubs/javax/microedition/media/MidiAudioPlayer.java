/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.media.MidiAudioPlayer (what its Manager
 * makes for "audio/midi": new MidiAudioPlayer(), then open(stream, type)) when put ahead of the
 * emulator's jars on the classpath. The emulator's player stays STARTED forever without a sound
 * device, and with one it closes itself at end of media so the next stop() throws. This one makes
 * no sound: it reads the sequence only for its length and behaves like a phone's player, with
 * MMAPI's states, listeners and loop count; at the end it posts END_OF_MEDIA and goes back to
 * PREFETCHED, and stop() on a player that is not started does nothing.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import org.microemu.MIDletBridge;

class MidiAudioPlayer implements Player, VolumeControl {
    /** One daemon thread times every player and posts listener events in order. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MidiAudioPlayer");
        t.setDaemon(true);
        return t;
    });

    private final Vector<PlayerListener> listeners = new Vector<>();
    private volatile int state = UNREALIZED; // polled by other threads
    private long duration;          // microseconds
    private long position;          // microseconds, as of startedAt while STARTED
    private long startedAt;         // System.nanoTime()
    private int loopCount = 1, loopsLeft = 1;
    private int run;                // bumped to cancel the pending end of a run
    private int level = 100;
    private boolean muted;

    /** Called by the emulator's Manager.createPlayer; unreadable data fails it as on a phone. */
    public boolean open(InputStream stream, String type) throws MediaException {
        try {
            duration = MidiSystem.getSequence(stream).getMicrosecondLength();
            return true;
        } catch (Exception e) {
            throw new MediaException("Cannot read MIDI data: " + e);
        }
    }

    public synchronized void realize() {
        check(false);
        if (state == UNREALIZED) state = REALIZED;
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) return;
        if (position >= duration) position = 0;
        state = STARTED;
        post(PlayerListener.STARTED, Long.valueOf(position));
        schedule();
    }

    public synchronized void stop() {
        check(false);
        if (state != STARTED) return;
        position = getMediaTime();
        state = PREFETCHED;
        run++;
        post(PlayerListener.STOPPED, Long.valueOf(position));
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        state = CLOSED;
        run++;
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) {
        check(true);
        position = Math.max(0, Math.min(now, duration));
        if (state == STARTED) schedule();
        return position;
    }

    public synchronized long getMediaTime() {
        check(false);
        if (state != STARTED) return position;
        return Math.min(duration, position + (System.nanoTime() - startedAt) / 1000);
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check(false);
        return duration;
    }

    public synchronized String getContentType() {
        check(true);
        return "audio/midi";
    }

    public synchronized void setLoopCount(int count) {
        check(false);
        if (state == STARTED) throw new IllegalStateException("Player is started");
        if (count == 0) throw new IllegalArgumentException("Loop count 0");
        loopCount = loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener l) {
        check(false);
        if (l != null && !listeners.contains(l)) listeners.addElement(l);
    }

    public synchronized void removePlayerListener(PlayerListener l) {
        check(false);
        listeners.removeElement(l);
    }

    public synchronized Control[] getControls() {
        check(true);
        return new Control[] {this};
    }

    public synchronized Control getControl(String type) {
        check(true);
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? this : null;
    }

    // VolumeControl: kept only as numbers, since this player makes no sound.
    public synchronized int setLevel(int l) {
        return level = Math.max(0, Math.min(100, l));
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean m) {
        muted = m;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    private void check(boolean needsRealized) {
        if (state == CLOSED || (needsRealized && state == UNREALIZED)) {
            throw new IllegalStateException(state == CLOSED ? "Player is closed" : "Player is unrealized");
        }
    }

    /** Starts timing the current run from position; a newer run or a stop makes it stale. */
    private void schedule() {
        final int thisRun = ++run;
        startedAt = System.nanoTime();
        CLOCK.schedule(() -> ended(thisRun), duration - position, TimeUnit.MICROSECONDS);
    }

    private synchronized void ended(int thisRun) {
        if (thisRun != run || state != STARTED) return;
        position = duration;
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        if (loopsLeft == -1 || --loopsLeft > 0) {
            position = 0;
            schedule();
        } else {
            loopsLeft = loopCount;
            state = PREFETCHED;
        }
    }

    private void post(final String event, final Object data) {
        final Object[] targets = listeners.toArray();
        CLOCK.execute(() -> {
            for (Object l : targets) {
                try {
                    ((PlayerListener) l).playerUpdate(this, event, data);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
