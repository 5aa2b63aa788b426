/*
 * Builds avatar image URLs from an id or a name, adds a JSON profile to a request parameter map,
 * and turns an MD5 digest into lowercase hex.
 */
package com.elvovia.util;

import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

public class FBUtility {

	public static String getProfilePic(String id){
		if(id == null) return null;
		return "https://graph.facebook.com/" + id + "/picture?type=square";
	}
	
	public static void addProfile(Map<String, Object> params, JSONObject profile){
		if(profile != null){
			// The profile is stored as its JSON string under the key "fb"; a null profile leaves
			// params unchanged.
			params.put("fb", profile.toString());
		}
	}
	
	public static String getGravtarPic(String name){
		
		// A null name is replaced with "anon", so the hash, and therefore the generated identicon,
		// is the same for every anonymous user.
		if(name == null) name = "anon";
		
		String email = name + "@app.example";
		String md5 = getMD5Hex(email);
		
		String url = "http://www.gravatar.com/avatar/" + md5 + "?d=identicon";
		
		return url;
		
	}
	
	public static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
          // OR-ing 0x100 forces three hex digits so leading zeros survive the substring: byte 0x0A
          // gives "10a", and then "0a".
          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
         }
        return sb.toString();
    }
	
	public static String getMD5Hex(String message) {
		
		String def = "205e460b479e2e5b48aec07710a08d50";

		try {
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    // The message is encoded as CP1252 before hashing; any exception falls through to the
		    // fixed def value.
		    return hex(md.digest(message.getBytes("CP1252")));
		}catch(Exception e){
			
		}
		
		return def;
	}

	
	
}
