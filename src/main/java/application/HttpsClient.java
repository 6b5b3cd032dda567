/*
 * Performs single HTTP or HTTPS GET and POST requests and returns the response body as bytes.
 * DownloadFile and UploadFile both go through PrepareConnection. It percent-encodes the URL and
 * sets method, timeouts and an optional cookie; for HTTPS it adds a TLS socket factory that can
 * present a client certificate from sslKeyStore. A 200 response is read fully and rejected if its
 * text starts with <error>; any other status becomes an HttpRequestException carrying the error
 * body. sslKeyStore and keyPassword are read only when useCert is true on an HTTPS URL.
 */
package application;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;

import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsClient 
{
	public KeyStore sslKeyStore;
	public String keyPassword;
	public Stage appStage;
	
	/**
	 * Rebuilding through the multi-argument URI constructor quotes illegal characters, and
	 * toASCIIString percent-encodes non-ASCII ones as UTF-8, e.g. a path "/a b" becomes "/a%20b".
	 */
	private String Encode(String urlStr) throws Exception
	{
		//encode URL components to ASCII
		URL url = new URL(urlStr);
	    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	    return uri.toASCIIString();
	}
	
	public byte[] DownloadFile(String urlStr, Boolean useCookie, String cookie, Boolean useCert) throws Exception 
	{ 
		byte[] ret = null;
		
		HttpURLConnection con = PrepareConnection(urlStr, useCookie, cookie, useCert, false);
		con.setRequestProperty("MdPlatform", "JAVA");
		
		// getResponseCode sends the request; it sits outside the try, so a connection failure
		// propagates before any stream is opened.
		int responseCode = con.getResponseCode();
		InputStream inputStream = null;
		
		try
		{
			if(responseCode == HttpsURLConnection.HTTP_OK) {
				//return stream

				inputStream = con.getInputStream();
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads in 1 KB chunks until read returns -1, collecting a body of any length.
				int r = 0;
				byte[] buffer = new byte[1024];
				for (;;) 
				{
				    r = inputStream.read(buffer);
				    if (r == -1) break;
				    out.write(buffer, 0, r);
				}
	  		
				ret = out.toByteArray();
								
				//check if error
				Charset utf8CSet = Charset.forName("UTF-8");
			    
				String encstr = new String(ret, utf8CSet);
				// A 200 body may still be an error: "<error>Bad token</error>" becomes an
				// HttpRequestException with the message "Bad token".
				if(encstr.startsWith("<error>")) 
				{
					throw new HttpRequestException(encstr.replace("<error>", "").replace("</error>", ""));
				}
				
				return ret;
			}
			else { //responseCode != HttpURLConnection.HTTP_OK
			
				inputStream = con.getErrorStream();
				String line = null;
				String errStr = "";
				// getErrorStream can return null when there is no error body; an empty stream is
				// read instead, so the message simply ends empty.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream != null ? inputStream : InputStream.nullInputStream()));
				while((line = reader.readLine()) != null) {
					// Lines are joined without separators, e.g. a 404 with lines "Not" and "found"
					// gives "HTTP Response: 404, Message: Notfound".
					errStr += line;
				}
				
				throw new HttpRequestException("HTTP Response: " + Integer.toString(responseCode) + ", Message: " + errStr);
			}		
		}
		finally
		{
			// Closes whichever stream was opened, on both the success and the error path.
			if(inputStream != null)
				inputStream.close();
		}
    }
	
	private HttpURLConnection PrepareConnection(String urlStr, Boolean useCookie, String cookie, Boolean useCert, Boolean post) throws Exception 
	{		
		HttpURLConnection con = null;
		Boolean useSSL = false;
		
		//URL encoding
		urlStr = Encode(urlStr);
		
		URL url = new URL(urlStr);
		
		// The protocol check ignores case; only https gets a TLS socket factory, so useCert has no
		// effect on plain http.
		if(url.getProtocol().toLowerCase().equals("https")) {
			useSSL = true;
		}
		
		if(useSSL) {
			con = (HttpsURLConnection)url.openConnection();
		}
		else  {
			con = (HttpURLConnection)url.openConnection();
		}
				
		//set "Connection: close" header
		con.setRequestProperty("Connection", "close");
	
		con.setDoInput(true);
		
		if(post) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
		}
		else
			con.setRequestMethod("GET");

		con.setUseCaches(false);
		// Allows 15 seconds each to connect and to wait for data; running out surfaces as an
		// exception from the request call.
		con.setConnectTimeout(15000); //in milliseconds
		con.setReadTimeout(15000); //in milliseconds
		
		if(useCookie) {
			con.setRequestProperty("Cookie", cookie);
		}
		
		if(useSSL) {
			
			KeyManagerFactory keyManagerFactory = null; 
			if(useCert) {
				//get certificate for client authentication
				 keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				 // keyPassword must be non-null here; it unlocks the private keys in sslKeyStore
				 // for client authentication.
				 keyManagerFactory.init(sslKeyStore, keyPassword.toCharArray());
			}
			
		    SSLContext context = SSLContext.getInstance("TLS");
		    		    
		    // Left null when useCert is false, in which case no client certificate is offered.
		    KeyManager[] mgr = null;
		    
		    if(keyManagerFactory != null) {
		    	//client cert authentication
		    	mgr = keyManagerFactory.getKeyManagers();
		    }
		    
		    //default trust managers validate the server certificate
		    context.init(mgr, null, new SecureRandom());

		    SSLSocketFactory sockFact = context.getSocketFactory();		    
		    ((HttpsURLConnection)con).setSSLSocketFactory(sockFact);			
		}
		
		return con;
	}
	
	public byte[] UploadFile(String urlStr, Boolean useCookie, String cookie, Boolean useCert, byte[] fileData) throws Exception 
	{ 
		HttpURLConnection con = PrepareConnection(urlStr, useCookie, cookie, useCert, true);
		
		con.setRequestProperty("Content-Type","text/xml"); 
		con.setRequestProperty("MdPlatform", "JAVA");
		// Body length in bytes; the whole array is written and the stream closed before the
		// response code is read.
		con.setRequestProperty("Content-Length", Integer.toString(fileData.length)); 
		
		OutputStream outputStream;
		outputStream = con.getOutputStream();
		outputStream.write(fileData);
		outputStream.close();
				
		// Response handling matches DownloadFile: the full body on 200 unless it starts with
		// <error>, otherwise the error body in the exception.
		int responseCode = con.getResponseCode();
		InputStream inputStream = null;
		
		try
		{
			if(responseCode == HttpsURLConnection.HTTP_OK) {
				//return stream
				
				inputStream = con.getInputStream();
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int r = 0;
				byte[] buffer = new byte[1024];
				for (;;) 
				{
				    r = inputStream.read(buffer);
				    if (r == -1) break;
				    out.write(buffer, 0, r);
				}
	  		
				byte[] ret = out.toByteArray();
								
				//check if error
				Charset utf8CSet = Charset.forName("UTF-8");
			    
				String encstr = new String(ret, utf8CSet);
				if(encstr.startsWith("<error>")) 
				{
					throw new HttpRequestException(encstr.replace("<error>", "").replace("</error>", ""));
				}
				
				return ret;
			}
			else { //responseCode != HttpURLConnection.HTTP_OK
			
				inputStream = con.getErrorStream();
				String line = null;
				String errStr = "";
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream != null ? inputStream : InputStream.nullInputStream()));
				while((line = reader.readLine()) != null) {
					errStr += line;
				}
				
				throw new HttpRequestException("HTTP Response: " + Integer.toString(responseCode) + ", Message: " + errStr);
			}		
		}
		finally
		{
			if(inputStream != null)
				inputStream.close();
		}
    }
}
