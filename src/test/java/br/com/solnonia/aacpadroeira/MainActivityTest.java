package br.com.solnonia.aacpadroeira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreNoEsquema1ESelecionaRadio() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(0xFF000000, activity.getWindow().getStatusBarColor());
        View barra = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        Field fundo = barra.getClass().getDeclaredField("mBackground");
        fundo.setAccessible(true);
        assertEquals(0xFFB4B5BC, ((ColorDrawable) fundo.get(barra)).getColor());

        activity.findViewById(R.id.btnRadio2).performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(3, app.getSharedPreferences("tiporadio", Context.MODE_PRIVATE).getInt("tipoSelecionado", -1));
        Intent parado = shadowOf(app).getNextStoppedService();
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(Servico.class.getName(), parado.getComponent().getClassName());
        assertEquals(Servico.class.getName(), iniciado.getComponent().getClassName());
    }
}
