/*
 * Declares the callbacks a player reports to: start, PCM buffer fill in milliseconds against
 * capacity, stop, errors, key/value metadata, and its AudioTrack once created.
 */
package br.com.solnonia.aacpadroeira;

import android.media.AudioTrack;

public interface PlayerCallback {

    public void playerStarted();
    public void playerPCMFeedBuffer(boolean playing, int bufferSizeMs, int bufferCapacityMs);
    public void playerStopped(int perf);
    public void playerException(Throwable t);
    public void playerMetadata(String key, String value);
    public void playerAudioTrackCreated(AudioTrack audioTrack);
}
