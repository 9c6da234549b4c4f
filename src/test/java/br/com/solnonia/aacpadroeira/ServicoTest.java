/*
 * Robolectric tests of Servico against a live Estacao. Each test stores an option in shared
 * preferences and creates the service. espera then idles the main looper until the player's
 * callbacks produce the expected notification, state or player instance. The tests cover the video
 * option, the ICY radio's titles and focus, the HLS and DASH requests, rebuilding after errors,
 * notification actions, audio focus, stopping, binding and the content intent. tearDown destroys
 * the service before it closes the station, so the next test can bind port 8000 again.
 */
package br.com.solnonia.aacpadroeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServicoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Estacao estacao;
    private ServiceController<Servico> controller;

    @Before
    public void setUp() throws Exception {
        estacao = new Estacao();
        // These are static fields that outlive a single service, so they are cleared before each
        // test.
        Servico.setTxtMetaTitle("");
        Servico.setTxtMetaGenre("");
        // Registers the silent MP3 decoder so radio 1's audio can be decoded.
        Launcher.decodificadorMp3();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        estacao.close();
    }

    private Servico inicia(int opcao) {
        app.getSharedPreferences("tiporadio", Context.MODE_PRIVATE).edit().putInt("tipoSelecionado", opcao).commit();
        controller = Robolectric.buildService(Servico.class).create();
        return controller.get();
    }

    /** Idles the main looper, where ExoPlayer and the data source report, until the condition holds. */
    private static void espera(BooleanSupplier condicao) {
        // It makes at most 1000 passes of 20 ms looper time plus 10 ms real sleep, about ten
        // seconds of wall time, before the final assert fails.
        for (int i = 0; i < 1000 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condicao.getAsBoolean());
    }

    private static Object player() {
        try {
            // Read by reflection from the static multiPlayer field; get(null) works because the
            // field is static.
            Field player = Servico.class.getDeclaredField("multiPlayer");
            player.setAccessible(true);
            return player.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private ShadowAudioManager.AudioFocusRequest foco() {
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
    }

    private Notification notificacao(Servico servico) {
        return shadowOf(servico).getLastForegroundNotification();
    }

    @Test
    public void videoSemOpcaoEDepoisDoBotaoVideo() throws Exception {
        app.getSharedPreferences("tiporadio", Context.MODE_PRIVATE).edit().clear().commit();
        controller = Robolectric.buildService(Servico.class).create();
        // With no stored option, the service shows the video notification and creates no player.
        assertEquals("AAC Padroeira / Video Player", Launcher.titulo(notificacao(controller.get())));
        assertNull(player());
        // Called while there is no player, it must not throw.
        Servico.tocarMusica();
        controller.destroy();

        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btnVideo).performClick();
        // The service is built from the intent the click queued, as the system would do.
        controller = Robolectric.buildService(Servico.class, shadowOf(app).getNextStartedService()).create();
        assertEquals("AAC Padroeira / Video Player", Launcher.titulo(notificacao(controller.get())));
        assertNull(player());
    }

    @Test
    public void radio1TocaComFocoEMostraOsTitulos() throws Exception {
        Servico servico = inicia(2);
        // The radio requests full focus as soon as it is created.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, foco().durationHint);
        estacao.titulos.add("Artist - Song");
        // A title of the form Artist - Song is split at the dash into the notification's title and
        // text.
        espera(() -> Launcher.titulo(notificacao(servico)).equals("Artist / Song"));
        assertEquals("/radio1", estacao.pedidos.get(0));
        assertEquals(2, notificacao(servico).actions.length);
        assertEquals("Play", notificacao(servico).actions[0].title);
        assertEquals("Pause", notificacao(servico).actions[1].title);
        // The state text for a playing radio is Tocando.
        espera(() -> "Tocando".equals(Servico.getEstado()));

        estacao.titulos.add("Other Artist - Other Song");
        espera(() -> Launcher.titulo(notificacao(servico)).equals("Other Artist / Other Song"));
        estacao.titulos.add("Only a title");
        // A title with no separator keeps the station name as the text.
        espera(() -> Launcher.titulo(notificacao(servico)).equals("Only a title / Rádio Padroeira"));
        estacao.titulos.add("");
        // An empty title falls back to the live-programming label.
        espera(() -> Launcher.titulo(notificacao(servico)).equals("Programação ao vivo / Rádio Padroeira"));
    }

    @Test
    public void radios2E3PassamPorHlsEDash() {
        inicia(3);
        // A request for the segment shows the player parsed the manifest; the segment itself gets
        // 404.
        espera(() -> estacao.pedidos.contains("/radio2-1.mp3"));
        // The manifest is the first request.
        assertEquals("/radio2.m3u8", estacao.pedidos.get(0));
        controller.destroy();

        // Cleared so that index 0 refers to the next station's first request.
        estacao.pedidos.clear();
        inicia(4);
        espera(() -> estacao.pedidos.contains("/radio3-1.m4s"));
        assertEquals("/radio3.mpd", estacao.pedidos.get(0));
    }

    @Test
    public void errosAvisamERecriamOPlayerQueVoltaATocar() throws Exception {
        // With the station closed, the first open fails. The faulty decoder replaces the working
        // one under the same name for when the station comes back.
        estacao.close();
        ShadowMediaCodec.addDecoder("mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 4608, (entrada, saida) -> {
            throw new IllegalStateException("decodificador com defeito");
        }));
        inicia(2);
        Object primeiro = player();
        // The failed open shows up as this toast.
        espera(() -> "A transmissão não está no ar agora, tente acessar mais tarde.".equals(ShadowToast.getTextOfLatestToast()));
        // After the error, the player is replaced by a new instance that is not null.
        espera(() -> player() != primeiro && player() != null);

        // The station is back but the decoder fails: a renderer error rebuilds the player too.
        estacao = new Estacao();
        // The current player is captured so that a second rebuild, caused by the throwing decoder,
        // can be detected.
        Object segundo = player();
        espera(() -> player() != segundo);
        // Registering the working decoder again under the same name lets the next player decode,
        // so its position moves forward.
        Launcher.decodificadorMp3();
        espera(() -> ((Player) player()).getCurrentPosition() > 0);
    }

    @Test
    public void pauseEPlayDaNotificacao() throws Exception {
        Servico servico = inicia(2);
        // getVarPlayerStarted returns a Boolean, so booleanValue serves as the supplier.
        espera(Servico.getVarPlayerStarted()::booleanValue);
        Launcher.toca(notificacao(servico), "Pause");
        espera(() -> !Servico.getVarPlayerStarted());
        Launcher.toca(notificacao(servico), "Play");
        espera(Servico::getVarPlayerStarted);
    }

    @Test
    public void focoPerdidoPausaEGanhoRetomaSoSemPausaDoUsuario() throws Exception {
        Servico servico = inicia(2);
        // Keeps the listener Servico registered so focus changes can be injected directly.
        AudioManager.OnAudioFocusChangeListener foco = foco().listener;
        espera(Servico::getVarPlayerStarted);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        espera(() -> !Servico.getVarPlayerStarted());
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        espera(Servico::getVarPlayerStarted);

        Launcher.toca(notificacao(servico), "Pause");
        espera(() -> !Servico.getVarPlayerStarted());
        // Regaining focus after the user paused must not resume playback, and one second of looper
        // time gives it the chance to try.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Servico.getVarPlayerStarted());
    }

    @Test
    public void pararEncerraOServico() throws Exception {
        Servico servico = inicia(2);
        AudioManager.OnAudioFocusChangeListener foco = foco().listener;
        espera(Servico::getVarPlayerStarted);

        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btnParar).performClick();
        // Delivers the stop intent that the button queued to the running service.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(shadowOf(servico).isStoppedBySelf());
        controller.destroy();
        controller = null;

        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // Focus is abandoned with the same listener that requested it.
        assertSame(foco, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        assertNull(player());
    }

    @Test
    public void clienteLigadoPostaANotificacaoDaBiblioteca() throws Exception {
        Servico servico = inicia(2);
        // onBind returns a LocalBinder that gives back the running instance.
        Servico.LocalBinder binder = (Servico.LocalBinder) servico.onBind(new Intent(app, Servico.class));
        assertSame(servico, binder.getService());
        estacao.titulos.add("Artist - Song");
        espera(() -> Launcher.titulo(notificacao(servico)).equals("Artist / Song"));
        Notification antes = notificacao(servico);

        // Switches to the library's notification: the title must carry over and a large icon must
        // appear.
        binder.getService().criarNotificacaoAudioExo();
        espera(() -> notificacao(servico) != antes);
        assertEquals("Artist / Song", Launcher.titulo(notificacao(servico)));
        assertNotNull(notificacao(servico).getLargeIcon());
    }

    @Test
    public void tocarNaNotificacaoAbreATela() throws Exception {
        // Cleared preferences select the video option, which makes no request to the station.
        app.getSharedPreferences("tiporadio", Context.MODE_PRIVATE).edit().clear().commit();
        controller = Robolectric.buildService(Servico.class).create();
        notificacao(controller.get()).contentIntent.send();
        // Sending the content intent starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
