/*
 * Changes the expiry date of one licence. onCreate reads IDLIC and QUEAPP, maps the app name to a
 * code, and calls CargarDatos, which sends DAMEDATOSLIC. The reply creates Cadu1 (the stored date)
 * and Cadu2 (the date being edited) and fills the client fields. The user moves Cadu2 with the
 * date picker or by adding months, and the save menu sends CAMBIO_CADU with Cadu2; a "SI" reply
 * closes the screen with RESULT_OK. The date actions and saving depend on the load reply arriving
 * first, since that is where Cadu2 is created.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ActivityCambiofec extends AppCompatActivity {
	private Context vContext;
	private MiAplicacion app;
	private EditText edtCod;
	private EditText edtNom;
	private EditText edtMail;
	private EditText edtTlf;
	private EditText edtCadu;
	private EditText edtNewcadu;
	private EditText edtMeses;
	private Button btnAdd;
	/**
	 * Stays -1 when the intent carries no IDLIC.
	 */
	private int idlic=-1;
	private String queapp="";
	/**
	 * Stays -1 for any app name outside the four mapped ones, and that value is still sent as APP.
	 */
	private int queappint=-1;
	/**
	 * Both dates are created only in the DAMEDATOSLIC reply; Cadu1 is shown read-only, and Cadu2
	 * is the one edited and saved.
	 */
	private Calendar Cadu1;
	private Calendar Cadu2;
	/**
	 * dt formats dates for display, while dtdb parses and formats the dates exchanged with the
	 * server.
	 */
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
	private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Filled from the load reply and used only to build the local-rental email.
	 */
	private String sLic="";
	private Integer alqlocal=0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cambiofec);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCambiofec);
		setSupportActionBar(toolbar);
		vContext=this;
		app=((MiAplicacion)getApplicationContext());
		try {
			edtCod = (EditText)findViewById(R.id.EdtCambiofec_cod);
			edtNom = (EditText)findViewById(R.id.EdtCambiofec_nom);
			edtMail = (EditText)findViewById(R.id.EdtCambiofec_mail);
			edtTlf = (EditText)findViewById(R.id.EdtCambiofec_tlf);
			edtCadu = (EditText)findViewById(R.id.EdtCambiofec_cadu);
			edtNewcadu = (EditText)findViewById(R.id.EdtCambiofec_newcadu);
			edtMeses = (EditText)findViewById(R.id.EdtCambiofec_meses);
			btnAdd = (Button)findViewById(R.id.BtnCambiofec_add);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if(getIntent().getExtras().containsKey("IDLIC")) {
					idlic = getIntent().getExtras().getInt("IDLIC");
					queapp = getIntent().getExtras().getString("QUEAPP");
					setTitle(queapp);
					// Each name maps to a fixed code; for example, "IYTCAM" gives 1 and "IYTGES"
					// gives 3.
					if (queapp.equals("GESMOVIL")) {
						queappint = 0;
					} else if (queapp.equals("IYTCAM")) {
						queappint = 1;
					} else if (queapp.equals("IYTBUSCA")) {
						queappint = 2;
					} else if (queapp.equals("IYTGES")) {
						queappint = 3;
					}
				} else {
					// finish() only schedules the close, so the code below still runs, and
					// CargarDatos is sent with idlic -1.
					finish();
				}
			} else {
				finish();
			}
			CargarDatos();
			edtNewcadu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickCadu();
				}
			});
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickAdd();
				}
			});
		} catch(Exception ex) {
			app.Mensaje(vContext,"Error",ex.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cambiofec, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuCambiofec_guardar) {
			try {
				// Only for app code 3 with ALQLOCAL 1, a plain-text email is offered with the new
				// date and the key from app.LicenciaLocal(sLic, Cadu2); the save request is sent
				// afterwards in every case.
				if(queappint == 3 && alqlocal == 1) {
					String msg="Estimado Cliente:\n\n" + "Gracias por adquirir nuestra licencia de alquiler IytGes.\n\nSu licencia caduca : " + edtNewcadu.getText().toString()  +"\n\nSu licencia es : " + app.LicenciaLocal(sLic, Cadu2);
					Intent itMail = new Intent(android.content.Intent.ACTION_SEND);
					itMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { edtMail.getText().toString()  });
					itMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "LICENCIA IYTGES");
					itMail.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					itMail.setType("text/plain");
					vContext.startActivity(itMail);
				}
				WebOrdenes vOrdenes = new WebOrdenes();
				JSONObject jsonparam = new JSONObject();
				jsonparam.put("ORDEN","CAMBIO_CADU");
				jsonparam.put("IDLIC", idlic);
				jsonparam.put("APP", queappint);
				// The new date is sent in the yyyy-MM-dd form, the same form the load reply is
				// parsed with.
				jsonparam.put("CADU", dtdb.format(Cadu2.getTime()));
				vOrdenes.setDato(jsonparam);
				vOrdenes.Retardo=0L;
				vOrdenes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
			} catch (Exception ex) {
				app.Mensaje(vContext,"ERROR guardar",ex.getMessage());
			}
			// The menu item counts as handled even when building the request failed.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void CargarDatos() {
		try {
			WebOrdenes vOrdenes = new WebOrdenes();
			JSONObject jsonparam = new JSONObject();
			jsonparam.put("ORDEN","DAMEDATOSLIC");
			jsonparam.put("IDLIC", idlic);
			jsonparam.put("APP", queappint);
			vOrdenes.setDato(jsonparam);
			vOrdenes.Retardo=0L;
			vOrdenes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
		} catch (Exception ex) {
			app.Mensaje(vContext,"Error",ex.getMessage());
		}
	}
	private void clickAdd() {
		// Months add to the current Cadu2, so they accumulate: pressing twice with 3 moves the
		// date 6 months. Calendar clamps the day, so a day 31 lands on the last day of a shorter
		// month.
		Cadu2.add(Calendar.MONTH,Integer.valueOf(edtMeses.getText().toString()));
		edtNewcadu.setText(dt.format(Cadu2.getTime()));
	}

	private void clickCadu() {
		try {
			// The picker opens on the current Cadu2, and both sides use Calendar's zero-based
			// months, so no offset is needed.
			DatePickerDialog dialog = new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Cadu2.set(year, monthOfYear, dayOfMonth);
					edtNewcadu.setText(dt.format(Cadu2.getTime()));
				}
			}, Cadu2.get(Calendar.YEAR),Cadu2.get(Calendar.MONTH),Cadu2.get(Calendar.DATE));
			dialog.show();
		} catch (Exception ex) {
			app.Mensaje(vContext,"clickCadu",ex.getMessage());
		}
	}

	private class WebOrdenes extends WebConexion {
		private ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(vContext);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Enlazando con servidor...");
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override
		protected void onProgressUpdate(String... mensaje) {
			app.Mensaje(vContext,"ERROR progress", mensaje[0]);
		}
		@Override
		protected void onPostExecute(Boolean resultado) {
			try {
				if (correcto.contentEquals("0")) {
					app.Mensaje(vContext,"ERROR post 0",respStr);
				} else {
					if (correcto.contentEquals("MSG")) {
						app.Mensaje(vContext,"MENSAJE SERVIDOR",respJSON.getString("MSG"));
					} else {
						if (correcto.contentEquals("NO")) {
							app.Mensaje(vContext,"RESPUESTA NO",respJSON.getString("MOTIVO"));
						} else {
							if (correcto.contentEquals("SI")) {
								// A successful save closes the screen and reports RESULT_OK to the
								// caller.
								if(respJSON.getString("ORDEN").equals("CAMBIO_CADU")) {
									setResult(RESULT_OK);
									finish();
								} else {
									if(respJSON.getString("ORDEN").equals("DAMEDATOSLIC")) {
										// Fresh instances are parsed from the same CADU string, so
										// the new date starts equal to the stored one until the
										// user changes it.
										Cadu1 = Calendar.getInstance();
										Cadu2 = Calendar.getInstance();
										sLic = respJSON.getString("LIC");
										alqlocal = respJSON.getInt("ALQLOCAL");
										Cadu1.setTime(dtdb.parse(respJSON.getString("CADU")));
										Cadu2.setTime(dtdb.parse(respJSON.getString("CADU")));
										edtCadu.setText(dt.format(Cadu1.getTime()));
										edtNewcadu.setText(dt.format(Cadu2.getTime()));
										edtCod.setText(respJSON.getString("CODCLI"));
										edtNom.setText(respJSON.getString("NOMBRE"));
										edtMail.setText(respJSON.getString("EMAIL"));
										edtTlf.setText(respJSON.getString("TLF"));
									} else {
										app.Mensaje(vContext, "RESPUESTA SI DE ", respJSON.getString("ORDEN"));
									}
								}
							} else {
								app.Mensaje(vContext,"ONPOST","ELSE");
							}
						}
					}
				}
			} catch (Exception ex) {
				app.Mensaje(vContext,"ONPOST(ERROR)",ex.getMessage());
			}
			// Dismissed outside the try block, so a parse failure still closes the spinner.
			pDialog.dismiss();
		}
	}
}
