/*
 * Reads and writes properties files, taking the copy in the app's private storage when it exists
 * and otherwise the bundled asset of the same name. setProperty always writes to private storage,
 * so after the first write the stored copy shadows the asset for later reads.
 */
package de.telvarex.bahnhoftafelpremium;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertyReader{
    private Context context;
     

    public PropertyReader(Context context){
       this.context=context;
    }

    public Properties getMyProperties(String property){
       
    	Properties properties = new Properties();
        AssetManager assetManager = this.context.getAssets();
        InputStream inputStream=null; 
        try {
                // If opening or loading throws, the message is printed and whatever was loaded so
                // far, often nothing, is returned.
                inputStream = new File(context.getFilesDir(), property).exists() ? context.openFileInput(property) : assetManager.open(property);
                properties.load(inputStream);
                inputStream.close();
        } catch (Exception e) {
                System.out.print(e.getMessage());
        }                  
        return properties;  
    }
    
    
    public String getProperty(String propertiesFile, String name) {
    	
      Properties properties = this.getMyProperties(propertiesFile);
      // Null when the key is absent or the file could not be read.
      return properties.getProperty(name);
      
    	  
      }
    
    
    public boolean setProperty(String propertiesFile, String name,String value) {
    	

        // The whole set is read first and rewritten, so keys from the asset or earlier writes stay
        // in the stored file.
        Properties properties = this.getMyProperties(propertiesFile);
        properties.setProperty(name,value);

        OutputStream outputstream=null;
        try {
            outputstream =  context.openFileOutput(propertiesFile, Context.MODE_PRIVATE);
            properties.store(outputstream,null);
            outputstream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // False only when opening, storing or closing the private file throws.
            return false;
        }
        return true;

    	  
      }




}
