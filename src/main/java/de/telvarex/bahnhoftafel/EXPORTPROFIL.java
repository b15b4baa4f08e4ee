/*
 * Activity that hands the stored profile number back to the activity that started it and then
 * closes at once. onCreate loads the layout and finds the TextView, then calls loadProfileNumber,
 * which reads "profil" from the app's private preferences file and sets the result.
 */
package de.telvarex.bahnhoftafel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class EXPORTPROFIL extends AppCompatActivity {

    private TextView text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("EXPORT", "Starte EXportprofil");
        setContentView(R.layout.activity_exportprofil);
        text = findViewById(R.id.nummer);
        loadProfileNumber();

    }




    private void loadProfileNumber() {
        Log.d("EXPORT", "Starte loadProfileNumber");
        SharedPreferences settings = getSharedPreferences("bahnhoftafel_PreferenceFile", Context.MODE_PRIVATE);
        Log.d("EXPORT", "Settings erstellt ");
        String profil =  settings.getString("profil", "id");
        Log.d("EXPORT", "Profilnummer " + profil);
        Intent data = new Intent();
        data.putExtra("profil", profil);
        // The default "id" means no profile was saved: the result is RESULT_CANCELED and the text
        // shows -1; otherwise it is RESULT_OK, and in both cases the Intent carries the profil
        // extra.
        if (profil.matches("id")) {
            Log.d("EXPORT", "Kein Profil gefunden kehre zu Premium zurück");
            text.setText("-1");
            setResult(RESULT_CANCELED, data);
            finish();

        } else {
            Log.d("EXPORT", "Profilnummer: " + profil + " wird an Premium gesendet");
            text.setText("Profilnummer: " + profil + " wird an Premium gesendet");
            setResult(RESULT_OK, data);
            finish();
        }

    }


}
