/*
 * Startup gate that runs before MainActivity: it needs external storage write permission, then
 * creates the Links folder, then requires the terms to be accepted once. onCreate either
 * continues, shows a rationale dialog, or requests the permission. Request code 0 ties
 * showPermissionDialog to onRequestPermissionsResult, which continues on grant and otherwise asks
 * again. continueWork shows the terms dialog until the terms_accepted preference is true, and
 * launch starts MainActivity and finishes this activity.
 */
package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StartingActivity extends AppCompatActivity {

    final Helper helper = new Helper(this);
    final NetLoader loader = new NetLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting);

        int check = ContextCompat.checkSelfPermission(StartingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the platform reports that a rationale is due, so an
            // explanation dialog comes first and its Ok button repeats the request.
            boolean show_rationale = ActivityCompat.shouldShowRequestPermissionRationale(StartingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show_rationale) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false);
                dialog.setTitle("Permission request");
                dialog.setMessage("Allow permission to continue");
                dialog.setPositiveButton("Ok", new PermissionRetryListener());
                dialog.create();
                dialog.show();
            } else {
                showPermissionDialog();
            }
        } else {
            continueWork();
        }

    } //onCreate

    void continueWork() {

        File f = new File(helper.getFolder() + "/Links");
        // mkdirs runs only on this path, which is reached only once the write permission is
        // granted.
        if (!f.exists()) f.mkdirs();

        // The terms_accepted preference defaults to false, so the terms dialog appears until
        // acceptance has been stored.
        if (!helper.getPref("terms_accepted", false)) {

            String terms = "";
            try {
                InputStream is = getAssets().open("terms.html");
                InputStreamReader isr = new InputStreamReader(is);
                int r;
                // The asset is read one char at a time into terms; if reading fails, the dialog
                // shows whatever was read before the failure.
                while ((r = isr.read()) != -1) {
                    terms = terms + (char) r;
                }
                isr.close();
            } catch (Exception ignored) {
            }

            View view = getLayoutInflater().inflate(R.layout.terms, null, true);
            TextView tv = (TextView) view.findViewById(R.id.terms_tv);
            CheckBox cb = (CheckBox) view.findViewById(R.id.agree_cb);
            Button btn = (Button) view.findViewById(R.id.terms_cont);

            // The continue button is shown only while the checkbox is checked, so accepting
            // requires ticking it.
            cb.setOnCheckedChangeListener(new TermsCheckListener(btn));

            btn.setOnClickListener(new AcceptClickListener());

            tv.setText(Html.fromHtml(terms));
            AlertDialog.Builder dialog = new AlertDialog.Builder(StartingActivity.this);
            dialog.setView(view);
            // Cancelling the dialog finishes the activity without storing acceptance, so the terms
            // appear again on the next start.
            dialog.setOnCancelListener(new TermsCancelListener());
            dialog.create();
            dialog.show();

        } else {
            launch();
        }
    }

    void showPermissionDialog() {
        ActivityCompat.requestPermissions(StartingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty result array, which the platform can deliver when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    continueWork();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(StartingActivity.this);
                    dialog.setCancelable(false);
                    dialog.setTitle("Permission request");
                    dialog.setMessage("Allow permission to continue");
                    // This dialog cannot be dismissed and its Ok repeats the request, so the app
                    // keeps asking until the permission is granted.
                    dialog.setPositiveButton("Ok", new PermissionDeniedListener());
                    dialog.create();
                    dialog.show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Public and taking a View so it can serve as a click handler; it repeats the permission
     * request.
     */
    public void getPermission(View v) {
        showPermissionDialog();
    }

    /**
     * finish removes this activity from the back stack, so Back from MainActivity does not return
     * to the gate.
     */
    void launch() {
        Intent launch_main_activity = new Intent(StartingActivity.this, MainActivity.class);
        startActivity(launch_main_activity);
        finish();
    }

    class PermissionRetryListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface p1, int p2) {
            showPermissionDialog();
        }

    }

    class PermissionDeniedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface p1, int p2) {
            showPermissionDialog();
        }

    }

    class TermsCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final Button btn;

        TermsCheckListener(Button btn) {
            this.btn = btn;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            btn.setVisibility(visibility);
        }

    }

    class AcceptClickListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
            // The flag is stored before launching so later starts go straight to launch.
            helper.setPref("terms_accepted", true);
            launch();
        }

    }

    class TermsCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface p1) {
            finish();
        }

    }

} //StartingActivity
