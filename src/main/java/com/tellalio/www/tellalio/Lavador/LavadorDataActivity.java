/*
 * Shows the signed-in washer's profile from the "lavadores" document keyed by their auth uid, and
 * lets them view the photo full size or request a password reset mail. onCreate resolves the uid
 * and email from the auth user, wires the buttons, then calls getLavadorInfo. Its snapshot
 * listener fills the name, phone and photo and keeps mProfileImage current for the enlarge dialog.
 * The listener registration is kept in a field so onDestroy can remove it, and a user must be
 * signed in before this screen opens, since onCreate dereferences getCurrentUser() without a
 * check.
 */
package com.tellalio.www.tellalio.Lavador;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.tellalio.www.tellalio.R;

public class LavadorDataActivity extends AppCompatActivity {
    /**
     * A single space marks that no photo URL has arrived yet; the photo tap compares against it to
     * decide whether there is anything to enlarge.
     */
    private String mProfileImage = " ";
    private DocumentReference dRef;
    private ListenerRegistration dRefListener;
    private String nombre;
    private String telefono;
    private String email;

    FirebaseAuth mAuth;
    private String uId;

    /**
     * Held in a field so the Aceptar button's listener, created before the dialog exists, can
     * dismiss it.
     */
    private AlertDialog msg2;

    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    ImageView btnBack, imgCliente;
    TextView txtNombre,txtTelefono,txtCorreo,btnOlvidarContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lavador_data);

        //Declaraciones
        btnBack = findViewById(R.id.btnBackInfo);
        imgCliente = findViewById(R.id.imgInfPersonal);

        txtNombre = findViewById(R.id.txtNombre);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtCorreo = findViewById(R.id.txtCorreo);

        btnOlvidarContrasena = findViewById(R.id.olvidarContraseña);

        //Obtener Información del Usuario
        mAuth = FirebaseAuth.getInstance();
        // Precondition: getCurrentUser() must be non-null here, or this line throws. The email
        // comes from the auth account, not from the Firestore document, and is written into
        // txtCorreo on each snapshot.
        uId = mAuth.getCurrentUser().getUid();
        email = mAuth.getCurrentUser().getEmail();
        FirebaseFirestore mFire = FirebaseFirestore.getInstance();
        dRef = mFire.collection("lavadores").document(uId);

        //Funcionalidad de los botones
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // No enter animation and slide_out on exit, the same pair onBackPressed uses, so
                // both ways out look alike.
                overridePendingTransition(0, R.anim.slide_out);
            }
        });
        imgCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until a snapshot supplies profileUrl the tap does nothing.
                if(!mProfileImage.equals(" ")){
                    View v = getLayoutInflater().inflate(R.layout.mostrar_foto_grande,null);
                    ImageView imgBig = v.findViewById(R.id.mostrarFotoGrande);
                    builder = new AlertDialog.Builder(LavadorDataActivity.this);
                    builder.setView(v);
                    dialog = builder.create();
                    dialog.show();
                    // Loads the full image without the circle crop used for the thumbnail.
                    Glide.with(getApplication()).load(mProfileImage).into(imgBig);
                }
            }

        });
        btnOlvidarContrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                String emailAddress = user.getEmail();
                // The mail goes to the auth account's address; only a successful task shows the
                // confirmation, and a failed one gives no feedback.
                auth.sendPasswordResetEmail(emailAddress).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LavadorDataActivity.this);
                            builder.setTitle("Reestablecer contraseña");
                            builder.setMessage("Se envió un mensaje a tu correo electrónico, ve a restaurar tu contraseña.");
                            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    msg2.dismiss();
                                }
                            });
                            msg2 = builder.create();
                            // Outside touches do not close it; the Aceptar button dismisses it.
                            msg2.setCanceledOnTouchOutside(false);
                            msg2.show();
                        }
                    }
                });
            }
        });
        getLavadorInfo();
    }

    private void getLavadorInfo() {
        // The listener fires once with the current document and again on every change, so the
        // fields refresh without reopening the screen. It is removed in onDestroy.
        dRefListener = dRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                // If the document does not exist, or cannot be read, every field keeps its layout
                // default.
                if(documentSnapshot != null && documentSnapshot.exists()) {
                    if(documentSnapshot.getString("profileUrl")!=null){
                        mProfileImage=documentSnapshot.getString("profileUrl");
                        // The white circle background frames the circular crop of the thumbnail.
                        Glide.with(getApplication()).load(mProfileImage).apply(RequestOptions.circleCropTransform()).into(imgCliente);
                        imgCliente.setBackgroundResource(R.drawable.circle_white);
                    }

                    if(documentSnapshot.getString("nombre") != null){
                        if(documentSnapshot.getString("apellidoP")!= null){
                            // Example: nombre "Ana" and apellidoP "López" show "Ana López"; with
                            // no apellidoP only "Ana" is shown, and with no nombre the text is
                            // left as it was even if apellidoP exists.
                            nombre= documentSnapshot.getString("nombre") + " " +documentSnapshot.getString("apellidoP");
                            txtNombre.setText(nombre);
                        }else {
                            nombre= documentSnapshot.getString("nombre");
                            txtNombre.setText(nombre);
                        }
                    }
                    if(documentSnapshot.getString("celular")!= null){
                        telefono= documentSnapshot.getString("celular");
                        if(documentSnapshot.getString("ext")!= null){
                            // The extension goes before the number with a space: ext "+52" and
                            // celular "5512345678" show "+52 5512345678". Without celular, ext
                            // alone is never shown.
                            String telefonoConExt = documentSnapshot.getString("ext") + " " + telefono;
                            txtTelefono.setText(telefonoConExt);
                        }else{
                            txtTelefono.setText(telefono);
                        }

                    }
                    if (email !=null){
                        txtCorreo.setText(email);
                    }
                }
            }
        });
    }

    //Funcionalidades
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the listener so it no longer updates views of a destroyed activity; dRefListener
        // is set by getLavadorInfo at the end of onCreate, so it is non-null here once onCreate
        // completed.
        dRefListener.remove();
    }
}
