package com.welmevik.dialer;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Utility 
{
	/// <summary>
    /// The number of ticks per millisecond.
    /// </summary>
    /// <remarks>
    ///   A single tick represents one hundred nanoseconds or one ten-millionth
    ///   of a second. There are 10,000 ticks in a millisecond.
    ///  </remarks>
    private static final long TICKS_PER_MILLISECOND = 10000L;

    /**
     * One shared generator supplies every token nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();
    
    /**
     * Calculates the MD5 Hash of a string.
     *
     * @param input string to hash.
     * @return MD5 hash in its hex form.
     */
    public static String getMd5Hash(String input) 
    {
    	String md5 = null;

    	try
    	{
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		// getBytes uses the platform default charset, which decides how non-ASCII input is
    		// hashed.
    		byte[] messageDigest = md.digest(input.getBytes());
    		
        	// Signum 1 keeps the value positive. toString drops leading zeros, so a digest whose
        	// first byte is 0x0f gives 31 hex digits and is padded back to 32.
        	md5 = new BigInteger(1, messageDigest).toString(16);
        	
        	//pad with leading zeros
        	while (md5.length() < 32) 
        		md5 = "0" + md5;
        }
        catch (NoSuchAlgorithmException e) 
        {
            Log.e("Utility", e.getLocalizedMessage());
        }
        
        // Null when the MD5 algorithm is unavailable.
        return md5;
    }

    /// <summary>
    /// Creates a security token based on the data provided.
    /// </summary>
	public static final String GetSecurityToken(String api_username, String api_password, String api_key)
	{
   		//nonce is a random number (0-9999)
   		int nonce = NONCE_RANDOM.nextInt(10000);

   		//create a timestamp
   		long timestamp = System.currentTimeMillis() * TICKS_PER_MILLISECOND;

   		//create the concatenated string
   		String token = nonce + ":" + api_key + ":" + api_username + ":" + api_password + ":" + timestamp;

   		//hash concatenated string w/ MD5 hash generator
   		String tokenHashed = getMd5Hash(token);

   		//output hashed string to debug log
   		Log.d("Utility", "Token after MD5 = " + tokenHashed);

   		//create security token
   		String securityToken = nonce + ":" +  timestamp + ":" + tokenHashed;

   		//output security token to debug log
   		Log.d("Utility", "Security Token  = " + securityToken);
   		// The token is nonce:timestamp:hash, with the timestamp in milliseconds times 10,000. For
   		// example, 1000 ms becomes 10000000.
   		return securityToken;
	}
}
