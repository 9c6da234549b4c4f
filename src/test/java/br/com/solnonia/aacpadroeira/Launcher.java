/*
 * Runs the app for real under Robolectric. It registers the fake decoder, builds MainActivity and
 * lists its direct Button children, then walks the comma-separated steps. A number advances time
 * for that many seconds. Play and Pause tap notification actions. Notificação sends the content
 * intent. Any other step clicks the button with that label. After a click, sistema replays the
 * app's stop and start requests on one ServiceController, and mostra prints the status line,
 * notification and new toasts only when they change.
 */
package br.com.solnonia.aacpadroeira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test: Robolectric is the host that runs MainActivity here, and this class
 * is the host's part. The default test run skips it; `mvn -q -Papp test -Dpassos="Rádio 1,20,Pause"`
 * runs it alone. It starts and stops Servico when the app asks the system to, stands in for the
 * device's MP3 decoder (it decodes to silence), carries out the steps and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Servico> servico;
    private MainActivity tela;
    /**
     * comandos gives each startCommand call its startId. toasts, estado and notificacao hold what
     * was last printed, so mostra prints only changes.
     */
    private int comandos;
    private int toasts;
    private String estado;
    private String notificacao = "";

    /** The device's MP3 decoder, which Robolectric lacks: each frame gives 1152 silent stereo 16-bit samples. */
    static void decodificadorMp3() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // Each input buffer holds 8192 bytes and each output buffer 4608, since 1152 samples x 2
        // channels x 2 bytes = 4608. The callback consumes the whole input and writes that many
        // zero bytes.
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 4608, (entrada, saida) -> {
            entrada.position(entrada.limit());
            saida.put(new byte[4608]);
        }));
    }

    @Test
    public void inicia() throws Exception {
        decodificadorMp3();
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of the content view is the root of activity_main, and only its direct
        // Button children are collected.
        ViewGroup layout = (ViewGroup) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
        List<Button> botoes = new ArrayList<>();
        StringBuilder rotulos = new StringBuilder("Botões:");
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) botoes.add((Button) layout.getChildAt(i));
        }
        for (Button botao : botoes) rotulos.append(" [").append(botao.getText()).append(']');
        System.out.println(rotulos);
        mostra();

        // An empty property splits into one empty step, which is skipped below.
        for (String passo : System.getProperty("passos", "").split(",")) {
            passo = passo.trim();
            if (passo.isEmpty()) continue;
            System.out.println("> " + passo);
            if (passo.matches("\\d+")) {
                // The loop runs on the wall clock so the network threads get real time, while the
                // main looper moves forward 100 ms per pass and the screen is checked each pass.
                for (long fim = System.currentTimeMillis() + 1000L * Integer.parseInt(passo); System.currentTimeMillis() < fim; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                    mostra();
                }
            } else if (passo.equals("Play") || passo.equals("Pause")) {
                toca(atual(), passo);
            } else if (passo.equals("Notificação")) {
                atual().contentIntent.send();
                // The content intent starts an activity, and printing its class shows which screen
                // opens.
                System.out.println("Abre: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            } else {
                for (Button botao : botoes) {
                    if (botao.getText().toString().equals(passo)) botao.performClick();
                }
                // A click only asks the system to stop or start Servico, and sistema carries out
                // those requests.
                sistema();
            }
            shadowOf(Looper.getMainLooper()).idle();
            mostra();
        }
        encerra();
    }

    /** What the system does with the services that the app stops and starts. */
    private void sistema() {
        while (shadowOf(app).getNextStoppedService() != null) encerra();
        // Pending stops are handled first, in the while loop above, matching MainActivity's
        // stopService before startService. Then each queued start is delivered in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // One controller is reused for every command, and it is created from the first start
            // intent.
            if (servico == null) servico = Robolectric.buildService(Servico.class, intent).create();
            servico.withIntent(intent).startCommand(0, ++comandos);
            // A service that called stopSelf during the command is destroyed right away.
            if (shadowOf(servico.get()).isStoppedBySelf()) encerra();
        }
    }

    private void encerra() {
        // The reference is set to null after destroy, so the next start creates a new service.
        if (servico != null) servico.destroy();
        servico = null;
    }

    /** Fires the notification's action of that title, as a tap on it does. */
    static void toca(Notification n, String acao) throws Exception {
        for (Notification.Action a : n.actions) {
            // Every action with that title is fired, not just the first.
            if (a.title.equals(acao)) a.actionIntent.send();
        }
    }

    static String titulo(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private Notification atual() {
        // Returns null when no notification with that id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(14011971);
    }

    private void mostra() {
        String texto = ((TextView) tela.findViewById(R.id.txtStatus)).getText().toString().replace("\n", " | ");
        if (!texto.equals(estado)) System.out.println("Tela: " + texto);
        estado = texto;
        Notification n = atual();
        String agora = n == null ? "(nenhuma)" : titulo(n);
        if (!agora.equals(notificacao)) System.out.println("Notificação: " + agora);
        notificacao = agora;
        // Only the latest toast is printed, even if several appeared since the last check.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }
}
