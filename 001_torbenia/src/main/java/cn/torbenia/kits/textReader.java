/*
 * Returns a new, empty list for any stream without reading it.
 */
package cn.torbenia.kits;

import java.io.InputStream;
import java.util.ArrayList;

public class textReader {
    public static ArrayList<String> lineRead(InputStream is){
        return new ArrayList<String>();
    }
}
