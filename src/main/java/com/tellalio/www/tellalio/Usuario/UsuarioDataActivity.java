/*
 * Client profile screen backed by the "usuarios" document of the signed-in uid: it shows name,
 * phone, email and photo, and lets the client rename themselves, replace the photo or request a
 * password reset mail. Edits never touch the views directly; cambiarNombreUsuario and the photo
 * upload write to dRef, and the snapshot listener started by getClienteInfo then redraws the
 * fields from the changed document. The photo flow runs from btnChange through the system picker
 * to onActivityResult, linked by request code 1, where the image is cropped square, compressed and
 * uploaded before its download URL is saved.
 */
package com.tellalio.www.tellalio.Usuario;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.tellalio.www.tellalio.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsuarioDataActivity extends AppCompatActivity {
    /**
     * A single space means no photo URL is known yet, which turns the photo tap into a no-op.
     */
    private String mProfileImage = " ";
    private DocumentReference dRef;
    private ListenerRegistration dRefListener;
    private String nombre;
    private String telefono;
    private String email;

    private FirebaseAuth mAuth;
    private String uId;

    /**
     * Last picked image URI, kept only to decode it in onActivityResult.
     */
    private Uri resultUri;

    private AlertDialog msg2;

    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    /**
     * A field so the dialog's button listener can read the text typed into the dialog that created
     * it.
     */
    private EditText nombreNuevo;

    private ImageView btnBack, imgCliente,btnChange;
    private TextView txtNombre,txtTelefono,txtCorreo,btnOlvidarContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario_data);

        //Declaraciones
        btnBack = findViewById(R.id.btnBackInfo);
        imgCliente = findViewById(R.id.imgInfPersonal);
        btnChange = findViewById(R.id.changeInfUser);

        txtNombre = findViewById(R.id.txtNombre);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtCorreo = findViewById(R.id.txtCorreo);

        btnOlvidarContrasena = findViewById(R.id.olvidarContraseña);

        //Obtener Información del Usuario
        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; with none, getCurrentUser() is null and this throws.
        uId = mAuth.getCurrentUser().getUid();
        email = mAuth.getCurrentUser().getEmail();
        FirebaseFirestore mFire = FirebaseFirestore.getInstance();
        dRef = mFire.collection("usuarios").document(uId);

        //Funcionalidad de los botones
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.slide_out);
            }
        });
        imgCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mProfileImage.equals(" ")){
                    View v = getLayoutInflater().inflate(R.layout.mostrar_foto_grande,null);
                    ImageView imgBig = v.findViewById(R.id.mostrarFotoGrande);
                    builder = new AlertDialog.Builder(UsuarioDataActivity.this);
                    builder.setView(v);
                    dialog = builder.create();
                    dialog.show();
                    Glide.with(getApplication()).load(mProfileImage).into(imgBig);
                }
            }

        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 1 is the value onActivityResult checks to recognise this pick.
                startActivityForResult(intent, 1);
            }
        });

        txtNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new AlertDialog.Builder(UsuarioDataActivity.this);
                View v = getLayoutInflater().inflate(R.layout.cambiar_nombre,null);
                nombreNuevo = v.findViewById(R.id.txtCambiarNombreUsuario);
                Button btn = v.findViewById(R.id.btnCambiarNombreUsuario);
                // The field starts with the current name from the last snapshot, so an unchanged
                // submit is caught by the equality check below.
                nombreNuevo.setText(nombre);
                nombreNuevo.requestFocus();
                builder.setView(v);
                dialog = builder.create();
                dialog.show();
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String temporalName = nombreNuevo.getText().toString();
                        // Three outcomes: the same name gives a notice, a name passing
                        // validateLetters is written, anything else is refused; the dialog closes
                        // in all three.
                        if(temporalName.equals(nombre)){
                            Toast.makeText(UsuarioDataActivity.this, "El nombre ingresado es el mismo.", Toast.LENGTH_SHORT).show();
                        }else if(validateLetters(temporalName)){
                            cambiarNombreUsuario(temporalName);
                            // The toast appears as soon as the update is issued; the visible name
                            // only changes when the snapshot listener receives the new document.
                            Toast.makeText(UsuarioDataActivity.this, "Nombre cambiado con éxito.", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(UsuarioDataActivity.this, "El nombre no debe contener números o caracteres especiales.", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });

            }
        });

        btnOlvidarContrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                String emailAddress = user.getEmail();
                // Only a successful task shows the confirmation dialog; a failed request shows
                // nothing.
                auth.sendPasswordResetEmail(emailAddress).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioDataActivity.this);
                            builder.setTitle("Reestablecer contraseña");
                            builder.setMessage("Se envió un mensaje a tu correo electrónico, ve a restaurar tu contraseña.");
                            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    msg2.dismiss();
                                }
                            });
                            msg2 = builder.create();
                            // Outside touches do not close it; msg2 is a field so the Aceptar
                            // listener, built before the dialog, can dismiss it.
                            msg2.setCanceledOnTouchOutside(false);
                            msg2.show();
                        }
                    }
                });
            }
        });
        getClienteInfo();
    }

    private void cambiarNombreUsuario(String temporalName) {
        Map<String, Object> updateUserMap = new HashMap<>();
        updateUserMap.put("nombre",temporalName);
        // update() changes only the nombre field, needs the document to exist, and its result is
        // not awaited.
        dRef.update(updateUserMap);
    }

    /**
     * Accepts only strings made entirely of letters from any script plus space, period, apostrophe
     * and hyphen. The ^ and $ anchors make find() test the whole string, and + rejects the empty
     * string. Example: "María O'Neil-Ruiz" passes, while "Ana2" and "Ana!" fail.
     */
    public static boolean validateLetters(String txt) {
        String regx = "^[\\p{L} .'-]+$";
        Pattern pattern = Pattern.compile(regx,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(txt);
        return matcher.find();
    }

    private void getClienteInfo() {
        // Removed in onDestroy. A snapshot that cannot be read leaves the fields as they are.
        dRefListener = dRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if(documentSnapshot != null && documentSnapshot.exists()) {
                    if(documentSnapshot.getString("profileUrl")!=null){
                        mProfileImage=documentSnapshot.getString("profileUrl");
                        // Circle-cropped into the thumbnail; the enlarge dialog reloads the same
                        // URL without the crop.
                        Glide.with(getApplication()).load(mProfileImage).apply(RequestOptions.circleCropTransform()).into(imgCliente);
                        imgCliente.setBackgroundResource(R.drawable.circle_white);
                    }

                    if(documentSnapshot.getString("nombre") != null){
                        // Only nombre is shown here; this value also seeds the rename dialog and
                        // is what a new name is compared with.
                        nombre= documentSnapshot.getString("nombre");
                        txtNombre.setText(nombre);
                    }
                    if(documentSnapshot.getString("celular")!= null){
                        telefono= documentSnapshot.getString("celular");
                        if(documentSnapshot.getString("ext")!= null){
                            // Example: ext "+52" with celular "5512345678" shows "+52 5512345678";
                            // ext is ignored when celular is missing.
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

    //Funcionalidades Cliente
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, is ignored.
        if(requestCode == 1 && resultCode == RESULT_OK){
            final Uri imageUri = data.getData();
            resultUri = imageUri;
            // Every upload uses the same path under profile named by the uid, so a new photo
            // replaces the previous object.
            final StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profile").child(uId);
            Bitmap bitmap = null;
            try {
                // If decoding fails the user is told and the method returns before any upload.
                bitmap = MediaStore.Images.Media.getBitmap(getApplication().getContentResolver(), resultUri);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(UsuarioDataActivity.this, "Error al actualizar foto de perfil.", Toast.LENGTH_LONG).show();
                return;
            }

            // Recorte cuadrado con el lado menor de la imagen
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // Both sides start as the height, which is already the shorter side for a landscape or
            // square image; the branch below switches to the width for portrait images.
            int newWidth = originalHeight;
            int newHeight = originalHeight;
            if(originalHeight > originalWidth) {
                newHeight = originalWidth;
                newWidth = originalWidth;
            }

            //Bitmap: source bm
            //int: redimensionado desde el punto X de la imagen original
            //int: redimensionado desde el punto Y de la imagen original
            //int: Nuevo ancho/largo
            //int: Nuevo ancho/largo

            int dif = (originalWidth - originalHeight)/2;
            if(dif<0){
                dif = 0;
            }
            int dif2 = (originalHeight - originalWidth)/2;
            if(dif2<0){
                dif2 = 0;
            }

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, dif, dif2, newWidth, newHeight);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 20 out of 100 keeps the upload small at the cost of detail.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            byte[] data1 = baos.toByteArray();

            UploadTask uploadTask = filePath.putBytes(data1);
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {
                        // Rethrowing an upload failure skips getDownloadUrl and sends the chain to
                        // the failure listener below.
                        throw task.getException();
                    }
                    return filePath.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Map<String, Object> userInfo = new HashMap<>();
                    userInfo.put("profileUrl", uri.toString());
                    // Saving the URL into the document triggers the snapshot listener, which
                    // reloads imgCliente and updates mProfileImage.
                    dRef.update(userInfo);
                    Toast.makeText(UsuarioDataActivity.this, "Foto de perfil actualizada.", Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(UsuarioDataActivity.this, "Error al actualizar foto de perfil.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the Firestore listener so snapshots stop reaching this destroyed activity's
        // views; it is set by getClienteInfo at the end of onCreate.
        dRefListener.remove();
    }
}
