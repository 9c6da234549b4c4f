/*
 * The main screen stores the chosen stream option in shared preferences and restarts Servico, or
 * sends Servico a stop action. While the screen is visible, it refreshes a status line from
 * Servico's static state once a second. Its colors pass through Res because getResources is
 * overridden.
 */
package br.com.solnonia.aacpadroeira;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * The app's screen: picks the video or one of the three radios for Servico, stops it, and shows
 * its state and the stream's titles.
 */
public class MainActivity extends Activity {

    private Res res;
    private TextView txtStatus;
    /**
     * Created on the main thread, this Handler posts to the main looper, so the status Runnable
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    //atualiza o estado do servico a cada segundo
    private final Runnable atualizar = new Runnable() {
        @Override
        public void run() {
            // It reads Servico's static getters directly, with no binding to a service instance.
            txtStatus.setText(Servico.getEstado() + "\n" + Servico.getTxtMetaTitle() + "\n" + Servico.getTxtMetaGenre());
            // The Runnable reposts itself, so the loop keeps going until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public Resources getResources() {
        // as cores do app passam pelo esquema de Res
        if (res == null) res = new Res(super.getResources());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getResources returns Res here, so the status bar color goes through its scheme. The
            // status bar color setter exists only from Lollipop on.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        txtStatus = (TextView) findViewById(R.id.txtStatus);
        // The options are 1 for video and 2, 3 and 4 for the three radios, stored under
        // tipoSelecionado.
        selecionarAoTocar(R.id.btnVideo, 1);
        selecionarAoTocar(R.id.btnRadio1, 2);
        selecionarAoTocar(R.id.btnRadio2, 3);
        selecionarAoTocar(R.id.btnRadio3, 4);

        findViewById(R.id.btnParar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent parar = new Intent(MainActivity.this, Servico.class);
                // Servico reacts to this action by stopping itself, as
                // ServicoTest.pararEncerraOServico checks.
                parar.setAction("br.com.solnonia.aacpadroeira.action.stopforeground");
                startService(parar);
            }
        });
    }

    private void selecionarAoTocar(int botao, final int opcao) {
        findViewById(botao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Servico le a opcao apenas no onCreate, por isso e reiniciado
                getSharedPreferences("tiporadio", Context.MODE_PRIVATE).edit().putInt("tipoSelecionado", opcao).commit();
                // The preference above is written with commit, which is synchronous, so it is
                // stored before the restarted service reads it.
                Intent servico = new Intent(MainActivity.this, Servico.class);
                stopService(servico);
                startService(servico);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status updates once right away and then every second. It is paired with
        // removeCallbacks in onPause, so no update loop keeps running after the screen leaves the
        // foreground.
        handler.post(atualizar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(atualizar);
    }
}
