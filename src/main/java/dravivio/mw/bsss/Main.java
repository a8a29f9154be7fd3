/*
 * Looks up a record from a REST service at host:port/path/language and copies the "payload" object
 * of the JSON reply into this instance, which asJson then turns back into JSON. findCode builds
 * the URL, connect fetches the body and extracts the payload, and populate copies the title,
 * description, type, code and submain values. The two-argument findCode also drops submain entries
 * whose langCode differs from the one requested. Fields start empty and populate only overwrites
 * them with non-empty values, so on a reused instance a later lookup keeps earlier values for
 * fields its reply lacks.
 */
package dravivio.mw.bsss;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main {

    private String title;

    private String description;

    private String type;

    private String code;

    private String host = null;

    private int port = 0;

    private String path = null;

    /**
     * Sub-entries from the payload; populate replaces this array wholesale rather than merging,
     * and only with a non-empty one.
     */
    private JSONArray submain = null;

    public Main(String host, int port, String path){

        this.host = host;
        this.port = port;
        this.path = path;

        this.title = "";
        this.description = "";
        this.type = "";
        this.code = "";

        submain = new JSONArray();
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getType(){
        return this.type;
    }

    public String getCode(){
        return this.code;
    }

    public void setTitle( String data ) {
        this.title = Objects.toString(data, "");
    }

    public void setDescription( String data ) {
        this.description = Objects.toString(data, "");
    }

    public void setType(String data) {
        this.type = Objects.toString(data, "");
    }

    public void setCode(String data){
        this.code = Objects.toString(data, "");
    }

    // for code search only
    public boolean findCode( String data ){

        String urlStr = "http://" + host + ":" + port + "/" + path + "/language?code=" + data;

        System.out.println( urlStr );

        try{

            JSONObject json = connect(urlStr);

            populate( json );

            // True whenever no exception escapes, including when connect returns null and populate
            // leaves every field unchanged.
            return true;

        }
        catch(Exception e){
            return false;
        }
    }

    // for both code and language code
    public boolean findCode( String data, String lang ) {

        String urlStr = "http://" + host + ":" + port + "/" + path + "/language?code=" + data + "&langCode=" + lang;

        System.out.println( urlStr );

        try{

            JSONObject json = connect(urlStr);

            populate( json );

            int max = submain.length();
            if (max > 0){
                // walk backwards so removals don't shift unchecked entries
                for( int j=max-1; j>=0; j-- ){
                    // An entry without a string langCode throws, so the method returns false with
                    // entries above that index already removed.
                    String langCode = submain.getJSONObject(j).getString("langCode");
                    // The match ignores case, so "EN" keeps entries tagged "en".
                    if (! langCode.equalsIgnoreCase( lang )){
                        submain.remove(j);
                    }
                }
            }

            return true;

        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * Reads the whole body into one string, joining lines with no separator, and returns the
     * "payload" object or null.
     */
    public JSONObject connect(String urlStr) {
        StringBuilder response = new StringBuilder();

        BufferedReader rd = null;
        InputStream is = null;

        JSONObject json = null;

        try {

            URL url = new URL( urlStr );

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("GET");
            // Connect and read each time out after 1000 ms, and the failure is handled by the
            // catch below.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);


            is = conn.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

        } catch (Exception e) {  response.append("connect : " + e.getMessage()); }
        finally {
            try {
                // The reader may already be closed; closing it again is harmless, and this covers
                // the path where reading failed.
                if (rd != null){ rd.close(); }
                if (is != null){ is.close(); }
            }
            catch (Exception ex){}
        }

        // got something, parse for payload and return
        if (!response.toString().isEmpty()){

            // A body that is a JSON array passes this check but makes the JSONObject constructor
            // throw, and a missing "payload" key also throws; both exceptions propagate to
            // findCode, which returns false.
            if (isJSONValid(response.toString())){
                json = new JSONObject( response.toString() );
                json = json.getJSONObject( "payload" );
            }
        }

        return json;
    }

    public void populate( JSONObject jsonBody ) {

        // If no payload, we can't populate info
        if ( jsonBody != null ) {

            try {
                // A missing or non-string key throws and is swallowed, so each field is handled
                // independently and keeps its old value, as it does for an empty string.
                String data = jsonBody.getString("title");
                if ( ! data.isEmpty() ) { this.setTitle( data ); }
            }
            catch (Exception e){}

            try {
                String data = jsonBody.getString("description");
                if ( ! data.isEmpty() ) { this.setDescription( data ); }
            }
            catch (Exception e){}

            try {
                String data = jsonBody.getString("type");
                if ( ! data.isEmpty() ) { this.setType( data ); }
            }
            catch (Exception e){}

            try {
                String data = jsonBody.getString("code");
                if ( ! data.isEmpty() ) { this.setCode( data ); }
            }
            catch (Exception e){}

            try {
                JSONArray arr = jsonBody.getJSONArray("submain");
                if (arr.length() > 0) { this.submain = arr; }
            }
            catch (Exception e){}
        }
    }

    public JSONObject asJson() {

        JSONObject json = new JSONObject();

        json.put("title", this.getTitle());
        json.put("description", this.getDescription());
        json.put("type", this.getType());
        json.put("code", this.getCode());

        // The four string fields are always written, possibly empty, but submain appears only when
        // it has entries.
        if (submain.length() > 0){
            json.put("submain", this.submain);
        }

        return json;
    }

    /**
     * True if the text parses as either a JSON object or a JSON array.
     */
    public boolean isJSONValid( String test ) {

        try {
            new JSONObject(test);
        }
        catch (JSONException ex) {
            try {
                new JSONArray(test);
            }
            catch (JSONException ex1) {
                return false;
            }
        }

        return true;
    }

    public static void main(String[] args) {

        System.out.println("Start");

        Main language = new Main("localhost", 8090, "Language/rest/v1");

        // Looks up code 0001 restricted to "en", then prints the resulting JSON and the
        // description.
        language.findCode("0001", "en");

        System.out.println( language.asJson() );
        System.out.println( language.getDescription() );

        System.out.println("Stop");

    }
}
