/*
 * A local HTTP server plays the stations for the tests and logs every requested path in pedidos.
 * /radio1 sends audio with a metadata block after every METAINT bytes, taking at most one queued
 * title per block. The HLS and DASH paths return fixed manifests; their segment paths get 404 but
 * still show up in pedidos. The cached thread pool serves each request on its own thread, so the
 * endless /radio1 loop doesn't hold up the other paths.
 */
package br.com.solnonia.aacpadroeira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The tests' radio station on 127.0.0.1:8000, where urlRadio1..3 point: /radio1 is an endless ICY
 * stream of MPEG audio frames carrying the titles that the test queues, the .m3u8 and .mpd each name
 * one segment. It records the paths asked for.
 */
class Estacao implements AutoCloseable {

    /**
     * Sent as icy-metaint: 4170 audio bytes make exactly ten 417-byte frames.
     */
    static final int METAINT = 4170;

    /**
     * These are concurrent collections because server threads write to them while the test thread
     * reads them.
     */
    final List<String> pedidos = new CopyOnWriteArrayList<>();
    final BlockingQueue<String> titulos = new LinkedBlockingQueue<>();
    private final HttpServer server;

    Estacao() throws IOException {
        // The port is fixed at 8000, so only one Estacao can be bound at a time, and the tests
        // close it in tearDown.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", this::responde);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void responde(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        pedidos.add(caminho);
        try (OutputStream saida = troca.getResponseBody()) {
            if (caminho.equals("/radio1")) {
                troca.getResponseHeaders().add("Content-Type", "audio/mpeg");
                troca.getResponseHeaders().add("icy-name", "Estacao");
                troca.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
                // A length of 0 makes the body chunked with no fixed size, which fits a stream
                // that never ends.
                troca.sendResponseHeaders(200, 0);
                while (true) {
                    saida.write(audio(METAINT));
                    // poll never blocks: when no title is queued, the block is empty and the
                    // length byte is 0.
                    String titulo = titulos.poll();
                    byte[] bloco = titulo == null ? new byte[0] : ("StreamTitle='" + titulo + "';").getBytes(StandardCharsets.UTF_8);
                    // The count rounds up to whole 16-byte units. StreamTitle='Artist - Song'; is
                    // 28 bytes, which gives 2 units, 32 bytes in all and 4 zero bytes of padding.
                    int blocos = (bloco.length + 15) / 16;
                    // write(int) sends only the low byte, which is the unit count the reader
                    // multiplies by 16.
                    saida.write(blocos);
                    saida.write(bloco);
                    saida.write(new byte[blocos * 16 - bloco.length]);
                    saida.flush();
                    // The pause between intervals keeps the stream from flooding the player's
                    // buffer.
                    Thread.sleep(50);
                }
            } else if (caminho.equals("/radio2.m3u8")) {
                envia(troca, saida, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nradio2-1.mp3\n#EXT-X-ENDLIST\n");
            } else if (caminho.equals("/radio3.mpd")) {
                envia(troca, saida, "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
                        + " minBufferTime=\"PT1S\"><Period><AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.6B\">"
                        + "<Representation id=\"a\" bandwidth=\"128000\"><SegmentList timescale=\"1\" duration=\"10\">"
                        + "<SegmentURL media=\"radio3-1.m4s\"/></SegmentList></Representation></AdaptationSet></Period></MPD>");
            } else {
                troca.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the player closed the stream
        }
    }

    private static void envia(HttpExchange troca, OutputStream saida, String texto) throws IOException {
        byte[] corpo = texto.getBytes(StandardCharsets.UTF_8);
        // The manifests get a fixed Content-Length that matches their UTF-8 bytes.
        troca.sendResponseHeaders(200, corpo.length);
        saida.write(corpo);
    }

    /** MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: the header FF FB 90 64 and 413 zero bytes. */
    static byte[] audio(int tamanho) {
        byte[] audio = new byte[tamanho];
        // The condition i + 4 <= tamanho keeps each header inside the array. For 4170 it writes
        // headers at 0, 417, up to 3753: ten frames.
        for (int i = 0; i + 4 <= tamanho; i += 417) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0x64;
        }
        return audio;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
