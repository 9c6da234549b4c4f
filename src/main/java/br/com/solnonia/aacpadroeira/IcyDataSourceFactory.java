/*
 * Builds the player's data sources. With enableShoutcast set, each source asks the server for ICY
 * metadata and wraps the HTTP source in IcyHttpDataSource. That wrapper reads icy-metaint from the
 * response, hands the player only audio bytes and pulls StreamTitle out of each metadata block.
 * Headers, titles and open failures all go to playerCallback through mainHandler, so the callbacks
 * run on the main thread whatever thread does the loading. Calls follow the DataSource order: open
 * sets metaInt and the byte countdown, read uses them up, and a new open resets both.
 */
package br.com.solnonia.aacpadroeira;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data sources for Shoutcast/Icecast streams: the ICY metadata interleaved in the audio is
 * stripped here and its stream titles, with the icy-* response headers, go to the PlayerCallback
 * on the main thread, as do failed opens.
 */
public class IcyDataSourceFactory implements DataSource.Factory {

    /**
     * The match is non-greedy and DOTALL: for StreamTitle='A - B';StreamUrl='x'; group 1 is A - B,
     * and a title that contains newlines still matches.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    private final Context context;
    private final String userAgent;
    private final boolean enableShoutcast;
    private final PlayerCallback playerCallback;
    /**
     * It is bound to the main looper, so Runnables posted from the player's loading thread run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IcyDataSourceFactory(Context context, String userAgent, boolean enableShoutcast, PlayerCallback playerCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.enableShoutcast = enableShoutcast;
        this.playerCallback = playerCallback;
    }

    @Override
    public DataSource createDataSource() {
        // Each call builds its own HTTP factory, so the Icy-MetaData property set below applies
        // only to the source made here.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        if (!enableShoutcast) {
            // DefaultDataSource sends http(s) URIs to the given source and handles other schemes,
            // such as file, asset and content, with its own sources.
            return new DefaultDataSource(context, http.createDataSource());
        }
        // Under the ICY protocol, Icy-MetaData: 1 asks the server to interleave metadata blocks
        // and announce their spacing in icy-metaint.
        http.setDefaultRequestProperties(Collections.singletonMap("Icy-MetaData", "1"));
        return new DefaultDataSource(context, new IcyHttpDataSource(http.createDataSource()));
    }

    /**
     * It posts instead of calling directly because open and read run off the main thread. key and
     * value are final so the anonymous Runnable can capture them.
     */
    private void metadata(final String key, final String value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playerCallback.playerMetadata(key, value);
            }
        });
    }

    /**
     * Removes the metadata block (one length byte L, then L x 16 bytes) that follows every
     * icy-metaint bytes of audio. The icy-metaint header is hidden from the player, so that it
     * doesn't strip the blocks a second time.
     */
    private class IcyHttpDataSource implements DataSource {

        /**
         * metaInt is the number of audio bytes between metadata blocks, or 0 when the stream has
         * none. bytesUntilMetadata counts down from metaInt and reaches 0 just before a block.
         */
        private final HttpDataSource upstream;
        private int metaInt;
        private int bytesUntilMetadata;

        IcyHttpDataSource(HttpDataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            long length;
            try {
                length = upstream.open(dataSpec);
            } catch (final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playerCallback.playerException(e);
                    }
                });
                throw e;
            }
            // Reset before the headers are scanned, so reopening a stream without icy-metaint
            // doesn't keep the previous interval.
            metaInt = 0;
            for (Map.Entry<String, List<String>> header : upstream.getResponseHeaders().entrySet()) {
                // HttpURLConnection header maps hold the status line under a null key. Turning it
                // into an empty name makes it fail both tests below.
                String name = header.getKey() == null ? "" : header.getKey().toLowerCase();
                // Only icy-* and content-type headers are reported, first value only. For example,
                // icy-name: Estacao becomes playerMetadata("icy-name", "Estacao"), and the name
                // arrives lower-cased.
                if ((name.startsWith("icy-") || name.equals("content-type")) && !header.getValue().isEmpty()) {
                    metadata(name, header.getValue().get(0));
                    if (name.equals("icy-metaint")) metaInt = Integer.parseInt(header.getValue().get(0).trim());
                }
            }
            bytesUntilMetadata = metaInt;
            // When metadata is interleaved, the server's length would count metadata bytes too, so
            // the length is reported as unknown.
            return metaInt > 0 ? C.LENGTH_UNSET : length;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            // A countdown of 0 means the next upstream bytes are a metadata block, and that block
            // is consumed before any more audio is returned.
            if (metaInt > 0 && bytesUntilMetadata == 0) {
                if (!readMetadata()) return C.RESULT_END_OF_INPUT;
                bytesUntilMetadata = metaInt;
            }
            // The request is capped at the bytes left before the next block, so one read never
            // crosses into metadata. With metaInt 4170 and 4000 bytes already read, at most 170
            // bytes are asked for.
            int read = upstream.read(buffer, offset, metaInt > 0 ? Math.min(readLength, bytesUntilMetadata) : readLength);
            // Only positive counts are subtracted, so RESULT_END_OF_INPUT passes through without
            // changing the countdown.
            if (read > 0 && metaInt > 0) bytesUntilMetadata -= read;
            return read;
        }

        private boolean readMetadata() throws IOException {
            byte[] lengthByte = new byte[1];
            if (!readFully(lengthByte)) return false;
            // The length byte is unsigned: 0xFF gives 255 x 16 = 4080 bytes, and the mask keeps
            // values above 127 from turning negative.
            int length = (lengthByte[0] & 0xFF) * 16;
            // A zero length byte means this interval carries no metadata, and reading simply goes
            // on with audio.
            if (length == 0) return true;
            byte[] block = new byte[length];
            if (!readFully(block)) return false;
            // Only the StreamTitle field is reported. A block without it is skipped, and the zero
            // padding after the closing '; has no effect on the match.
            Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
            if (title.find()) metadata("StreamTitle", title.group(1));
            return true;
        }

        /**
         * It loops because one read may return fewer bytes than asked for. It returns false if the
         * stream ends partway, which read turns into end of input.
         */
        private boolean readFully(byte[] target) throws IOException {
            int done = 0;
            while (done < target.length) {
                int read = upstream.read(target, done, target.length - done);
                if (read == C.RESULT_END_OF_INPUT) return false;
                done += read;
            }
            return true;
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // A copy is made so that removing the key leaves the upstream map untouched.
            // equalsIgnoreCase catches icy-metaint in any casing.
            Map<String, List<String>> headers = new HashMap<>(upstream.getResponseHeaders());
            headers.keySet().removeIf("icy-metaint"::equalsIgnoreCase);
            return headers;
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }
    }
}
