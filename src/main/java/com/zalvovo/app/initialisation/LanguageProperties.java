package com.zalvovo.app.initialisation;

import android.util.SparseArray;

import com.zalvovo.app.App;
import com.zalvovo.app.ArrayMap;
import com.zalvovo.app.persistance.model.XmlElement;

import java.util.Locale;

/**
 * This class will contain all strings available for one language
 * 
 */
public class LanguageProperties {

    public Locale locale;
    private SparseArray<String> language = new SparseArray<String>(0);
    private ArrayMap<String, String> languageWithoutResourceId = new ArrayMap<String, String>();

    /**
     * This method will read all strings from the xml into the language-SparseArray
     * @param xml - The XmlElement that contains all strings
     */
    public LanguageProperties(XmlElement xml, Locale locale) {
        // An empty children list leaves locale null, and both maps empty.
        if (xml != null && xml.children != null) {
            int size = xml.children.size();
            if (size > 0) {
                this.locale = locale;
                this.language =  new SparseArray<String>(size);
                this.languageWithoutResourceId = new ArrayMap<String, String>();
                for (int i = 0; i < size; i++){
                    XmlElement current = xml.children.get(i);
                    // Children other than "string" are skipped.
                    if ("string".equals(current.name)){
                        // The key is always the first attribute, whatever its name. An id of 0
                        // means no string resource matches, so the text is kept under the key name
                        // instead.
                        int tmp = App.getResourceId(current.attributes.get(0).value, App.CustomResourceType.STRING);
                        if(tmp != 0){
                            this.language.put(tmp, current.pcData);
                        } else {
                            languageWithoutResourceId.put(current.attributes.get(0).value, current.pcData);
                        }
                    }
                }
            }
        } else {
            this.language = new SparseArray<String>(0);
        }
    }

    /**
     * This method will get the string matching the given key in the actual language
     * @param key - The key for the wanted string specified in the R.java file
     * @return The string with the matching key if the key is found, null otherwise
     */
    public String getString(int key){
        if (language.indexOfKey(key) > -1){
            return language.get(key);
        }
        return null;
    }

    /**
     * Holds only strings whose key had no resource id. Keys that had one must be looked up with
     * getString(int).
     */
    public String getString(String key) {
        return languageWithoutResourceId.get(key);
    }

}
