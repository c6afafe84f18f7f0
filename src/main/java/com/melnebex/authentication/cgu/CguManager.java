/*
 * Fetches terms-of-use content from the server and keeps a copy in app-private storage. getCgu
 * sends the API key as a header and the offset as the "version" query parameter. When the response
 * is not up to date, its content overwrites the local file before the listener's success runs, so
 * a caller that reads the file from success sees the new text. getCguFromFile and hasLocalCgu read
 * that same file, which is the only state shared between the calls.
 */
package com.melnebex.authentication.cgu;

import android.content.Context;
import android.util.Log;

import com.melnebex.authentication.Constant;
import com.melnebex.networking.GetRequest;
import com.melnebex.networking.NetworkingErrorManager;
import com.melnebex.networking.VolleyManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CguManager {

    public interface CguListener{
        void success(CguResponse cgu);
        void error(int errorCode);
    }

    /**
     * Name of the private file shared by the save and read paths; changing it leaves any copy
     * already stored unreachable.
     */
    private static final String CGU_FILENAME = "cgudrivequant";

    public void getCgu(String apiKey, final Context context, int offset, final CguListener listener){
        Map<String, String> headers = new HashMap<>();
        headers.put("MelneBex-API-Key", apiKey);
        Map<String, String> params = new HashMap<>();
        params.put("version", offset+"");
        GetRequest cguRequest = new GetRequest<>(Constant.GET_CGU, CguResponse.class, response -> {
            // The file is rewritten only when the server marks the copy as stale; an up-to-date
            // response leaves it untouched.
            if (!response.isUptodate()) saveCguInFile(context, response);
            listener.success(response);
        }, error -> listener.error(NetworkingErrorManager.manageError(error)), params,headers);
        VolleyManager.getInstance(context).addToRequestQueue(cguRequest);
    }

    private void saveCguInFile(Context context, CguResponse cgu) {
        try {
            context.deleteFile(CGU_FILENAME);
            FileOutputStream outputStream = context.openFileOutput(CGU_FILENAME, Context.MODE_PRIVATE);
            outputStream.write(cgu.getContent().getBytes());
            outputStream.close();
        }
        catch (Exception e) {
            Log.e("MelneBex lib", "Couldn't save CGU file");
        }
    }

    public String getCguFromFile(Context context) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput(CGU_FILENAME);
        } catch (FileNotFoundException e) {
            // A missing file is not an error here: the method returns null, which hasLocalCgu
            // reads as no local copy.
            inputStream = null;
        }
        if ( inputStream != null ) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line terminators and nothing re-adds them, so stored text "a\nb"
            // comes back as "ab".
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            return stringBuilder.toString();
        } else return null;
    }

    public boolean hasLocalCgu(Context context){
        try {
            return getCguFromFile(context) != null;
        } catch (Exception ignore){
            return false;
        }
    }
}
