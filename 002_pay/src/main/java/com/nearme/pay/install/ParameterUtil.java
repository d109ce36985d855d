/*
 * Handles the upgrade check's JSON text. mapToJson builds a flat JSON object by string
 * concatenation: the first pair opens the brace, every later pair is prefixed with a comma, and
 * the closing brace is appended at the end. getDownloadUrl and getAppVersion pull single fields
 * out of a server reply.
 */
package com.nearme.pay.install;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParameterUtil
{
    public static String mapToJson(Map<String, String> map) throws Exception
    {

        // result is the final result
        // item is the <key,value> pair of the current iterator
        Iterator<String> it = map.keySet().iterator();
        String result = "";
        String item = "";
        String key = "";
        String value = "";
        boolean itemPositionFlag = true;

        while (it.hasNext())
        {      //As long as you have a record
            key = it.next();               
            value = map.get(key);
            // The flag is true only for the first key returned by the iterator, so only that pair
            // gets the opening brace.
            if(itemPositionFlag)
            {
            	itemPositionFlag = false;
            	item = "{\"" + key + "\":\"" + value + "\"";
            }
            else if(value != null)
            	item = ",\"" + key + "\":\"" + value + "\"";
            else
            	item = ",\"" + key + "\":\"" + "\"";
            result += item;
        }  

        //Connect the beginning and the end of the string 
        result += "}";
        return result;
    }

    public static String getDownloadUrl(String ret) {
    	if(ret == null)
    		return null;
    	
		int start = ret.indexOf("\"upgradeUrl\":\"");
		if(start < 0)
			return "";
		start += "\"upgradeUrl\":\"".length();
		
		int end = ret.indexOf("\"", start);
		
		// An empty value makes end equal start, and a missing closing quote makes end -1. Both
		// cases return an empty string.
		if(end > start)
			return ret.substring(start, end);
		else
			return "";
	}
    
    public static String getAppVersion(String ret) {
    	if(ret == null)
    		return "1";
    	try {
			JSONObject rootObj = new JSONObject(ret);
			// getString throws JSONException when the text is not JSON or the field is absent, and
			// both cases fall through to the default "1".
			return rootObj.getString("appVersion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "1";
	}
    
}
