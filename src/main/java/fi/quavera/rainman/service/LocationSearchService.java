/*
 * Sends a place-name query to a remote autocomplete service and turns each entry of the reply's
 * autocomplete.result array into a Location with Gson. A blank query, a bad URL, an encoding
 * error, a failed request or malformed JSON each yield an empty list instead of null.
 */
package fi.quavera.rainman.service;

import com.google.gson.Gson;

import fi.quavera.rainman.http.HTTPUtil;
import fi.quavera.rainman.model.Location;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSearchService {
	static final String baseUrl = "http://services.place-search.example/autocomplete?keyword=ajax_skandinavia&max=100&pattern=";

	static public List<Location> searchLocations(String q) {
		HttpResponse response = null;
		
	    String responseString = null;
	    HttpGet get = null;
	    
	    try {
	    	
	    	if(q== null || q.trim().length() == 0)
	    		return new ArrayList<Location>();
	    	
	    	get = new HttpGet(baseUrl + URLEncoder.encode(q.trim(), "UTF-8"));
	    } catch (IllegalArgumentException e) {
	    	// HttpGet throws IllegalArgumentException when the built string is not a valid URI.
	    	return new ArrayList<Location>();
	    } catch (UnsupportedEncodingException e) {
	    	return new ArrayList<Location>();
	    }
	    
	    List<Location> locations = null;
	    try {
			response = HTTPUtil.getHttpClient().execute(get);
			responseString = HTTPUtil.convertStreamToString(response.getEntity().getContent());
            Gson gson = new Gson();
            locations = new ArrayList<Location>();
            JSONObject jObject = new JSONObject(responseString);
            JSONArray array = jObject.getJSONObject("autocomplete").getJSONArray("result");
            for(int i = 0; i < array.length(); i++) {
            	// getString returns each entry's JSON text, which Gson maps onto Location's
            	// fields.
            	Location l = gson.fromJson(array.getString(i), Location.class);
            	locations.add(l);
            }
            return locations;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		
		// Replaces any list partly filled before an exception, so callers never get partial
		// results.
		locations = new ArrayList<Location>();
		
		
		return locations;
	}
}
