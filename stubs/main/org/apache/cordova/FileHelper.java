// Stand-in for Cordova 2.x: reads the files that plugins are handed by URI or path.
package org.apache.cordova;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.api.CordovaInterface;

public class FileHelper {

    /**
     * @param uriString a content: or file: URI, or a plain path
     * @return the MIME type, or null when it is not known
     */
    public static String getMimeType(String uriString, CordovaInterface cordova) {
        if (uriString.startsWith("content:")) {
            return cordova.getActivity().getContentResolver().getType(Uri.parse(uriString));
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uriString);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static InputStream getInputStreamFromUriString(String uriString, CordovaInterface cordova) throws IOException {
        if (uriString.startsWith("content:")) {
            return cordova.getActivity().getContentResolver().openInputStream(Uri.parse(uriString));
        }
        if (uriString.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uriString).getPath());
        }
        return new FileInputStream(uriString);
    }
}
