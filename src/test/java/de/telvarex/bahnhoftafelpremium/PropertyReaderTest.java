package de.telvarex.bahnhoftafelpremium;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyReaderTest {

    @Test
    public void aSetPropertyIsReadBack() {
        PropertyReader reader = new PropertyReader(RuntimeEnvironment.getApplication());
        reader.setProperty("bahnhof.properties", "bhf", "Köln Hbf");
        assertEquals("Köln Hbf", reader.getProperty("bahnhof.properties", "bhf"));
    }
}
