package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startLoadsTheBoardHomeWithPlaceAndFix() throws Exception {
        MainActivity main = Host.startBoard();
        String profil = main.loadPreferences("profil", "-1");
        List<String> loads = Host.loads(main);
        assertEquals("file:///android_asset/loadinggif.html", loads.get(0));
        assertEquals(List.of(
                "http://dep.example/bhf/pro/zugtyp.php?profil=" + profil + "&zugtyp=0",
                "http://dep.example/bhf/pro/zeilen.php?profil=" + profil + "&zeilen=20",
                "http://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=0",
                "http://dep.example/bhf/?" + profil + "&Köln&50.94,6.96&v=Pro2"), loads.subList(1, 5));
        assertTrue(profil.length() >= 5);
    }
}
