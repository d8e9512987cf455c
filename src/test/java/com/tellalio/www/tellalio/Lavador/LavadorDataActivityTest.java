package com.tellalio.www.tellalio.Lavador;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.tellalio.www.tellalio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LavadorDataActivityTest {
    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void perfil() {
        red(true, true);
        permitirUbicacion();
        lavador(cuenta("luis@tellalio.mx", "secreto1"), true);
        sesion(2);
        LavadorMapActivity home = siguiente(lanzar(), LavadorMapActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ver_cuenta, 0);
        LavadorDataActivity a = siguiente(home, LavadorDataActivity.class);

        assertEquals("Luis Pérez", texto(a, R.id.txtNombre));
        assertEquals("+52 5511112222", texto(a, R.id.txtTelefono));
        assertEquals("luis@tellalio.mx", texto(a, R.id.txtCorreo));
        assertEquals(R.drawable.circle_white, shadowOf(a.findViewById(R.id.imgInfPersonal).getBackground()).getCreatedFromResId());

        a.findViewById(R.id.imgInfPersonal).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.mostrarFotoGrande));
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.olvidarContraseña).performClick();
        idle();
        assertEquals("Reestablecer contraseña", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }
}
