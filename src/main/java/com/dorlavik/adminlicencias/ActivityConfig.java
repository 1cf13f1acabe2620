/*
 * Settings screen for the three service addresses: onCreate copies the main, camera and GPS
 * addresses from MiAplicacion into three text fields, and the save menu item writes the edited
 * texts back and closes the screen. ActivityMain opens it from its menu, and its onRestart asks
 * for the password again when the app is still not configured after this screen closes.
 */
package com.dorlavik.adminlicencias;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Addresses of the main, camera and GPS services, read and stored through MiAplicacion.
 */
public class ActivityConfig extends AppCompatActivity {
    private Context vContext;
    private MiAplicacion app;
    private EditText edtSw, edtCam, edtGps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarConfig);
        setSupportActionBar(toolbar);

        vContext = this;
        // The application object must be a MiAplicacion or this cast throws; every later read and
        // write of the addresses goes through this instance.
        app = ((MiAplicacion) vContext.getApplicationContext());

        edtSw = (EditText) findViewById(R.id.EdtConfig_sw);
        edtCam = (EditText) findViewById(R.id.EdtConfig_cam);
        edtGps = (EditText) findViewById(R.id.EdtConfig_gps);
        // Fields start with the stored values, so saving without edits writes the same addresses
        // back.
        edtSw.setText(app.getServicioweb());
        edtCam.setText(app.getServicioIytcam());
        edtGps.setText(app.getServiciogps());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item stores anything; leaving by Back or any other item keeps the old
        // addresses.
        if (item.getItemId() == R.id.menuConfig_guardar) {
            // Texts are stored as typed, with no check of their form, so an empty field stores an
            // empty address.
            app.setServicioweb(edtSw.getText().toString());
            app.setServicioIytcam(edtCam.getText().toString());
            app.setServiciogps(edtGps.getText().toString());
            // Closing here returns to the caller, which for ActivityMain reloads the licence list
            // against the address just saved.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
