/*
 * Checks the washer's profile screen reached from a stored type 2 session: login opens
 * LavadorMapActivity, and its drawer item nav_ver_cuenta opens LavadorDataActivity. The name joins
 * nombre and apellidoP from the washer's Firestore document, the phone joins ext and celular, and
 * the mail comes from the signed-in account. Tapping the photo opens a dialog, and so does tapping
 * the forgot-password link. Both controllers are kept so the screens can be destroyed before the
 * washer's document is renamed.
 */
package com.tellalio.www.tellalio.Lavador;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import com.tellalio.www.tellalio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LavadorDataActivityTest {
    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void perfil() {
        red(true, true);
        permitirUbicacion();
        String uid = cuenta("luis@tellalio.mx", "secreto1");
        lavador(uid, true);
        sesion(2);
        // arrancar is used instead of siguiente so the controller is kept and the home can be
        // destroyed later.
        ActivityController<LavadorMapActivity> casa = arrancar(lanzar(), LavadorMapActivity.class);
        LavadorMapActivity home = casa.get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ver_cuenta, 0);
        ActivityController<LavadorDataActivity> perfil = arrancar(home, LavadorDataActivity.class);
        LavadorDataActivity a = perfil.get();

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

        // Closed screens no longer follow the washer's document.
        perfil.pause().stop().destroy();
        casa.pause().stop().destroy();
        // result waits for the update to be written, so any listener still attached would already
        // have run before the checks below.
        result(FirebaseFirestore.getInstance().document("lavadores/" + uid).update(Collections.singletonMap("nombre", (Object) "Pedro")));
        assertEquals("Luis Pérez", texto(a, R.id.txtNombre));
        // The drawer header of the destroyed home is checked as well as the profile screen.
        TextView cabecera = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txtNombre);
        assertEquals("Luis Pérez", cabecera.getText().toString());
    }
}
