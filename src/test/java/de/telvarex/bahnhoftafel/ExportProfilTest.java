/*
 * Checks the EXPORTPROFIL activity when it is started by explicit component, as another app would
 * start it. After a board start has saved a profile, it answers RESULT_OK with that profile as the
 * "profil" extra, shows the profile and finishes. With no profile saved, it answers
 * RESULT_CANCELED and shows "-1".
 */
package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportProfilTest {

    /** Started for a result by the premium app, as another app starts it. */
    private static EXPORTPROFIL export() throws Exception {
        ComponentName component = new ComponentName("de.telvarex.bahnhoftafel", "de.telvarex.bahnhoftafel.EXPORTPROFIL");
        // Fails early if the manifest stops exporting the activity, because outside apps could
        // then no longer start it.
        assertTrue(Host.app().getPackageManager().getActivityInfo(component, 0).exported);
        return Robolectric.buildActivity(EXPORTPROFIL.class, new Intent().setComponent(component)).setup().get();
    }

    @Test
    public void exportsTheSavedProfile() throws Exception {
        // The full start is what makes the app save a profile; "-1" is only the fallback for a
        // missing key.
        String profil = Host.startBoard().loadPreferences("profil", "-1");
        EXPORTPROFIL export = export();
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        assertEquals(profil, shadowOf(export).getResultIntent().getStringExtra("profil"));
        assertTrue(((TextView) export.findViewById(R.id.nummer)).getText().toString().contains(profil));
        assertTrue(export.isFinishing());
    }

    @Test
    public void withoutProfileAnswersCanceled() throws Exception {
        EXPORTPROFIL export = export();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(export).getResultCode());
        assertEquals("-1", ((TextView) export.findViewById(R.id.nummer)).getText().toString());
    }
}
