/*
 * Stores string values in a private SharedPreferences file, with both entry names and values
 * encrypted through EncryptorLevelEasy. The constructor loads the key kept in that same file, or
 * generates and saves one on first use. Later instances therefore read back the same key.
 */
package app.imagecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elverio.util.EncryptorLevelEasy;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class SecurePrefsBase {

    private Context context = null;
    private Key key = null;
    private SharedPreferences prefs = null;

    SecurePrefsBase(Context context)
    {
        this.context = context;
        String  confKey = getPrefs().getString("sec_base_key_name","");
        if ( confKey.length() == 0 )
        {
            //初回、SecureKeyを作成
            key = EncryptorLevelEasy.generateKey();
            // The key is encoded as URL-safe Base64 without line breaks, and the else branch
            // decodes with the same flags, so the bytes round-trip.
            String keys = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("sec_base_key_name", keys);
            // commit writes synchronously, so the key is stored before any value is encrypted with
            // it.
            editor.commit();
        }
        else
        {
            byte[] keys = Base64.decode(confKey, Base64.NO_WRAP | Base64.URL_SAFE);
            key = new SecretKeySpec(keys, "AES/GCM/NoPadding");
        }
    }

    protected String readValue(String name)
    {
        // Names are stored encrypted with encryptName, which gives the same output for the same
        // name and key. A missing entry returns "".
        String ret = getPrefs().getString( EncryptorLevelEasy.encryptName(name,key),"");
        if ( ret.length() == 0 )
            return "";
        return EncryptorLevelEasy.decrypt(ret,key);
    }

    protected SharedPreferences getPrefs()
    {
        prefs = context.getSharedPreferences("app_base_share_key",Context.MODE_PRIVATE);
        return prefs;
    }

    protected void writeValue( String name,String value ) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // The same name always yields the same encrypted entry name, so writing a name again
        // replaces its earlier value.
        editor.putString(EncryptorLevelEasy.encryptName(name,key), EncryptorLevelEasy.encrypt(value,key) );
        editor.commit();
    }
}
