/*
 * Routes a user at launch and handles login, sign-up, password reset and the privacy notice. With
 * no network it shows a blocking error. If the "isLogin" preferences hold a saved login and
 * Firebase still has a session, it opens the client map (type 1) or, once the washer document's
 * "verificado" flag is confirmed, the washer map (type 2); otherwise it builds the login form. A
 * successful email sign-in fires the auth-state listener, which runs login() against both
 * "usuarios" and "lavadores", and the matching document decides which map opens. The listener is
 * registered in onStart and removed in onStop, and only exists once the form has been built.
 */
package com.tellalio.www.tellalio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;
import com.tellalio.www.tellalio.Usuario.UsuarioMapActivity;

public class LoginActivity extends AppCompatActivity {
    private EditText txtCorreo, txtContraseña;
    private Button btnEntrar;
    private ImageView imgCargando, newUserProfile;
    /**
     * Opens the same "isLogin" preferences file as isLogin below. onCreate reads it to decide
     * whether the form can be skipped.
     */
    private SharedPreferences isLogged;
    private FirebaseAuth mAuth;
    /**
     * Stays null until setFunctionality builds the form. onStart and showErrorStop both test for
     * null to tell whether the form exists yet.
     */
    private FirebaseAuth.AuthStateListener firebaseAuthListener;
    private CollectionReference mDocRef;
    private SharedPreferences isLogin;
    /**
     * The editor that login() writes "isLogged" and "type" through. Either onCreate or
     * setFunctionality creates it before any write, and both paths target the same file.
     */
    private SharedPreferences.Editor isLoginEditor;
    private ConstraintLayout cargandoLayout;
    private TextView legal;
    private LinearLayout btnCrearCuenta;
    private TextView btnOlvidarContrasena;
    private AlertDialog.Builder builder;
    /**
     * dialog holds whichever privacy or password-reset dialog was opened last, so that dialog's
     * buttons can dismiss it. msg2 holds the error dialog built by showErrorStop.
     */
    private AlertDialog dialog, msg2;

    String nombreNuevo, correoNuevo, celularNuevo, contrasenaNueva, contrasenaRepetida, ext;
    private byte[] newBytesPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        // The connectivity check runs before any saved state is read, so an offline launch never
        // reaches Firebase lookups.
        if (isNetworkAvailable()) {
            isLogged = getApplicationContext().getSharedPreferences("isLogin", Context.MODE_PRIVATE);
            // login() sets this flag after a successful match. A missing key reads as false and
            // leads to the login form.
            if (isLogged.getBoolean("isLogged", false)) {

                // A saved flag alone is not enough: Firebase must still hold a session, otherwise
                // the form is built.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    final String uid = mAuth.getCurrentUser().getUid();
                    // Type 0 (the default when the key is missing) matches neither branch, so the
                    // login form is built and its listener looks the signed-in account up.
                    if (isLogged.getInt("type", 0) == 1) {
                            startActivity(new Intent(LoginActivity.this, UsuarioMapActivity.class));
                            finish();
                    } else if (isLogged.getInt("type", 0) == 2) {
                        // The washer document is read again on each launch, so a washer whose
                        // "verificado" flag is false is stopped even with a saved login.
                        FirebaseFirestore.getInstance().collection("lavadores").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                if (task.isSuccessful() && task.getResult().exists()) {
                                    if (!task.getResult().getBoolean("verificado")) {
                                        // No layout was set on this path, so the bare one is applied
                                        // before the dialog appears; Cerrar then builds the login form.
                                        setDesing();
                                        // Clearing both keys and signing out means the next launch
                                        // shows the form instead of retrying this check.
                                        isLoginEditor = isLogged.edit();
                                        isLoginEditor.clear();
                                        isLoginEditor.commit();
                                        FirebaseAuth.getInstance().signOut();
                                        showErrorStop("Lavador no verificado","La cuenta del lavador aún no está verificada. Revise de nuevo en unos momentos.");
                                    } else {
                                        // A verified washer goes straight to the washer map. No
                                        // layout is set here because the activity finishes at
                                        // once.
                                        Intent i = new Intent(LoginActivity.this, LavadorMapActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                } else {
                                    // No washer found (or the read failed): the login form is built,
                                    // and its listener, added here as onStart has run, looks the
                                    // account up in both collections.
                                    setFunctionality();
                                    mAuth.addAuthStateListener(firebaseAuthListener);
                                }
                            }
                        });
                    } else {
                        setFunctionality();
                    }
                } else {
                    setFunctionality();
                }
            } else {
                setFunctionality();
            }
        } else {
            // Offline, only the bare layout is shown. The dialog's title is not the washer one, so
            // Cerrar or Back finishes the activity.
            setDesing();
            showErrorStop("Error de conexión","Revise que el teléfono tenga acceso a internet desde WiFi o datos móviles y vuelva a intentar.");
        }
    }

    /**
     * Builds the login form, finds its views, starts the loading animation and wires every
     * listener. onActivityResult and login() depend on cargandoLayout and isLoginEditor set here.
     */
    private void setFunctionality() {
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        setContentView(R.layout.activity_login);
        txtCorreo = findViewById(R.id.txtCorreo);
        txtContraseña = findViewById(R.id.txtContraseña);
        btnEntrar = findViewById(R.id.btnEntrar);
        btnCrearCuenta = findViewById(R.id.btnCrearCuenta);
        btnOlvidarContrasena = findViewById(R.id.olvidarContraseñaButton);

        txtCorreo.requestFocus();
        isLogin = getApplicationContext().getSharedPreferences("isLogin",Context.MODE_PRIVATE);
        isLoginEditor = isLogin.edit();
        mDocRef = FirebaseFirestore.getInstance().collection("usuarios");
        legal = findViewById(R.id.legal);
        imgCargando = findViewById(R.id.imgCargando);
        cargandoLayout = findViewById(R.id.mCargando);
        // The loading animation keeps running, but its overlay stays hidden until a sign-in,
        // lookup or account result shows it.
        imgCargando.setBackgroundResource(R.drawable.loading);
        ((AnimationDrawable) imgCargando.getBackground()).start();
        cargandoLayout.setVisibility(View.GONE);

        // A successful sign-in is handled here rather than in the sign-in callback. Firebase calls
        // this listener when it is registered (in onStart) and on each auth change.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // The listener also fires with no user, for example after signOut in login(). That
                // case does nothing.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    cargandoLayout.setVisibility(View.VISIBLE);
                    String uid = mAuth.getCurrentUser().getUid();
                    // Both collections are queried at once with the same uid. The first result
                    // that opens a map finishes the activity, and login() then drops the other
                    // result.
                    login("usuarios", uid, UsuarioMapActivity.class);
                    login("lavadores", uid, LavadorMapActivity.class);
                }
            }
        };

        legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder = new AlertDialog.Builder(LoginActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.privacidad, null);
                Button btnAceptarPrivacidad = dialogView.findViewById(R.id.btnAceptarPrivacidad);

                builder.setView(dialogView);
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                btnAceptarPrivacidad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is added with this activity as scope, so its callback is tied to
                // the activity's lifecycle.
                String email = txtCorreo.getText().toString();
                String password = txtContraseña.getText().toString();

                // If either field is empty, a toast is shown and no request is made.
                if (!email.isEmpty() && !password.isEmpty()) {
                    cargandoLayout.setVisibility(View.VISIBLE);
                    mAuth.signInWithEmailAndPassword(email,password).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Only failure is handled here: the overlay is hidden and both fields
                            // are cleared. Success is left to the auth-state listener.
                            if (!task.isSuccessful()) {
                                cargandoLayout.setVisibility(View.GONE);
                                Toast.makeText(LoginActivity.this, "Error al iniciar sesión", Toast.LENGTH_SHORT).show();
                                txtCorreo.setText("");
                                txtContraseña.setText("");
                                txtCorreo.requestFocus();
                            }
                        }
                    });
                } else {
                    Toast.makeText(LoginActivity.this, "Datos incompletos", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, CreateAccount.class);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
            }
        });

        btnOlvidarContrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new AlertDialog.Builder(LoginActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                // The reset dialog has its own loading overlay, separate from the one on the form.
                View dialogView = inflater.inflate(R.layout.olvidar_contrasena, null);
                final EditText mCorreo = dialogView.findViewById(R.id.txtCorreoRestaurar);
                Button btnCerrar = dialogView.findViewById(R.id.btnCerrar);
                final Button btnRestaurar = dialogView.findViewById(R.id.btnRestaurar);
                final ImageView imgCargandoDialog = dialogView.findViewById(R.id.imgCargando);
                final ConstraintLayout mCargandoLayout = dialogView.findViewById(R.id.layoutCargando);

                imgCargandoDialog.setBackgroundResource(R.drawable.loading);
                ((AnimationDrawable) imgCargandoDialog.getBackground()).start();
                mCargandoLayout.setVisibility(View.GONE);

                builder.setView(dialogView);
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                btnRestaurar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String correo = mCorreo.getText().toString();
                        // An empty address does nothing, with no message shown.
                        if (correo.length() > 0) {
                            mCargandoLayout.setVisibility(View.VISIBLE);
                            FirebaseAuth.getInstance().sendPasswordResetEmail(correo).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // On success the reset dialog closes. On failure it stays open
                                    // so the address can be corrected.
                                    if (task.isSuccessful()) {
                                        mCargandoLayout.setVisibility(View.GONE);
                                        Toast.makeText(LoginActivity.this, "Se envió el email a " + correo, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    } else {
                                        mCargandoLayout.setVisibility(View.GONE);
                                        Toast.makeText(LoginActivity.this, "Ha ocurrido un error. Revise que esté correcto y tenga acceso a internet.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });

                btnCerrar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        txtContraseña.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the password field, on key down only, submits the form the same way the
                // button does. Returning false lets the key event continue to other handlers.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    btnEntrar.performClick();
                }
                return false;
            }
        });
    }

    /**
     * Applies only the theme and layout, with no views found or listeners set. cargandoLayout and
     * firebaseAuthListener stay unset until setFunctionality runs.
     */
    private void setDesing() {
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The overlay is shown while the lookup runs. login() hides it again if a map
                // opens.
                cargandoLayout.setVisibility(View.VISIBLE);
                String id = String.valueOf(data.getData());
                login("usuarios", id, UsuarioMapActivity.class);
            }
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by touching outside it. "Cerrar", or the Back key,
     * ends the activity for every title except the unverified-washer one, which leaves the user on
     * the login screen.
     */
    private void showErrorStop(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The same handler serves the Cerrar button and the Back key, so both close the dialog the
        // same way.
        final DialogInterface.OnClickListener cerrar = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                msg2.dismiss();
                if (title != "Lavador no verificado"){
                    finish();
                } else if (firebaseAuthListener == null) {
                    // Only the bare layout was applied, so the login form is built here.
                    setFunctionality();
                    // Added by hand because onStart has already run and found no listener to
                    // register.
                    mAuth.addAuthStateListener(firebaseAuthListener);
                }
            }
        };
        builder.setPositiveButton("Cerrar", cerrar);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cerrar.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });

        // Stored in msg2 so the Cerrar handler can dismiss this exact dialog.
        msg2 = builder.create();
        msg2.setCanceledOnTouchOutside(false);
        msg2.show();
    }

    /**
     * Reads document uid from the where collection and acts only when it exists. "usuarios" saves
     * type 1 and opens goTo. "lavadores" saves type 2 and opens goTo only if "verificado" is true;
     * otherwise it clears the saved login, signs out and shows the unverified dialog. A failed
     * read or missing document changes nothing.
     */
    private void login(final String where, final String uid, final Class goTo) {
        FirebaseFirestore.getInstance().collection(where).document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A screen already opened by an earlier lookup is not opened again.
                if (isFinishing()) {
                    return;
                }
                if (task.isSuccessful() && task.getResult().exists()) {
                    if (where.equals("usuarios")) {
                        // commit() writes synchronously, so the flag and type are stored before
                        // the activity finishes. Types 1 and 2 match the branches in onCreate.
                        isLoginEditor.putBoolean("isLogged", true);
                        isLoginEditor.putInt("type", 1);
                        isLoginEditor.commit();
                        Intent intent = new Intent(LoginActivity.this, goTo);
                        cargandoLayout.setVisibility(View.GONE);
                        startActivity(intent);
                        finish();
                    } else if (where.equals("lavadores")) {
                        if (task.getResult().getBoolean("verificado")) {
                            isLoginEditor.putBoolean("isLogged", true);
                            isLoginEditor.putInt("type", 2);
                            isLoginEditor.commit();
                            Intent intent = new Intent(LoginActivity.this, goTo);
                            cargandoLayout.setVisibility(View.GONE);
                            startActivity(intent);
                            finish();
                        } else {
                            // Clearing the preferences stops the next launch from skipping the
                            // form.
                            isLoginEditor.clear();
                            isLoginEditor.commit();
                            // Signing out fires the auth-state listener again with no user, which
                            // does nothing.
                            FirebaseAuth.getInstance().signOut();
                            cargandoLayout.setVisibility(View.GONE);
                            // This title is the one the dialog treats as non-fatal: the listener
                            // already exists, so Cerrar only closes it and the form stays usable.
                            showErrorStop("Lavador no verificado","La cuenta del lavador aún no está verificada. Revise de nuevo en unos momentos.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true if any network reported as "WIFI" or "MOBILE" is connected. Names are compared
     * ignoring case. For example, a device with only an ethernet link returns false.
     */
    private boolean isNetworkAvailable() {
        boolean wifiDataAvailable = false;
        boolean mobileDataAvailable = false;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
        for (NetworkInfo netInfo : networkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo.isConnected()) {
                    wifiDataAvailable = true;
                }
            }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected()) {
                    mobileDataAvailable = true;
                }
            }
        }
        return wifiDataAvailable || mobileDataAvailable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null on every path where the form was not built: fast navigation, offline launch, or a
        // washer check still pending. When registered, Firebase calls the listener with the
        // current state, so a user already signed in is looked up at once.
        if (firebaseAuthListener != null) {
            mAuth.addAuthStateListener(firebaseAuthListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is added again in onStart. While stopped it does not drive navigation.
        mAuth.removeAuthStateListener(firebaseAuthListener);
    }
}
