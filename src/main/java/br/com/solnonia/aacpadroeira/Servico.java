/*
 * Keeps a radio stream playing in a foreground Android service with ExoPlayer, or, when the saved
 * choice is below 2, only holds a foreground notification. On create it reads the saved choice
 * from shared preferences. For values 2 and up it requests audio focus, builds and prepares the
 * player for the matching URL, starts playback and posts a notification whose Play and Pause
 * buttons come back through a broadcast receiver. The player, status text, title, genre and a
 * user-stopped flag live in static fields, so other classes can read them and call tocarMusica or
 * pararMusica without binding. Player events rewrite the status and rebuild the player when it
 * ends or goes idle while still meant to play, and ICY stream titles update the notification.
 */
package br.com.solnonia.aacpadroeira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The one instance is registered with the player as event listener and metadata output, and is
 * passed as the last argument to IcyDataSourceFactory. The playerStarted, playerMetadata,
 * playerException and similar overrides are the PlayerCallback side.
 */
public class Servico extends Service implements Player.EventListener, MetadataOutput, PlayerCallback {

    /**
     * The same string serves as channel id and channel name in every notification builder below.
     */
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "radioID14011971";
    /**
     * Static so the static tocarMusica and pararMusica and the retry runnable can reach it. Only
     * one player exists at a time, because configurarPlayer and removerPlayer release the old
     * instance before clearing or replacing it.
     */
    private static SimpleExoPlayer multiPlayer;


    //controle dos estados (configurar,tocar,parar ou encerrar o player)
    private static String txtStatus = "";
    /**
     * Holds the playWhenReady flag from the last onPlayerStateChanged, so it means "meant to
     * play", not "audio is sounding". It starts false, so the getter never returns null.
     */
    private static Boolean varPlayerStarted = false;

    //controle da opcao selecionada
    private static int TIPORADIO = 0;


    //metadados da radio
    private static String txtMetaTitle = "";
    /**
     * Like the title, it is written by playerMetadata and read both by criarNotificacaoAudio and
     * by the notification adapter in criarNotificacaoAudioExo.
     */
    private static String txtMetaGenre = "";


    //flag para evitar reiniciar o player por chamada do audiofocus
    private static boolean paradoPeloUsuario = false;

    //variaveis para audiofocus
    private AudioManager audioManager;
    /**
     * Kept so removerAudioListener can abandon focus with the same object. While it is non-null,
     * registraAudioListener makes no second request.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private final String LOG = "branco:" + Servico.class.getSimpleName();

    /**
     * Only gates debug logging; a few log calls below ignore it and always write.
     */
    private boolean DEBUGAR = true;
    private PlayerNotificationManager playerNotificationManager;

    /**
     * Doubles as an "already created" marker. criarNotificacaoVideo returns early once it is set,
     * and criarNotificacaoAudio registers the receiver only while it is still null.
     */
    private NotificationManager mNotificationManager = null;

    //RETRY
    Handler timerHandler = new Handler();

    /**
     * When run, it asks the current player to retry its failed preparation and then sets it to
     * play. It needs multiPlayer to be non-null, since retry is called without a check.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (DEBUGAR) {
                // The formatted time is used only in the two log lines.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date resultdate = new Date();
                System.out.println(sdf.format(resultdate));

                Log.d(LOG, "Tentando criar uma nova conexão as " + sdf.format(resultdate));
            }
            multiPlayer.retry();
            Servico.tocarMusica();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUGAR) Log.d(LOG, "onCreate invocado");


        // When nothing has been saved, the result is -1, which takes the else branch below, as 0
        // and 1 do.
        TIPORADIO = retornaOpcaoSelecionada();


        // The order matters here. audioManager must be set before registraAudioListener calls
        // requestAudioFocus on it, and the player must exist before tocarMusica, which otherwise
        // only clears the user-stopped flag.
        if (TIPORADIO >= 2) {
            audioManager = (AudioManager) Servico.this.getSystemService(Context.AUDIO_SERVICE);
            registraAudioListener();
            configurarPlayer();
            tocarMusica();
            criarNotificacaoAudio();
        } else {
            criarNotificacaoVideo();
        }
    }

    /**
     * Promotes the service with a plain media-style notification that reopens MainActivity when
     * tapped. It has no player and no action buttons.
     */
    private void criarNotificacaoVideo() {

        try {
            if (mNotificationManager != null) {
                //nao criar caso ja tenha uma notificacao
                return;
            }

            Intent intent = new Intent(Servico.this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one over
            // the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
            // each call.
            PendingIntent pendingIntent = PendingIntent.getActivity(Servico.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Servico.this, NOTIFICATION_CHANNEL_ID_SERVICE);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText("Video Player");

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_notificacao);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_notificacao);
            }
            mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle());
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            mNotificationManager = (NotificationManager) Servico.this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels are required from Android O on. A channel's importance is fixed by its
            // first creation, so DEFAULT here and LOW in the audio builder only matter for
            // whichever one creates the id first on a device.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, NOTIFICATION_CHANNEL_ID_SERVICE, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // Both builders use the same foreground id, so each new call replaces the notification
            // already shown instead of adding a second one.
            startForeground(14011971, mBuilder.build());
        } catch (Exception e) {
            if (DEBUGAR) Log.d(LOG, "Erro criando notificacao: " + e.getMessage());
        }
    }

    /**
     * Runs at start and again after every StreamTitle update. Each time it rebuilds the whole
     * notification from the current static title and genre and reposts it under the same id, which
     * is how the shown text changes.
     */
    private void criarNotificacaoAudio() {
        try {
            Intent PLAY = new Intent("br.com.solnonia.aacpadroeira.action.play");
            Intent PAUSE = new Intent("br.com.solnonia.aacpadroeira.action.pause");
            // Both use request code 0 and flags 0, but their intents differ in action, so Android
            // keeps them as two separate PendingIntents.
            PendingIntent PIplay = PendingIntent.getBroadcast(Servico.this, 0, PLAY, 0);
            PendingIntent PIpause = PendingIntent.getBroadcast(Servico.this, 0, PAUSE, 0);

            IntentFilter filter = new IntentFilter();
            filter.addAction("br.com.solnonia.aacpadroeira.action.pause");
            filter.addAction("br.com.solnonia.aacpadroeira.action.play");
            // The receiver is registered with the first notification only (mNotificationManager is
            // still null then), not on each metadata update: onDestroy unregisters it once.
            if (mNotificationManager == null) registerReceiver(recebe, filter);


            Intent intent = new Intent(Servico.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(Servico.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Servico.this, NOTIFICATION_CHANNEL_ID_SERVICE);

            // Empty values are replaced below. With no metadata yet, for example, the notification
            // shows the app name over "Audio Player".
            String txtTitle = Servico.getTxtMetaTitle();
            String txtGenre = Servico.getTxtMetaGenre();

            if (txtTitle.length() == 0) {
                txtTitle = getResources().getString(R.string.app_name);
            }

            if (txtGenre.length() == 0)
                txtGenre = "Audio Player";

            mBuilder.setContentTitle(txtTitle);
            mBuilder.setContentText(txtGenre);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_notificacao);
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_notificacao);
            }
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);


            mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle());

            mBuilder.addAction(R.drawable.exo_icon_play, "Play", PIplay);
            mBuilder.addAction(R.drawable.exo_icon_pause, "Pause", PIpause);

            // This assignment must stay after the registerReceiver check above, because setting
            // the field is what stops later calls from registering the receiver again.
            mNotificationManager = (NotificationManager) Servico.this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, NOTIFICATION_CHANNEL_ID_SERVICE, NotificationManager.IMPORTANCE_LOW);
                // With the sound cleared and LOW importance, reposting on each new title makes no
                // sound.
                notificationChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            startForeground(14011971, mBuilder.build());
        } catch (Exception e) {
            if (DEBUGAR) Log.d(LOG, "Erro criando notificacao: " + e.getMessage());
        }
    }


    /**
     * Another way to build the notification, through ExoPlayer's PlayerNotificationManager. It
     * binds whichever instance multiPlayer holds at the moment of the call, so it must run after
     * configurarPlayer. The adapter reads the static title and genre each time the manager redraws
     * the notification.
     */
    public void criarNotificacaoAudioExo() {
        final Servico service = this;

        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this, NOTIFICATION_CHANNEL_ID_SERVICE, R.string.app_name, 14011971,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public String getCurrentContentTitle(Player player) {
                        return txtMetaTitle;
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        Intent intent = new Intent(service, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {
                        return txtMetaGenre;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // The cast only succeeds while the resource resolves to a BitmapDrawable;
                        // any other drawable type throws ClassCastException here.
                        return ((BitmapDrawable) service.getResources().getDrawable(R.drawable.ic_notificacao)).getBitmap();
                    }
                },
                new PlayerNotificationManager.NotificationListener() {

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Each time the manager posts the notification, the service is promoted to
                        // the foreground with it.
                        startForeground(notificationId, notification);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // Cancelling the notification, including a swipe by the user, stops the
                        // whole service.
                        stopSelf();
                    }
                });
        playerNotificationManager.setSmallIcon(R.drawable.ic_notificacao);

        // Disabling navigation and setting both increments to 0 leave no previous, next, rewind or
        // fast-forward buttons, which suits a live stream.
        playerNotificationManager.setUseNavigationActions(false);

        playerNotificationManager.setFastForwardIncrementMs(0);
        playerNotificationManager.setRewindIncrementMs(0);

        //player deve ser exoplayer
        playerNotificationManager.setPlayer(multiPlayer);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DEBUGAR) Log.d(LOG, "Servico - onDestroy invocado");


        // Detaching the player lets the manager take down its own notification before the rest of
        // the cleanup.
        if (playerNotificationManager != null)
            playerNotificationManager.setPlayer(null);

        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }

        //ouvintes do audio focus
        if (TIPORADIO >= 2) {
            unregisterReceiver(recebe);
            removerAudioListener();
            removerPlayer();
        }
    }


    /**
     * An intent with the stopforeground action removes the notification and stops the service.
     * START_STICKY lets the system recreate the service with a null intent, which the null checks
     * allow for. The recreated service runs onCreate again and re-reads the saved choice.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (DEBUGAR) Log.d(LOG, "Comando recebido: " + (intent != null ? intent.getAction() : null));

        if (intent != null && "br.com.solnonia.aacpadroeira.action.stopforeground".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets clients in the same process that bind to the service call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public Servico getService() {
            // Return this instance so clients can call public methods
            return Servico.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUGAR) Log.d(LOG, "onBind invocado");
        return mBinder;
    }


    @Override
    public void playerStarted() {
        if (DEBUGAR) Log.d(LOG, "Exoplayer iniciado com sucesso");
    }

    @Override
    public void playerStopped(int resurseId) {
        if (DEBUGAR) Log.d(LOG, "Exoplayer parado: " + resurseId);
    }

    /**
     * While loading, this shows "Sintonizando...". When loading stops, it picks the label from
     * varPlayerStarted, and a later onPlayerStateChanged call may overwrite it.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(LOG, "onLoadingChanged : " + isLoading);
        if (isLoading) {
            txtStatus = "Sintonizando...";
        } else {
            if (varPlayerStarted) {
                txtStatus = "Tocando";
            } else {
                txtStatus = "Parado";
            }
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Stored before the switch so every branch, and every reader of getVarPlayerStarted, sees
        // the new value.
        varPlayerStarted = playWhenReady;

        switch (state) {
            case Player.STATE_ENDED: {
                // With playWhenReady still true, an ended stream is rebuilt from scratch.
                // configurarPlayer releases the old instance and prepares a new one, and
                // tocarMusica tells the new one to play.
                if (playWhenReady) {
                    configurarPlayer();//VOLTAR A CONFIGURAR AO ENCERRAR
                    tocarMusica();
                }


                txtStatus = "Encerrado...";

                if (DEBUGAR)
                    Log.d(LOG, "onPlayerStateChanged - playWhenReady: " + playWhenReady + ", playbackState: STATE_ENDED");

                break;
            }
            // ExoPlayer moves to STATE_IDLE after an error. If playback is still wanted, the
            // stream is rebuilt and restarted. The old player's listener was removed in
            // configurarPlayer, so its release does not call back into this method.
            case Player.STATE_IDLE: {
                if (playWhenReady) {
                    configurarPlayer(); //VOLTAR A CONFIGURAR AO PARAR PELO IDLE
                    tocarMusica();
                }

                // This label is written after the rebuild, so it is what the new player shows
                // until its own state callbacks arrive.
                txtStatus = "Aguardando...";
                if (DEBUGAR)
                    Log.d(LOG, "onPlayerStateChanged - playWhenReady: " + playWhenReady + ", playbackState: STATE_IDLE");
                break;
            }
            case Player.STATE_READY: {
                // READY only means data is available; whether it is playing depends on
                // playWhenReady, which gives "Tocando" or "Parado".
                if (playWhenReady)
                    txtStatus = "Tocando";
                else
                    txtStatus = "Parado";

                if (DEBUGAR)
                    Log.d(LOG, "onPlayerStateChanged - playWhenReady: " + playWhenReady + ", playbackState: STATE_READY");


                break;
            }
            case Player.STATE_BUFFERING: {
                txtStatus = "Carregando...";
                if (DEBUGAR)
                    Log.d(LOG, "onPlayerStateChanged - playWhenReady: " + playWhenReady + ", playbackState: STATE_BUFFERING");
                break;
            }
            default: {
                if (DEBUGAR)
                    Log.d(LOG, "onPlayerStateChanged - playWhenReady: " + playWhenReady + ", playbackState: " + state);
                break;
            }
        }
    }


    /**
     * Only changes the status text. Recovery, if any, happens in the STATE_IDLE branch that
     * ExoPlayer triggers after the error.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {

        if (DEBUGAR)
            Log.d(LOG, "onPlayerError: " + exception.getMessage());
        txtStatus = "Ocorreu um erro, reinicie o player";


    }


    //PCM BUFFER
    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int
            audioBufferCapacityMs) {

        if (DEBUGAR)
            Log.d(LOG, "playerPCMFeedBuffer-audioBufferSizeMs: " + audioBufferSizeMs + ", audioBufferCapacityMs:" + audioBufferCapacityMs);
    }


    @Override
    public void playerException(Throwable error) {
        if (DEBUGAR) Log.d(LOG, "playerException invocado");
        Log.d(LOG, "playerException" + error.toString());

        // Every exception reported through the callback shows the same "not on the air" toast,
        // whatever its cause.
        mostraToastMensagens("A transmissão não está no ar agora, tente acessar mais tarde.");


    }


    /**
     * Splits StreamTitle on '-' into title and genre. "Artist - Song" gives title "Artist" and
     * genre "Song". "A-B-C" gives "A" and "B", and the rest is dropped. "Live" gives title "Live"
     * and genre descricao2. A blank title such as "  " gives descricao1 and descricao2. "-" splits
     * to an empty array, so it takes the else branch. A null key or value throws
     * NullPointerException, which the catch below absorbs.
     */
    @Override
    public void playerMetadata(String metaKey, String metaValue) {
        if (DEBUGAR)
            Log.d(LOG, "playerMetadata: Key: " + metaKey + ",valor:" + metaValue);

        try {
            if (metaKey.equals("StreamTitle")) {
                String partes[] = metaValue.split("-");
                // These "null" placeholders never reach the static fields, because every branch
                // sets both values itself.
                String tituloEGenero[] = {"null", "null"};
                if (partes.length >= 2) {
                    tituloEGenero[0] = partes[0].trim();
                    tituloEGenero[1] = partes[1].trim();

                    Servico.setTxtMetaTitle(tituloEGenero[0]);
                    Servico.setTxtMetaGenre(tituloEGenero[1]);
                } else if (partes.length == 1) {
                    tituloEGenero[0] = partes[0].trim();

                    if (tituloEGenero[0].length() > 0)
                        Servico.setTxtMetaTitle(tituloEGenero[0]);
                    else
                        Servico.setTxtMetaTitle(getResources().getString(R.string.descricao1));


                    Servico.setTxtMetaGenre(getResources().getString(R.string.descricao2));
                } else {
                    Servico.setTxtMetaTitle(getResources().getString(R.string.descricao1));
                    Servico.setTxtMetaGenre(getResources().getString(R.string.descricao2));
                }

                // Only StreamTitle reposts the notification. The other keys below, and any unknown
                // key, change nothing.
                criarNotificacaoAudio();


            } else if (metaKey.equals("icy-name")) {
                return;
            } else if (metaKey.equals("content-type")) {
                return;

            } else if (metaKey.equals("icy-br")) {
                return;
            }

        } catch (Exception e) {
            if (DEBUGAR) Log.d(LOG, "playerMetaData erro: " + e.getMessage());
        }

    }


    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
        if (DEBUGAR) {
            Log.d(LOG, "PlaybackRate: " + audioTrack.getPlaybackRate());
            Log.d(LOG, "PlayState: " + audioTrack.getPlayState());
            Log.d(LOG, "AudioFormat: " + audioTrack.getAudioFormat());
            Log.d(LOG, "StreamType: " + audioTrack.getStreamType());
        }
    }

    //fim do player

    //getters and setter
    public static String getEstado() {
        return txtStatus;
    }

    /**
     * Boxed Boolean; it mirrors the last playWhenReady.
     */
    public static Boolean getVarPlayerStarted() {
        return varPlayerStarted;
    }


    public static String getTxtMetaTitle() {
        return txtMetaTitle;
    }

    public static void setTxtMetaTitle(String txtMetaTitle) {
        Servico.txtMetaTitle = txtMetaTitle;
    }

    public static String getTxtMetaGenre() {
        return txtMetaGenre;
    }

    public static void setTxtMetaGenre(String txtMetaGenre) {
        Servico.txtMetaGenre = txtMetaGenre;
    }


    //fim dos getters and setters


    //metodos do player de audio broadcast

    private void configurarPlayer() {

        // The listener is removed before release so the dying player sends no callbacks, such as
        // STATE_IDLE, that would re-enter the rebuild path in onPlayerStateChanged.
        if (multiPlayer != null) {
            multiPlayer.removeListener(this);
            multiPlayer.release();
            multiPlayer = null;
        }
        // Create a default TrackSelector
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext());
        // The one meter is shared by the new player and the DASH chunk data source.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();


        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);


        DefaultLoadControl loadControl = new DefaultLoadControl();

        multiPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

        multiPlayer.addListener(this);
        multiPlayer.addMetadataOutput(this);

        // Used only for HLS streams.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "ExoplayerDemo");

        // Progressive streams go through this factory, which receives this service as its last
        // argument.
        IcyDataSourceFactory dataSourceIcyFactory = new IcyDataSourceFactory(getApplicationContext(), "ExoplayerDemo", true, this);

        // Bandwidth-metered HTTP factory, used below for DASH media chunks.
        DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(bandwidthMeter);

        String radio = "";
        // Choices 2, 3 and 4 map to the three URL strings. Any other value picks no URL and only
        // logs.
        if (TIPORADIO == 2)
            radio = getResources().getString(R.string.urlRadio1);
        else if (TIPORADIO == 3)
            radio = getResources().getString(R.string.urlRadio2);
        else if (TIPORADIO == 4)
            radio = getResources().getString(R.string.urlRadio3);
        else {
            if (DEBUGAR)
                Log.d(LOG, "configurarPlayer: TIPORADIO=" + TIPORADIO);
        }

        BaseMediaSource audioSource;


        // The stream type is chosen by substring, not by suffix. ".m3u8" is tested first, so a URL
        // containing both markers is treated as HLS.
        if (radio.contains(".m3u8")) {
            audioSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(radio));
        } else if (radio.contains(".mpd")) {

            // The DASH manifest is loaded through an unmetered factory (a null meter), while
            // chunks go through the metered one.
            audioSource = new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                    buildDataSourceFactory(null))
                    .createMediaSource(Uri.parse(radio));
        } else {
            // demais streams usam a fonte com suporte a metadados ICY
            audioSource = new ProgressiveMediaSource.Factory(dataSourceIcyFactory)
                    .createMediaSource(Uri.parse(radio));
        }

        // Prepare starts loading only. Audio starts once playWhenReady is true, which tocarMusica
        // sets.
        multiPlayer.prepare(audioSource);


    }

    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        String userAgent = Util.getUserAgent(this, "ExoplayerDemo");
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Clears the user-stopped flag even when no player exists, so a later focus gain may resume
     * playback.
     */
    public static void tocarMusica() {
        if (multiPlayer != null) {
            multiPlayer.setPlayWhenReady(true);
        }
        paradoPeloUsuario = false;
    }

    /**
     * A false argument, as on focus loss, pauses but keeps the flag unchanged, so focus coming
     * back can resume. True marks the stop as the user's, and only tocarMusica clears that mark.
     */
    public static void pararMusica(boolean boUsuario) {
        //pausa o player
        if (multiPlayer != null) multiPlayer.setPlayWhenReady(false);

        if (boUsuario) {
            //marca como parado pelo usuario, nao tocar novamente ao iniciar o audiofocus
            paradoPeloUsuario = boUsuario;
        }
    }

    private void removerPlayer() {
        if (multiPlayer != null) {
            multiPlayer.removeListener(this);
            // This sets the static user-stopped flag, which outlives this service instance until
            // tocarMusica clears it.
            if (varPlayerStarted) pararMusica(true);
            multiPlayer.release();
            multiPlayer = null;
        }
    }

    //metodos do audio focus
    private boolean registraAudioListener() {
        // An existing listener returns false, the same result as a refused request. onCreate
        // ignores the result.
        if (afChangeListener != null) {
            return false;
        }

        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Permanent and transient losses are handled alike: both pause without marking a
                // user stop. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches no branch, so playback
                // goes on when ducking is asked for.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                    if (DEBUGAR) Log.d(LOG, "AudioManager.AUDIOFOCUS_LOSS");
                    if (multiPlayer != null && varPlayerStarted) {
                        pararMusica(false);
                    }

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                    if (DEBUGAR) Log.d(LOG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");

                    if (multiPlayer != null && varPlayerStarted) {
                        pararMusica(false);
                    }

                } else if (focusChange == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    if (DEBUGAR) Log.d(LOG, "AudioManager.AUDIOFOCUS_REQUEST_GRANTED");
                    // Playback resumes only if it is paused and the user did not pause it, so a
                    // user pause survives a call or another app taking focus.
                    if (multiPlayer != null && !varPlayerStarted && !paradoPeloUsuario) {
                        tocarMusica();
                    }
                }
            }
        };


        try {
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(afChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (DEBUGAR) Log.d(LOG, "Requisição de audio obtida com sucesso.");
                return true;
            } else {
                if (DEBUGAR) Log.d(LOG, "Falha na requisição de audio.");
            }
        } catch (Exception e) {
            if (DEBUGAR) Log.d(LOG, "Falha na requisição de audio. erro:" + e.getMessage());
        }
        return false;
    }

    /**
     * Clearing the field lets a later registraAudioListener request focus again.
     */
    private void removerAudioListener() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afChangeListener);
            afChangeListener = null;
        }
    }

    //fim dos metodos do audio focus

    private final BroadcastReceiver recebe = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only with a filter for these two actions, so getAction
            // always returns one of them here.
            if (intent.getAction().equals("br.com.solnonia.aacpadroeira.action.pause")) {

                if (DEBUGAR) Log.d(LOG, "BroadcastReceiver: PAUSE");

                // Pausing from the notification counts as a user stop, so focus coming back will
                // not restart playback.
                if (varPlayerStarted) pararMusica(true);

            } else if (intent.getAction().equals("br.com.solnonia.aacpadroeira.action.play")) {

                if (DEBUGAR) Log.d(LOG, "BroadcastReceiver: PLAY");

                if (!varPlayerStarted) {


                    tocarMusica();
                    paradoPeloUsuario = false;
                }
            }

        }
    };


    //auxiliares
    private int retornaOpcaoSelecionada() {
        SharedPreferences prefs = Servico.this.getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        // Reads the choice from the private "tiporadio" preferences file. The default is -1 when
        // no choice has been saved.
        return prefs.getInt("tipoSelecionado", -1);
    }


    private void mostraToastMensagens(String mensagem) {
        // Uses the application context, since the toast is shown from a service that has no
        // window.
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
    }

    /**
     * Timeline, track, parameter, repeat, shuffle, discontinuity and seek events do not affect the
     * status, so these overrides do nothing.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }


    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }


    @Override
    public void onPositionDiscontinuity(int reason) {

    }


    @Override
    public void onSeekProcessed() {

    }


    /**
     * Left empty: stream titles reach the service through playerMetadata instead.
     */
    @Override
    public void onMetadata(Metadata metadata) {

    }

}
