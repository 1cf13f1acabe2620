/*
 * Edits one licence record, or creates one, for several apps, and talks to remote admin services
 * to load, save, delete and email it. When started with an IDLIC extra, onCreate fetches the
 * record through CargarDatos; otherwise CargarDatos fills in defaults for a new record. The
 * spinner position chooses the app, which controls which layout groups are shown, which service
 * URL is called and which follow-up request is chained. Every network call is a WebOrdenes task
 * that posts a JSON object with an ORDEN key. Its onPostExecute reads the ORDEN echoed in the
 * reply to decide the next step, which can be another request, filling the form or finishing the
 * activity.
 */
package com.dorlavik.adminlicencias;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The licence expiry lives in the Calendar field Cadu, which the date picker, the save request and
 * the emails all share; the form fields are the only other state between requests.
 */
public class ActivityDatosLicApp extends AppCompatActivity {
    /**
     * Activity context used for dialogs, toasts/messages and for starting the email chooser from
     * inner classes.
     */
    private Context vContext;
    /**
     * Application object that supplies the service base URLs, the message helper and the local
     * licence generator.
     */
    private MiAplicacion app;

    private Spinner spiApp;

    private RadioButton rbAlq,rbBuy;
    private CheckBox cbAlqLocal,cbGpsLic;
    private TextView lblGpsLic;

    private EditText edtEmail,edtTlf,edtLic,edtCadu,edtCodcli,edtNombre,edtNumdis;
    private EditText edtNemple,edtNumdisSP,edtSw;
    private EditText edtNumusu,edtPuntos;
    private Button btnLic,btnVacMac,btnCopy,btnPass,btnEmail;
    private TextView lblLicLocal,lblNumDis,lblNumDisSP,lblSw;
    private LinearLayout layMacs,layRadio,layNewCopy,layEmail,layTlf,layNdis,layNdissp,layMachaca,layGps,laySw,layNemple;

    /**
     * Display format for the expiry field; the server exchanges dates in the dtdb format instead,
     * so values are always converted between the two.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Expiry date; stays null in edit mode until the DAMEDATOSLIC reply arrives, so picking a
     * date, saving or emailing before then throws and the error is shown through app.Mensaje.
     */
    private Calendar Cadu;
    /**
     * -1 marks a new licence; any value from -1 upward is not new only when above -1, and edit
     * mode is every value greater than -1.
     */
    private int idlic=-1;
    /**
     * App code passed by the caller; only "IYTGES" changes behaviour, by preselecting spinner
     * position 3 before the record is requested.
     */
    private String queapp="";

    /**
     * Flag read by the spinner listener to swallow a single selection event; while it stays false
     * every selection updates the visible layout groups.
     */
    private boolean primeracarga=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos_lic_app);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAltaLicApp);
        setSupportActionBar(toolbar);
        vContext=this;
        app=(MiAplicacion) getApplicationContext();
        // Any failure while binding views or reading extras is caught and shown as an "Error"
        // message instead of crashing the activity.
        try{
            spiApp=(Spinner)findViewById(R.id.SpiDatosLicApp_app);
            btnVacMac=(Button)findViewById(R.id.BtnDatosLicApp_vacmac);
            rbAlq=(RadioButton)findViewById(R.id.RbtDatosLicApp_alq);
            rbBuy=(RadioButton)findViewById(R.id.RbtDatosLicApp_buy);
            cbAlqLocal=(CheckBox) findViewById(R.id.CbDatosLicApp_alqlocal);
            cbGpsLic=(CheckBox) findViewById(R.id.CbDatosLicApp_gpslic);
            lblGpsLic=(TextView)findViewById(R.id.LblDatosLicApp_gpslic);
            btnLic=(Button)findViewById(R.id.BtnDatosLicApp_lic);
            btnCopy=(Button)findViewById(R.id.BtnDatosLicApp_copy);
            edtLic=(EditText)findViewById(R.id.EdtDatosLicApp_lic);
            edtCodcli=(EditText)findViewById(R.id.EdtDatosLicApp_codcli);
            edtNombre=(EditText)findViewById(R.id.EdtDatosLicApp_nombre);
            btnEmail=(Button)findViewById(R.id.BtnDatosLicApp_email);
            edtEmail=(EditText)findViewById(R.id.EdtDatosLicApp_email);
            edtTlf=(EditText)findViewById(R.id.EdtDatosLicApp_tlf);
            edtCadu=(EditText)findViewById(R.id.EdtDatosLicApp_cadu);
            edtNumdis=(EditText)findViewById(R.id.EdtDatosLicApp_numdis);
            edtNumdisSP=(EditText)findViewById(R.id.EdtDatosLicApp_numdissp);
            lblNumDis=(TextView) findViewById(R.id.LblDatosLicApp_numdis);
            lblNumDisSP=(TextView) findViewById(R.id.LblDatosLicApp_numdissp);
            lblLicLocal=(TextView)findViewById(R.id.LblDatosLicApp_liclocal);
            edtNumusu=(EditText)findViewById(R.id.EdtDatosLicApp_numusu);
            btnPass=(Button)findViewById(R.id.BtnDatosLicApp_pass);
            edtPuntos=(EditText)findViewById(R.id.EdtDatosLicApp_puntos);
            edtSw=(EditText)findViewById(R.id.EdtDatosLicApp_sw);
            lblSw=(TextView)findViewById(R.id.LblDatosLicApp_sw);
            edtNemple=(EditText)findViewById(R.id.EdtDatosLicApp_numemple);

            layMacs=(LinearLayout)findViewById(R.id.LayDatosLicApp_macs);
            layRadio=(LinearLayout)findViewById(R.id.LayDatosLicApp_radio);
            layNewCopy=(LinearLayout)findViewById(R.id.LayDatosLicApp_new_copy);
            layEmail=(LinearLayout)findViewById(R.id.LayDatosLicApp_email);
            layTlf=(LinearLayout)findViewById(R.id.LayDatosLicApp_tlf);
            layNdis=(LinearLayout)findViewById(R.id.LayDatosLicApp_ndis);
            layNdissp=(LinearLayout)findViewById(R.id.LayDatosLicApp_ndissp);
            layMachaca=(LinearLayout)findViewById(R.id.LayDatosLicApp_machacapass);
            layGps=(LinearLayout)findViewById(R.id.LayDatosLicApp_gps);
            laySw=(LinearLayout)findViewById(R.id.LayDatosLicApp_sw);
            layNemple=(LinearLayout)findViewById(R.id.LayDatosLicApp_nemple);
            // The spinner entries come from the array_apps resource; their order must match the
            // position numbers used throughout this class (1 and 2 have their own services, 3 is
            // the IytGes case).
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_apps, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiApp.setAdapter(adapter);
            // getExtras returns null when the caller passed no extras, which leaves idlic at -1
            // and the activity in new-licence mode.
            Bundle bundle = getIntent().getExtras();
            if (bundle!=null){
                if (bundle.containsKey("IDLIC")) {
                    idlic = getIntent().getExtras().getInt("IDLIC");
                    // QUEAPP is read whenever IDLIC is present, so a caller that sends IDLIC
                    // without QUEAPP makes contentEquals throw, and the exception lands in the
                    // catch below.
                    queapp=getIntent().getExtras().getString("QUEAPP");
                    // Setting position 3 here matters because CargarDatos sends the current
                    // spinner position as APP in the DAMEDATOSLIC request.
                    if(queapp.contentEquals("IYTGES") && idlic>-1)spiApp.setSelection(3);
                    setTitle("Modificando Lic");
                }
            }
            // In edit mode the licence code cannot be typed, generated or copied from a client; in
            // new mode the password reset button is disabled, since MACHACAPASS needs an existing
            // licence.
            if(idlic>-1){
                edtLic.setFocusable(false);
                btnLic.setEnabled(false);
                btnCopy.setEnabled(false);
            }else{
                btnPass.setEnabled(false);
            }
            // Must come after the mode has been decided: it either starts the DAMEDATOSLIC request
            // or fills new-licence defaults and selects position 1.
            CargarDatos();

            // The expiry field opens a date picker on click instead of taking typed text.
            edtCadu.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ClickCadu();}});
            btnLic.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ClickBtnLic();}});
            btnVacMac.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ClickBtnVacMac();}});
            btnPass.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ClickBtnPass();}});
            btnCopy.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ClickBtnCopy();}});
            btnEmail.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){Amail();}});

            // Each spinner position has its own set of visible groups; setSelection calls from
            // CargarDatos and from the DAMEDATOSLIC reply also go through here whenever the
            // position actually changes.
            spiApp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // When primeracarga is set, one selection event is skipped and the flag
                    // cleared, so visibility is left unchanged for that event.
                    if(primeracarga) primeracarga=false;
                    else{
                        // Positions 0 and 4 show the same groups: devices, rent/buy choice, email,
                        // phone and password reset, with no copy-from-client button.
                        switch(position){
                            case 0:
                                laySw.setVisibility(View.GONE);
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.GONE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.VISIBLE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.VISIBLE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            // Adds the GPS licence checkbox, the copy button and the second device
                            // count (NUMDISSP) to the generic layout.
                            case 1://CamSP
                                laySw.setVisibility(View.GONE);
                                cbGpsLic.setVisibility(View.VISIBLE);
                                lblGpsLic.setVisibility(View.VISIBLE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.VISIBLE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.VISIBLE);
                                layNdissp.setVisibility(View.VISIBLE);
                                layMachaca.setVisibility(View.VISIBLE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            // Like position 1, but the GPS checkbox is hidden and the GPS points
                            // group is shown instead.
                            case 2://GPS
                                laySw.setVisibility(View.GONE);
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.VISIBLE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.VISIBLE);
                                layNdissp.setVisibility(View.VISIBLE);
                                layMachaca.setVisibility(View.VISIBLE);
                                layGps.setVisibility(View.VISIBLE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            // Hides device and MAC related groups and shows the local-rent
                            // checkbox, the option that goes into ALQLOCAL on save.
                            case 3://IYTGES
                                laySw.setVisibility(View.GONE);
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.GONE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.GONE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.GONE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.GONE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.VISIBLE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            case 4:
                                laySw.setVisibility(View.GONE);
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.GONE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.VISIBLE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.VISIBLE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            // Shows the SW field labelled as a web service address; positions 6
                            // and 7 reuse the same field with a database label.
                            case 5:
                                laySw.setVisibility(View.VISIBLE);
                                lblSw.setText("Servicio Web");
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.VISIBLE);
                                layNewCopy.setVisibility(View.VISIBLE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.VISIBLE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.VISIBLE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.GONE);
                                break;
                            // Positions 6 and 7 have identical settings: no rent/buy choice, no
                            // device count, and an employee count field instead.
                            case 6:
                                laySw.setVisibility(View.VISIBLE);
                                lblSw.setText("Base Datos");
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.GONE);
                                layNewCopy.setVisibility(View.VISIBLE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.GONE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.GONE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.VISIBLE);
                                break;
                            case 7:
                                laySw.setVisibility(View.VISIBLE);
                                lblSw.setText("Base Datos");
                                cbGpsLic.setVisibility(View.GONE);
                                lblGpsLic.setVisibility(View.GONE);
                                layMacs.setVisibility(View.VISIBLE);
                                layRadio.setVisibility(View.GONE);
                                layNewCopy.setVisibility(View.VISIBLE);
                                layEmail.setVisibility(View.VISIBLE);
                                layTlf.setVisibility(View.VISIBLE);
                                layNdis.setVisibility(View.GONE);
                                layNdissp.setVisibility(View.GONE);
                                layMachaca.setVisibility(View.GONE);
                                layGps.setVisibility(View.GONE);
                                cbAlqLocal.setVisibility(View.GONE);
                                layNemple.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent){}
            });
        }catch(Exception e){app.Mensaje(vContext,"Error",e.getMessage());}
    }

    /**
     * Inflates the save and delete actions for the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_datos_lic_app, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (idlic<0)menu.findItem(R.id.menuDatosLicApp_borrar).setVisible(false);
        return true;}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuDatosLicApp_guardar) {
            try{
                WebOrdenes tarea= new WebOrdenes();
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ORDEN","GUARDODATOSLIC");
                jsonParam.put("IDLIC",idlic);
                // Integer.valueOf throws NumberFormatException on an empty or non-numeric count,
                // which aborts the save before anything is sent and shows "ERROR guardar".
                jsonParam.put("NUMDIS",Integer.valueOf(edtNumdis.getText().toString()));
                jsonParam.put("NUMDISSP",Integer.valueOf(edtNumdisSP.getText().toString()));
                // The app is sent as the spinner index, not as a name, so the server must use the
                // same ordering as array_apps.
                jsonParam.put("APP",spiApp.getSelectedItemPosition());
                jsonParam.put("LIC",edtLic.getText().toString());
                jsonParam.put("COD",edtCodcli.getText().toString());
                jsonParam.put("NOM",edtNombre.getText().toString());
                // Sent in the server format, so an expiry shown as dd-MM-yyyy is sent as
                // yyyy-MM-dd.
                jsonParam.put("CADU",dtdb.format(Cadu.getTime()));
                // TIPO is 0 for rent and 1 for any other state, including neither radio button
                // checked.
                if(rbAlq.isChecked())jsonParam.put("TIPO",0); else jsonParam.put("TIPO",1);
                jsonParam.put("EMAIL",edtEmail.getText().toString());
                jsonParam.put("TLF",edtTlf.getText().toString());
                jsonParam.put("SW",edtSw.getText().toString());
                if(cbAlqLocal.isChecked())jsonParam.put("ALQLOCAL",1); else jsonParam.put("ALQLOCAL",0);
                if(cbGpsLic.isChecked())jsonParam.put("GPSLIC",1); else jsonParam.put("GPSLIC",0);
                jsonParam.put("NUMEMPLE",edtNemple.getText().toString());
                // Retardo is set to 0 so the request starts immediately; only the DAMELIC retry
                // uses a delay.
                tarea.setDato(jsonParam);
                tarea.Retardo=0L;
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
            }catch(Exception e){app.Mensaje(vContext,"ERROR guardar",e.getMessage());}
            return true;
        }else if (id == R.id.menuDatosLicApp_borrar) {
            // The menu hides this item when idlic is below zero, so this branch only closes the
            // screen if it is ever reached in new mode.
            if (idlic<0){
                finish();
            }else{
                try{
                    // The dialog's positive button deletes only when ValidoBorrar approves;
                    // otherwise the dialog stays open so the user can correct the input or cancel.
                    final DiagDelLic diag = new DiagDelLic(vContext);
                    diag.setNegativo(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {diag.dismiss();}});
                    diag.setPositivo(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {if(diag.ValidoBorrar()){BorroLic();diag.dismiss();}}});
                    diag.show();
                }catch(Exception e){app.Mensaje(vContext,"ERROR borrar",e.getMessage());}
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == RESULT_OK && requestCode==1) {
            try {
                // A cancelled search gives a result other than RESULT_OK and leaves the form
                // untouched.
                edtLic.setText(data.getStringExtra("LIC"));
                edtCodcli.setText(data.getStringExtra("CODCLI"));
                edtNombre.setText(data.getStringExtra("NOMCLI"));
                edtEmail.setText(data.getStringExtra("EMAIL"));
                edtTlf.setText(data.getStringExtra("TLF"));
            } catch(Exception exception){app.Mensaje(vContext,"error OnActivityResult",exception.getMessage());}
        }
    }

    /**
     * Opens the system send chooser with a prefilled message for the IytGes case (position 3) or
     * the IytCam pair (position 1); for other positions nothing is sent and no message is shown.
     */
    private void Amail() {
        try {
            String msg;
            if (spiApp.getSelectedItemPosition()==3){
                // The licence code mailed to the client is generated locally from the typed
                // licence and the Cadu expiry, and is also shown in lblLicLocal.
                lblLicLocal.setText(app.LicenciaLocal(edtLic.getText().toString(),Cadu));
                msg = "Estimado Cliente:\n\nGracias por adquirir nuestra licencia de alquiler IytGes.\n\nSu licencia caduca : " +edtCadu.getText().toString()+"\n\nSu licencia es : "+ lblLicLocal.getText().toString();
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{edtEmail.getText().toString()});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LICENCIA IYTGES");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                emailIntent.setType("text/plain");
                vContext.startActivity(emailIntent);
            }
            // Both counts in the message come straight from the text fields, so they reflect
            // unsaved edits rather than the stored record.
            if (spiApp.getSelectedItemPosition()==1){
                msg = "Estimado Cliente:\n\n";
                msg+="Gracias por adquirir nuestras app IytCamSP e IytCam.\n\n";
                msg+="Su usuario es  : 001\n\n";
                msg+="Su password es : 0000\n\n";
                msg+="Su licencia caduca : " +edtCadu.getText().toString()+"\n\n";
                msg+="Instalaciones permitidas:\n\n";
                msg+=edtNumdisSP.getText().toString()+" IytCamSP (convierte " + edtNumdisSP.getText().toString()+" móvil/es en cámara/s)\n\n";
                msg+=edtNumdis.getText().toString()+ " IytCam (sirve para visualizar la cámara en " + edtNumdis.getText().toString()+" móvil/es)\n\n";
                msg+=" E-mail de ayuda: soporte@vendor.example\n\n";
                msg+="------------------------------------------------------------\n\n";
                msg+="Ayuda para instalar IytCamSP:\n\n";
                msg+="1º Compruebe los ajustes de su teléfono en ajustes/seguridad y marque la casilla Apps de origen desconocido\n\n";
                msg+="2º Descarge e instale la app desde www.vendor.example/descargas/IytCamSP.apk \n\n";
                msg+="Si al instalar le aparece que debe actualizar los servicios de Google Play diga SI (es obligatoria su actualización).\n\n";
                msg+="3º Tras la instalación se ejecuta la app y debe entrar en la rueda dentada para configurar su licencia.\n\n";
                msg+="Licencia:   "+edtLic.getText().toString()+"\n\n";
                msg+="Usuario:   001\n\n";
                msg+="Password:   0000";
                // The multi-user paragraph is added only when more than one IytCamSP installation
                // is allowed; for example a value of 3 adds it, while 1 leaves it out. A
                // non-numeric value throws here and no email is sent.
                if (Integer.valueOf(edtNumdisSP.getText().toString())>1)
                    msg += "\n\nUsted ha adquerido " + edtNumdisSP.getText().toString() +
                            " licencias de IytCamSP, para la instalación en los siguientes teléfonos siga los mismos pasos y cambie solo el usuario 002, 003 ... y así sucesivamente.";
                msg+="\n\n4º Total imágenes debe configurarse en función del espacio disponible en su teléfono, por defecto ponemos 36000 que corresponde aproximadamente a 1 Giga y a 10 horas de grabación."+
                        " Si quiere usar, por ejemplo, 4 Gigas, tiene que rellenar el campo con 144000\n\n";
                msg+="5º Pulse el icono para guardar los datos y la app se cerrará. Busque el icono de la app y entre para usarla.\n\n";
                msg+="6º Para que la app pueda grabar en la memoria del teléfono y funcionar como cámara y que se vea con un IytCam debe pulsar el botón de grabar y NO APAGUE LA PANTALLA (la app baja el brillo de la misma al grabar y la mantiene encendida).\n\n Si usted apaga la pantalla DEJARÁ de funcionar.\n\n";
                msg+="-------------------------------------------\n\n";
                msg+="Ayuda para instalar IytCam:\n\n";
                msg+="1º Compruebe los ajustes de su teléfono en ajustes/seguridad y marque la casilla Apps de origen desconocido\n\n";
                msg+="2º Descarge e instale la app desde www.vendor.example/descargas/IytCam.apk \n\n";
                msg+="Si al instalar le aparece que debe actualizar los servicios de Google Play diga SI (es obligatoria su actualización).\n\n";
                msg+="3º Tras la instalación se ejecuta la app. Entre en el menú de la esquina superior izquierda.\n\n";
                msg+="Rellene el campo licencia con  "+edtLic.getText().toString()+"\n\n";
                msg+="Rellene el campo clave de acceso con una clave de su elección, si la deja en blanco no le preguntará clave de acceso al entrar a la app.\n\n";
                msg+="Salga de la configuración pulsando el icono de grabar que aparece en la parte superior derecha\n\n";
                msg+="-------------------------------------------\n\n";
                msg+="Ayuda para introducir una nueva cámara:\n\n";
                msg+="Pulse el botón '+' de la pantalla principal\n\n";
                msg+="Rellene el campo 'Nombre' con un texto que le sirva para identificar la camára\n\n";
                msg+="Rellene el campo 'Usuario' con 001";
                // Repeats the same count check for the camera-setup section, so the two extra
                // paragraphs always appear together.
                if (Integer.valueOf(edtNumdisSP.getText().toString())>1)
                    msg += "\n\nUsted ha adquerido " + edtNumdisSP.getText().toString() + " camáras IytCamSP por lo tanto las siguientes camáras que introduzca tendrá que variar el usuario con 002, 003 ... según a que camára se esta refiriendo.";
                msg+="\n\nRellene el campo 'Password' con el mismo que haya fijado en IytCamSP (0000 por defecto)\n\n";
                msg+="Rellene el campo 'Comentario' solo si desea que aparezca algo escrito bajo la imágen de la camára al visualizarla.\n\n";
                msg+="Salga grabando los datos y se quedará posicionado en el menú principal que contiene la lista de camáras disponibles.\n\n";
                msg+="-------------------------------------------\n\n";
                msg+="Ya puede usar la app. \n\n";
                msg+="Vea la imágen pulsando en el nombre de la camára, reproduzca lo grabado pulsando en el icono tras el nombre y modifique o borre la camára pulsando en el icono situado a la derecha.";
                // EXTRA_EMAIL takes an array of recipients; only the form's single email address
                // is passed.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{edtEmail.getText().toString()});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LICENCIA APP IYTCAM");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                emailIntent.setType("text/plain");
                vContext.startActivity(emailIntent);
            }
        }catch(Exception e){app.Mensaje(vContext,"Error",e.getMessage());}
    }
    /**
     * Positions 1 and 2 first remove the user data on their own service (BORROSW); the licence row
     * itself is deleted later, when onPostExecute gets the BORROSW success and chains
     * BORROLICENCIA. Other positions delete the licence directly.
     */
    private void BorroLic (){
        try{
            if (spiApp.getSelectedItemPosition()==1){
                WebOrdenes tarea= new WebOrdenes ();
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ORDEN","BORROSW");
                jsonParam.put("LIC",edtLic.getText().toString());
                tarea.setDato(jsonParam);
                tarea.Retardo=0L;
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioIytcam()+"/admin.php");
            }else if (spiApp.getSelectedItemPosition()==2){
                WebOrdenes tarea= new WebOrdenes ();
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ORDEN","BORROSW");
                jsonParam.put("LIC",edtLic.getText().toString());
                tarea.setDato(jsonParam);
                tarea.Retardo=0L;
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServiciogps()+"/admin.php");
            }else{
                WebOrdenes tarea= new WebOrdenes ();
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ORDEN","BORROLICENCIA");
                jsonParam.put("LIC",edtLic.getText().toString());
                // ESIYTGES tells the server whether the licence belongs to the IytGes app; the
                // chained delete after BORROSW always sends 0.
                if(spiApp.getSelectedItemPosition()==3) jsonParam.put("ESIYTGES",1); else jsonParam.put("ESIYTGES",0);
                tarea.setDato(jsonParam);
                tarea.Retardo=0L;
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
            }
        }catch(Exception e){app.Mensaje(vContext,"Error",e.getMessage());}
    }
    /**
     * Edit mode only starts the DAMEDATOSLIC request, and the form is filled when the reply
     * arrives. New mode fills defaults at once.
     */
    private void CargarDatos(){
        try{
            if (idlic>-1){
                WebOrdenes tarea= new WebOrdenes();
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ORDEN","DAMEDATOSLIC");
                jsonParam.put("IDLIC",idlic);
                jsonParam.put("APP",spiApp.getSelectedItemPosition());
                tarea.setDato(jsonParam);
                tarea.Retardo=0L;
                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
            }else{
                // The default expiry is 31 December of the current year, shown in dd-MM-yyyy form.
                Cadu=Calendar.getInstance();
                Cadu.set(Calendar.MONTH, Calendar.DECEMBER);
                Cadu.set(Calendar.DAY_OF_MONTH, 31);
                edtCadu.setText(dt.format(Cadu.getTime()));
                rbAlq.setChecked(true);rbBuy.setChecked(false);
                cbAlqLocal.setChecked(false);
                // New licences default to position 1, with one device of each kind, 1000 GPS
                // points and the GPS licence checked.
                spiApp.setSelection(1);
                edtNumdis.setText("1");edtNumdisSP.setText("1");
                edtPuntos.setText("1000");
                cbGpsLic.setChecked(true);
            }
        }catch(Exception exception){app.Mensaje(vContext,"Error",exception.getMessage());}
    }
    /**
     * Network task used for every request. The posting and parsing are done by WebConexion, which
     * fills correcto, respStr and respJSON; this subclass only handles the UI before and after.
     */
    private class WebOrdenes extends WebConexion {
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            // Each task shows its own non-cancelable spinner dialog, so chained requests show a
            // new dialog after the previous one is dismissed.
            pDialog= new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Enlazando con servidor...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected void onProgressUpdate(String ... values) {
            app.Mensaje(vContext, "ERROR progress",values[0]);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            try{
                // Status "0" shows the raw response text, and "MSG" shows the server's own
                // message.
                if (correcto.contentEquals("0"))app.Mensaje(vContext, "ERROR post 0",respStr);
                else if (correcto.contentEquals("MSG"))app.Mensaje(vContext, "MENSAJE SERVIDOR",respJSON.getString("MSG"));
                else if (correcto.contentEquals("NO")){
                    // A refused DAMELIC is retried with a new DAMELIC request delayed by 200 ms,
                    // and this repeats for as long as the server keeps refusing. Any other refusal
                    // shows its MOTIVO.
                    if (respJSON.getString("ORDEN").equals("DAMELIC")){
                        WebOrdenes tarea = new WebOrdenes();
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("ORDEN","DAMELIC");
                        tarea.setDato(jsonParam);
                        tarea.Retardo=200L;
                        tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
                    }else{app.Mensaje(vContext, "RESPUESTA NO",respJSON.getString("MOTIVO"));}
                }
                else if (correcto.contentEquals("SI")){
                    // A generated licence code replaces whatever was in the licence field.
                    if (respJSON.getString("ORDEN").equals("DAMELIC")){
                        edtLic.setText(respJSON.getString("LIC"));
                    }else if (respJSON.getString("ORDEN").equals("DAMEUSU")){
                        edtPuntos.setText(respJSON.getString("PUNTOS"));
                    }else if (respJSON.getString("ORDEN").equals("DAMEDATOSLIC")){
                        // The server date in yyyy-MM-dd form is parsed into a new Cadu and
                        // redisplayed as dd-MM-yyyy.
                        Cadu=Calendar.getInstance();
                        Cadu.setTime(dtdb.parse(respJSON.getString("CADU")));
                        edtCadu.setText(dt.format(Cadu.getTime()));
                        // Only COMPRADO equal to 1 selects buy, and every other value selects
                        // rent.
                        if (respJSON.getInt("COMPRADO")==1){
                            rbBuy.setChecked(true);rbAlq.setChecked(false);
                        }else{
                            rbBuy.setChecked(false);rbAlq.setChecked(true);
                        }
                        // Selecting the stored app also runs the spinner listener, so the visible
                        // groups follow the loaded record whenever the position changes.
                        spiApp.setSelection(respJSON.getInt("APP"));
                        edtNumdis.setText(respJSON.getString("NUMDIS"));
                        edtNumdisSP.setText(respJSON.getString("NUMDISSP"));
                        // The labels keep the loaded counts visible next to the editable fields,
                        // showing for example "Disp.2" and "SP.1" for counts of 2 and 1.
                        lblNumDis.setText("Disp." + respJSON.getString("NUMDIS"));
                        lblNumDisSP.setText("SP." + respJSON.getString("NUMDISSP"));
                        edtCodcli.setText(respJSON.getString("CODCLI"));
                        edtNombre.setText(respJSON.getString("NOMBRE"));
                        edtLic.setText(respJSON.getString("LIC"));
                        edtEmail.setText(respJSON.getString("EMAIL"));
                        edtTlf.setText(respJSON.getString("TLF"));
                        edtSw.setText(respJSON.getString("SW"));
                        if (respJSON.getInt("ALQLOCAL")==1) cbAlqLocal.setChecked(true);else cbAlqLocal.setChecked(false);
                        if (respJSON.getInt("GPSLIC")==1) cbGpsLic.setChecked(true);else cbGpsLic.setChecked(false);
                        // GPS licences (APP 2) keep their points on the GPS service, so a DAMEUSU
                        // request is chained and its reply fills edtPuntos.
                        if (respJSON.getInt("APP")==2){
                            WebOrdenes tarea = new WebOrdenes();
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("ORDEN","DAMEUSU");
                            jsonParam.put("LIC",respJSON.getString("LIC"));
                            tarea.setDato(jsonParam);
                            tarea.Retardo=0L;
                            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServiciogps()+"/admin.php");
                        }
                        // Runs after the optional DAMEUSU has been started, so that chained
                        // request does not depend on this field.
                        edtNemple.setText(respJSON.getString("NEMPLE"));
                    }else if (respJSON.getString("ORDEN").equals("GUARDODATOSLIC")){
                        // After the main record is saved, positions 1 and 2 also save the user
                        // count, plus points for GPS, on their own service, and the screen closes
                        // on the GUARDAUSU reply. Other positions close at once.
                        if (spiApp.getSelectedItemPosition()==1){
                            WebOrdenes tarea = new WebOrdenes();
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("ORDEN","GUARDAUSU");
                            jsonParam.put("LIC",edtLic.getText().toString());
                            jsonParam.put("NUMDISSP",edtNumdisSP.getText().toString());
                            tarea.setDato(jsonParam);
                            tarea.Retardo=0L;
                            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioIytcam()+"/admin.php");
                        }else if (spiApp.getSelectedItemPosition()==2){
                            WebOrdenes tarea = new WebOrdenes();
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("ORDEN","GUARDAUSU");
                            jsonParam.put("LIC",edtLic.getText().toString());
                            jsonParam.put("NUMDISSP",edtNumdisSP.getText().toString());
                            jsonParam.put("PUNTOS",edtPuntos.getText().toString());
                            tarea.setDato(jsonParam);
                            tarea.Retardo=0L;
                            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServiciogps()+"/admin.php");
                        }else{
                            finish();
                        }
                    }else if (respJSON.getString("ORDEN").equals("GUARDAUSU")){
                        finish();
                    }else if (respJSON.getString("ORDEN").equals("BORROLICENCIA")){
                        finish();
                    }else if (respJSON.getString("ORDEN").equals("BORROSW")){
                        // Second step of deleting a position 1 or 2 licence: the user data is
                        // gone, so the licence row is now removed from the main service.
                        WebOrdenes tarea = new WebOrdenes();
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("ORDEN","BORROLICENCIA");
                        jsonParam.put("LIC",edtLic.getText().toString());
                        jsonParam.put("ESIYTGES",0);
                        tarea.setDato(jsonParam);
                        tarea.Retardo=0L;
                        tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/adminpass.php");
                    }else{app.Mensaje(vContext, "RESPUESTA SI DE ",respJSON.getString("ORDEN"));}
                }else{app.Mensaje(vContext, "ONPOST","ELSE");}
            }catch(Exception e){app.Mensaje(vContext,"ONPOST(ERROR)",e.getMessage());}
            // Runs after the try/catch, so the dialog is dismissed even when handling the reply
            // throws, and also just before finish() takes effect.
            pDialog.dismiss();
        }
    }

    /**
     * The picker opens at the current Cadu date. Its month is zero-based like Calendar.MONTH, so
     * it can be passed to Cadu.set unchanged.
     */
    private void ClickCadu(){
        try{
            DatePickerDialog datePickerDialog = new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    Cadu.set(year, monthOfYear, dayOfMonth);
                    edtCadu.setText(dt.format(Cadu.getTime()));
                }
            },Cadu.get(Calendar.YEAR), Cadu.get(Calendar.MONTH),Cadu.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }catch(Exception e){app.Mensaje(vContext,"Error onclic(Cadu)",e.getMessage());}
    }
    /**
     * Opens the client search with FROMDOC 2, and the chosen client comes back through
     * onActivityResult with request code 1.
     */
    private void ClickBtnCopy(){
        Intent intentbus = new Intent(vContext,ActivityBusCli.class);
        intentbus.putExtra("FROMDOC",2);
        startActivityForResult(intentbus,1);
    }
    /**
     * Asks the main service for a new licence code. Success fills edtLic, and a refusal retries
     * automatically after 200 ms.
     */
    private void ClickBtnLic(){
        try{
            WebOrdenes tarea= new WebOrdenes ();
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("ORDEN","DAMELIC");
            tarea.setDato(jsonParam);
            tarea.Retardo=0L;
            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
        }catch(Exception e){app.Mensaje(vContext,"ERROR btn lic",e.getMessage());}
    }
    /**
     * Resets passwords only for positions 1 and 2 on an existing licence; for any other case it
     * does nothing. NUMUSU is taken as typed, and the request goes to the service for the selected
     * app.
     */
    private void ClickBtnPass(){
        try{
            if (spiApp.getSelectedItemPosition()==1 || spiApp.getSelectedItemPosition()==2 ){
                if(idlic>-1){
                    WebOrdenes tarea = new WebOrdenes();
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("ORDEN","MACHACAPASS");
                    jsonParam.put("LIC",edtLic.getText().toString());
                    jsonParam.put("NUMUSU",edtNumusu.getText().toString());
                    tarea.setDato(jsonParam);
                    tarea.Retardo=0L;
                    if (spiApp.getSelectedItemPosition()==1)tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioIytcam() + "/admin.php");
                    else tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServiciogps() + "/admin.php");

                }
            }
        }catch(Exception e){app.Mensaje(vContext,"ERROR btn pass",e.getMessage());}
    }
    /**
     * Sends LIMPIARMACS for the typed licence to the main service; the success reply only produces
     * the generic message in onPostExecute.
     */
    private void ClickBtnVacMac(){
        try{
            WebOrdenes tarea= new WebOrdenes ();
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("ORDEN","LIMPIARMACS");
            jsonParam.put("LIC",edtLic.getText().toString());
            tarea.setDato(jsonParam);
            tarea.Retardo=0L;
            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
        }catch(Exception e){app.Mensaje(vContext,"ERROR btn pass",e.getMessage());}
    }

}
