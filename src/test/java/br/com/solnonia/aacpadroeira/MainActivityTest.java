/*
 * Robolectric tests of MainActivity. They check that Res's colors reach the status and action
 * bars, that a radio button stores its option and then stops and restarts Servico, and that the
 * status line follows Servico's static values only while the activity is resumed.
 */
package br.com.solnonia.aacpadroeira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreNoEsquema1ESelecionaRadio() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The status bar takes colorPrimaryDark through Res, the same value ResTest expects.
        assertEquals(0xFF000000, activity.getWindow().getStatusBarColor());
        View barra = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        // The action bar container has no public getter for its background, so the field is read
        // by reflection.
        Field fundo = barra.getClass().getDeclaredField("mBackground");
        fundo.setAccessible(true);
        assertEquals(0xFFB4B5BC, ((ColorDrawable) fundo.get(barra)).getColor());

        activity.findViewById(R.id.btnRadio2).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // btnRadio2 maps to option 3, and -1 would mean nothing was written.
        assertEquals(3, app.getSharedPreferences("tiporadio", Context.MODE_PRIVATE).getInt("tipoSelecionado", -1));
        // The stop is queued before the start, matching the order in the click handler.
        Intent parado = shadowOf(app).getNextStoppedService();
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(Servico.class.getName(), parado.getComponent().getClassName());
        assertEquals(Servico.class.getName(), iniciado.getComponent().getClassName());
    }

    @Test
    public void linhaDeEstadoSegueOServico() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Servico.setTxtMetaTitle("Artist");
        Servico.setTxtMetaGenre("Song");
        // One second of looper time runs the update that onResume posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView estado = activity.findViewById(R.id.txtStatus);
        assertEquals(Servico.getEstado() + "\nArtist\nSong", estado.getText().toString());

        // onPause removes the update, so the new title never reaches the screen.
        activity.onPause();
        Servico.setTxtMetaTitle("Other");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Servico.getEstado() + "\nArtist\nSong", estado.getText().toString());
    }
}
