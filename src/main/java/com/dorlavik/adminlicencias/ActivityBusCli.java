/*
 * Lets the user search clients on the server by name or by numeric code and lists the matches;
 * tapping a match either returns that client's licence data to the caller or opens a detail
 * screen. The search button hides the keyboard and calls BuscarClientes, which builds a BUSCLIENTE
 * order and runs WebOrdenes on the thread pool. When the reply arrives, WebOrdenes branches on the
 * status in correcto and, on "SI", fills datosList and binds AdaptadorItemBusCli to the list.
 * fromDoc decides what a tap does, and filtrocod decides which field the filter text is matched
 * against.
 */
package com.dorlavik.adminlicencias;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

public class ActivityBusCli extends Activity {
	private Context vContext;
	private MiAplicacion app;
	private Button btnBusCli_buscar;
	private ListView lstBusCli;
	private EditText etxtBusCli_filtro;
	private TextView lblBusCli_codigo;
	private TextView lblBusCli_cont;
	private TextView lblBusCli_tit;
	private Button btnBusCli_fil;
	/**
	 * Rebuilt from scratch on every successful reply, and the same array is handed to the adapter,
	 * so a row position indexes straight into it.
	 */
	private ItemBusCli[] datosList;
	/**
	 * Stays 2 unless the caller passes FROMDOC; any value above 0 makes a tap return the client,
	 * while 0 or below opens the detail screen.
	 */
	private Integer fromDoc=2;
	/**
	 * False sends SOBRE=NOMBRE and true sends SOBRE=CODIGO; the filter button flips it.
	 */
	private boolean filtrocod=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_cli);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		vContext = this;
		app=(MiAplicacion)getApplicationContext();
		btnBusCli_buscar = (Button) findViewById(R.id.BtnBusCli_buscar);
		lstBusCli=(ListView) findViewById(R.id.LstBusCli);
		etxtBusCli_filtro = (EditText)findViewById(R.id.EtxtBusCli_filtro);
		lblBusCli_codigo = (TextView)findViewById(R.id.LblBusCli_codigo);
		btnBusCli_fil = (Button)findViewById(R.id.BtnBusCli_fil);
		lblBusCli_cont = (TextView)findViewById(R.id.LblBusCli_cont);
		lblBusCli_tit = (TextView)findViewById(R.id.LblBusCli_tit);

		try{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Extras without FROMDOC leave fromDoc at 2 and keep the layout's title.
				if(getIntent().getExtras().containsKey("FROMDOC")) {
					fromDoc = getIntent().getExtras().getInt("FROMDOC");
					lblBusCli_tit.setText("Elegir Cliente");
				}
			}
			// Presets the result so backing out without a pick reports 1 in the default mode and
			// RESULT_CANCELED when FROMDOC was given.
			if(fromDoc==2) {
				setResult(1);
			} else {
				setResult(RESULT_CANCELED);
			}
		}catch(Exception ex) {
			app.Mensaje(this, "Error onCreate", ex.getMessage());
		}
		
		btnBusCli_fil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap toggles the mode and switches the keyboard to digits for code searches;
				// the current list is not re-queried until the search button is pressed.
				filtrocod=!filtrocod;
				if(filtrocod) {
					etxtBusCli_filtro.setInputType(InputType.TYPE_CLASS_NUMBER);
					lblBusCli_codigo.setText("Filtro: Código");
				} else {
					etxtBusCli_filtro.setInputType(InputType.TYPE_CLASS_TEXT);
					lblBusCli_codigo.setText("Filtro: Descripción");
				}
			}
		});
		
		lstBusCli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// With the default fromDoc of 2, a tap returns the client; only a caller
					// passing FROMDOC 0 or lower gets the detail screen.
					if(fromDoc>0) {
						Intent intent = new Intent();
						intent.putExtra("IDLIC", ((ItemBusCli)parent.getItemAtPosition(position)).idlic);
						intent.putExtra("CODCLI", ((ItemBusCli)parent.getItemAtPosition(position)).CodCli);
						intent.putExtra("NOMCLI", ((ItemBusCli)parent.getItemAtPosition(position)).Nombre);
						intent.putExtra("LIC", ((ItemBusCli)parent.getItemAtPosition(position)).lic);
						intent.putExtra("EMAIL", ((ItemBusCli)parent.getItemAtPosition(position)).email);
						intent.putExtra("TLF", ((ItemBusCli)parent.getItemAtPosition(position)).tlf);
						// RESULT_OK replaces the result preset in onCreate, and the six extras all
						// come from the tapped ItemBusCli.
						setResult(RESULT_OK, intent);
						finish();
					} else {
						//abrir activity detalle con idlic
						Intent i = new Intent(ActivityBusCli.this, ActivityDatosLicApp.class);
						i.putExtra("IDLIC", ((ItemBusCli)parent.getItemAtPosition(position)).idlic);
						i.putExtra("QUEAPP", ((ItemBusCli)parent.getItemAtPosition(position)).queapp);
						// The request code is not checked on return; onActivityResult reloads the
						// list whatever comes back.
						startActivityForResult(i,1);
					}
				} catch(Exception e) {
					app.Mensaje(vContext, "error", e.getMessage());
				}
			}
		});
		
		btnBusCli_buscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is closed first so it does not cover the list that the search
				// fills.
				imm.hideSoftInputFromWindow(etxtBusCli_filtro.getWindowToken(), 0);
				BuscarClientes();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-runs the search with the current filter text and mode, so changes made on the detail
		// screen show up in the list.
		BuscarClientes();
	}

	private void BuscarClientes() { 
		try {
			// The old rows and count are cleared before the request, so a failed or empty reply
			// leaves an empty list rather than stale results.
			lstBusCli.setAdapter(null);
			lblBusCli_cont.setText("");
			WebOrdenes vOrdenes = new WebOrdenes();
			JSONObject jsonparam = new JSONObject();
			jsonparam.put("ORDEN", "BUSCLIENTE");
			jsonparam.put("FILTRO", etxtBusCli_filtro.getText());
			if(filtrocod) {
				jsonparam.put("SOBRE", "CODIGO");
			} else {
				jsonparam.put("SOBRE", "NOMBRE");
			}
			vOrdenes.setDato(jsonparam);
			// The thread-pool executor lets this request run alongside other AsyncTasks instead of
			// queuing behind them.
			vOrdenes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
		} catch (Exception ex) {
			app.Mensaje(this, "Error en Buscar", ex.getMessage());
		}
	}

	/**
	 * Shows a non-cancelable spinner for the whole request and then interprets the status string
	 * left in correcto by WebConexion.
	 */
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
			// Any progress message published during the request is shown as an error dialog.
			app.Mensaje(vContext, "ERROR progress", mensaje[0]);
		}

		@Override
		protected void onPostExecute(Boolean resultado) {
			try {
				// Status "0" shows the raw reply text, "MSG" shows a server message, "NO" shows
				// the refusal reason, and "SI" carries the data.
				if (correcto.contentEquals("0")) {
					app.Mensaje(vContext, "ERROR post 0", respStr);
				} else {
					if (correcto.contentEquals("MSG")) {
						app.Mensaje(vContext, "MENSAJE SERVIDOR", respJSON.getString("MSG"));
					} else {
						if (correcto.contentEquals("NO")) {
							if (respJSON.getString("ORDEN").equals("BUSCLIENTE")) {
								app.Mensaje(vContext, "RESPUESTA NO", respJSON.getString("MOTIVO"));
							} else {
								app.Mensaje(vContext, "¿ELSE?", respJSON.getString("ORDEN"));
							}
						} else {
							if (correcto.contentEquals("SI")) {
								if (respJSON.getString("ORDEN").equals("BUSCLIENTE")) {
									// The array length sizes both the item list and the counter;
									// for example, 3 rows give " R:3", and an empty array binds an
									// empty list with " R:0".
									datosList = new ItemBusCli[respuesta.length()];
									lblBusCli_cont.setText(" R:" + String.valueOf(respuesta.length()));
									for (int i = 0; i < respuesta.length(); i++) {
										// respJSON is overwritten with each row, so after the loop
										// it holds the last row rather than the whole reply.
										respJSON = respuesta.getJSONObject(i);
										datosList[i] = new ItemBusCli();
										datosList[i].idlic = respJSON.getInt("IDLIC");
										datosList[i].CodCli = respJSON.getString("CODCLI");
										datosList[i].Nombre = respJSON.getString("NOMBRE");
										datosList[i].lic = respJSON.getString("LIC");
										datosList[i].queapp = respJSON.getString("APP");
										datosList[i].email = respJSON.getString("EMAIL");
										datosList[i].tlf = respJSON.getString("TLF");
									}
									AdaptadorItemBusCli adaptador = new AdaptadorItemBusCli(ActivityBusCli.this, datosList);
									lstBusCli.setAdapter(adaptador);
								} else {
									app.Mensaje(vContext, "¿ELSE?", respJSON.getString("ORDEN"));
								}
							} else {
								app.Mensaje(vContext, "ONPOST", "ELSE");
							}
						}
					}
				}
			} catch (Exception ex) {
				// A row missing any of the seven keys aborts the fill before the adapter is set,
				// so the list stays cleared.
				app.Mensaje(vContext, "ONPOST(ERROR)", ex.getMessage());
			}
			// The dismissal sits outside the try block, so the spinner closes even when parsing
			// throws.
			pDialog.dismiss();
		}
	}

	/**
	 * Caches the four label views of a row, so recycled rows skip findViewById; email and phone
	 * are not displayed.
	 */
	static class ViewHolder {
		TextView CodCli;
		TextView Nombre;
		TextView lic;
		TextView queapp;
	}
	
	class AdaptadorItemBusCli extends ArrayAdapter<ItemBusCli> {
		private ItemBusCli[] vItemBusCli;

		public AdaptadorItemBusCli(Context context, ItemBusCli[] datosItem) {
			super(context, R.layout.item_bus_cli, datosItem);
			// Keeps its own reference to the array, and getView reads from it by position.
			vItemBusCli = datosItem;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater;
			View item = convertView;
			try {
				ViewHolder holder = null;
				// A layout is inflated and tagged with a new holder only when no recycled view is
				// offered; otherwise the holder is read back from the tag.
				if (item == null) {
					inflater = LayoutInflater.from(getContext());
					item = inflater.inflate(R.layout.item_bus_cli, null);
					holder = new ViewHolder();
					holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusCli_nombre);
					holder.lic = (TextView) item.findViewById(R.id.LblItemBusCli_lic);
					holder.queapp = (TextView) item.findViewById(R.id.LblItemBusCli_app);
					holder.CodCli = (TextView) item.findViewById(R.id.LblItemBusCli_codigo);
					item.setTag(holder);
				} else {
					holder = (ViewHolder) item.getTag();
				}
				holder.CodCli.setText(vItemBusCli[position].CodCli);
				holder.Nombre.setText(vItemBusCli[position].Nombre.toString());
				holder.lic.setText(vItemBusCli[position].lic);
				holder.queapp.setText(vItemBusCli[position].queapp);
			} catch (Exception ex) {
				// On failure, the row's position goes into the dialog title and the view is
				// returned as it stands.
				app.Mensaje(ActivityBusCli.this, String.format("Error:%s", position), ex.getMessage());
			}
			return item;
		}
	}

}
