/*
 * Robolectric tests for LoginActivity cover sign-in through the form and routing by the session
 * type kept in the isLogin preferences. Type 1 goes to UsuarioMapActivity and type 2 to
 * LavadorMapActivity. They also cover rejecting an unverified washer, the connection-error dialog,
 * password reset and the privacy notice. registrado signs accounts out so the screen starts from
 * the form. entrar fills both fields, clicks and idles so the asynchronous sign-in and lookups
 * finish before the assertions. dialogo and atras check and dismiss the latest AlertDialog.
 */
package com.tellalio.www.tellalio;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;
import com.tellalio.www.tellalio.Usuario.UsuarioMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Every test reads this same file, which holds isLogged and type.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("isLogin", 0);
    }

    /** An account that exists but is signed out, as before the app is opened. */
    private static String registrado(String email) {
        String uid = cuenta(email, "secreto1");
        // Without this signOut the account stays signed in, as the stored-session tests below rely
        // on when they call cuenta alone.
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    private static void entrar(LoginActivity login, String email, String pass) {
        ((EditText) login.findViewById(R.id.txtCorreo)).setText(email);
        ((EditText) login.findViewById(R.id.txtContraseña)).setText(pass);
        login.findViewById(R.id.btnEntrar).performClick();
        idle();
    }

    /**
     * Asserts that the latest dialog is showing with the given title, then returns it for a button
     * press or Back.
     */
    private static AlertDialog dialogo(String titulo) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(titulo, ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        return d;
    }

    /** The Back key, pressed while the dialog shows. */
    private static void atras(AlertDialog d) {
        // Both events are sent because a Dialog tracks the Back press and cancels on its release.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void clienteEntraPorElFormulario() {
        red(true, false);
        String uid = registrado("ana@correo.mx");
        usuario(uid, "Ana", "5512345678");
        // Left and shown again (Home, then back) before signing in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().restart().resume().get();
        idle();
        entrar(login, "ana@correo.mx", "secreto1");
        siguiente(login, UsuarioMapActivity.class);
        // Once it has routed, the login screen finishes; the session is stored as isLogged true
        // and type 1.
        assertTrue(login.isFinishing());
        assertTrue(prefs().getBoolean("isLogged", false));
        assertEquals(1, prefs().getInt("type", 0));
    }

    @Test
    public void lavadorVerificadoEntraASuMapa() {
        red(false, true);
        lavador(registrado("luis@correo.mx"), true);
        LoginActivity login = lanzar();
        entrar(login, "luis@correo.mx", "secreto1");
        // Only the started intent is checked; the washer screen itself is not run here.
        assertEquals(LavadorMapActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, prefs().getInt("type", 0));
    }

    @Test
    public void erroresAlEntrar() {
        red(true, true);
        // The washer document is marked unverified, which drives the last part of this test.
        lavador(registrado("luis@correo.mx"), false);
        LoginActivity login = lanzar();
        EditText correo = login.findViewById(R.id.txtCorreo);
        EditText pass = login.findViewById(R.id.txtContraseña);

        entrar(login, "luis@correo.mx", "");
        // An empty password stops at this toast and makes no sign-in attempt.
        assertEquals("Datos incompletos", ShadowToast.getTextOfLatestToast());

        correo.setText("luis@correo.mx");
        pass.setText("otra123");
        // Enter on the password field: one press, one attempt.
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        // Two toasts in all show that Enter started exactly one failed attempt; a failed attempt
        // also clears both fields.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Error al iniciar sesión", ShadowToast.getTextOfLatestToast());
        assertEquals("", correo.getText().toString());
        assertEquals("", pass.getText().toString());

        entrar(login, "luis@correo.mx", "secreto1");
        AlertDialog d = dialogo("Lavador no verificado");
        // With the right password but an unverified washer, the user is signed out again, nothing
        // is stored and no screen starts.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().contains("isLogged"));
        assertNull(shadowOf(login).getNextStartedActivity());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // Closing the dialog leaves the form open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void sesionGuardadaVaDirectoAlMapa() {
        red(true, true);
        usuario(cuenta("ana@correo.mx", "secreto1"), "Ana", "5512345678");
        sesion(1);
        LoginActivity login = lanzar();
        siguiente(login, UsuarioMapActivity.class);
        assertTrue(login.isFinishing());
        // With no type, or as a washer with no washer document, the account is looked up.
        prefs().edit().remove("type").commit();
        siguiente(lanzar(), UsuarioMapActivity.class);
        sesion(2);
        siguiente(lanzar(), UsuarioMapActivity.class);
        // The lookup stores type 1, because no washer document exists for this account.
        assertEquals(1, prefs().getInt("type", 0));
    }

    @Test
    public void sesionDeLavadorSeRevisaAlAbrir() {
        red(true, true);
        usuario(registrado("ana@correo.mx"), "Ana", "5512345678");
        String uid = cuenta("luis@correo.mx", "secreto1");
        lavador(uid, true);
        sesion(2);
        assertEquals(LavadorMapActivity.class.getName(), shadowOf(lanzar()).getNextStartedActivity().getComponent().getClassName());

        // Unverifying the washer after a session exists: the next launch checks again and rejects
        // it.
        result(FirebaseFirestore.getInstance().document("lavadores/" + uid).update(Collections.singletonMap("verificado", (Object) false)));
        LoginActivity login = lanzar();
        AlertDialog d = dialogo("Lavador no verificado");
        assertFalse(prefs().contains("isLogged"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Closed with Back, as with Cerrar, the form works: another account signs in.
        atras(d);
        assertFalse(d.isShowing());
        entrar(login, "ana@correo.mx", "secreto1");
        siguiente(login, UsuarioMapActivity.class);
    }

    @Test
    public void sinConexionMuestraErrorYCierra() {
        red(false, false);
        LoginActivity login = lanzar();
        // The dialog shows at launch, before any input.
        AlertDialog d = dialogo("Error de conexión");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog finishes the login screen.
        assertTrue(login.isFinishing());
        // Back closes the app too.
        login = lanzar();
        atras(dialogo("Error de conexión"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void olvidarContrasenaEnviaElCorreo() {
        red(true, true);
        registrado("ana@correo.mx");
        LoginActivity login = lanzar();
        login.findViewById(R.id.olvidarContraseñaButton).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText correo = d.findViewById(R.id.txtCorreoRestaurar);

        d.findViewById(R.id.btnRestaurar).performClick();
        idle();
        // With an empty email nothing is sent: no toast appears and the loading layout stays
        // hidden.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.layoutCargando).getVisibility());

        correo.setText("nadie@correo.mx");
        d.findViewById(R.id.btnRestaurar).performClick();
        idle();
        // An unknown address shows an error starting with this prefix and keeps the dialog open
        // for another try; a known address closes it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ha ocurrido un error."));
        assertTrue(d.isShowing());

        correo.setText("ana@correo.mx");
        d.findViewById(R.id.btnRestaurar).performClick();
        idle();
        assertEquals("Se envió el email a ana@correo.mx", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }

    @Test
    public void avisoDePrivacidad() {
        red(true, true);
        LoginActivity login = lanzar();
        login.findViewById(R.id.legal).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btnAceptarPrivacidad).performClick();
        assertFalse(d.isShowing());
    }
}
