package com.vellatec.media;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values share one private preferences file; each setter writes a single key.
 */
public class PlayerPrefs
{
	
     private SharedPreferences preferences;
     private String prefsName="App_Preferences";
     private SharedPreferences.Editor editor;
     
     //We are declaring here all the preferences keys so that we can use 
     //them in different Activities by creating a object of PlayerPrefs
     
     public String firstStartKey="App Player start first time";
     /**
      * The key strings, misspellings included, are the names stored on the device; renaming one
      * loses the value saved under the old name.
      */
     public String songNameKey="player songs namer";
     public String artistNameKey="player artist name";
     public String openCloseKey="player open close";
     public String playModeKey="player play mode";
     public String shuffleModeKey="player suffle play mode";
     public String favoriteIdKey="player favirate id";
     public String recentIdKey="player recent id";
     public String statusKey="MusicPlayer status on off";
     
     
     
     public PlayerPrefs(Context context)
     {
	 preferences=context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
     }
     
     //Getters and setters for string and boolean values stored under a key
     
     public String getString(String strkey)
     {
	 // Returns null when nothing was stored under the key.
	 return preferences.getString(strkey,null);
     }
     public void setString(String strkey, String strdata)
     {
	 editor=preferences.edit();
	 editor.putString(strkey, strdata);
	 // commit() writes to disk before returning, on the caller's thread; its success flag is
	 // ignored.
	 editor.commit();
     }
     public boolean getBoolean(String strkey,boolean flag)
     {
    	 return preferences.getBoolean(strkey,flag);
     }
     public void setBoolean(String strkey,boolean flag)
     {
    	 editor=preferences.edit();
    	 editor.putBoolean(strkey,flag);
    	 editor.commit();
     }
}
