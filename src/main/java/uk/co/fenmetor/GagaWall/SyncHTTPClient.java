/*
 * Builds requests to a numbered set of web servers and returns their raw response text. The
 * constructor picks one server number at random, and every prefix method reuses it, so the
 * android, image and upload hosts share that number for the client's life. getImagePage turns
 * render settings into a query string and sends it through usualGetRequest to getRequest, which
 * reads the body with slurp; the update getters call getRequest directly. uploadFile posts a file
 * as multipart form data over HttpURLConnection. Failures come back as "" or false rather than as
 * exceptions.
 */
package uk.co.fenmetor.GagaWall;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SyncHTTPClient {
    
    /**
     * Sent as the version query parameter and used as a path segment in the update URLs.
     */
    public static final String WEB_SERVICE_VERSION = "Gaga_1v0_DROID";
     
    static Random rnd = new Random();
        
    private String deviceId, serverPref;
    private Random generator;
    private int serverNum;
    
    public String generateAndroidServerPrefix() {
        return generateServerPrefix("android", 20);
    }
    
    public String generateImageServerPrefix() {
        return generateServerPrefix("image", 20);
    }
    
    public String generateUploadServerPrefix() {
        return generateServerPrefix("upload", 20);
    }
    
    /**
     * Appends serverNum to pref, so with serverNum 5 this gives "image5" whatever num is.
     */
    private String generateServerPrefix(String pref, int num) {
        return pref + serverNum;
    }
    
    /**
     * Joins the device ID, a random number and the current year, month, date, 12-hour hour and
     * minute. The calendar fields are appended with no separators or padding, so they run
     * together, and Calendar.MONTH counts from 0.
     */
    private String generateUniqSeq() {
    	int	sNum = Math.abs(generator.nextInt());

    	Calendar	cld = Calendar.getInstance();
    	
    	String res = deviceId + "_" + sNum + "_";
    	
    	res += cld.get(Calendar.YEAR);
    	res += cld.get(Calendar.MONTH);
    	res += cld.get(Calendar.DATE);
    	res += cld.get(Calendar.HOUR);
    	res += cld.get(Calendar.MINUTE);
    	    	    	    	
    	return res;
    }
    

    /**
     * Produces the same form as generateUniqSeq.
     */
    private String generateShortUniqSeq() {
    	int	sNum = Math.abs(generator.nextInt());

    	Calendar	cld = Calendar.getInstance();
    	
    	String res = deviceId + "_" + sNum + "_";
    	
    	res += cld.get(Calendar.YEAR);
    	res += cld.get(Calendar.MONTH);
    	res += cld.get(Calendar.DATE);
    	res += cld.get(Calendar.HOUR);
    	res += cld.get(Calendar.MINUTE);
    	    	    	    	
    	return res;
    }
    
    
    /**
     * serverNum is 1 to 19, because nextInt(19) yields 0 to 18. The android prefix is fixed here
     * and used by every usualGetRequest call.
     */
    public SyncHTTPClient(String dId) {
    	deviceId = dId;
    	generator = new Random();
        serverNum = generator.nextInt(19) + 1;
    	
        serverPref = generateAndroidServerPrefix();
    }
    
    public String getServerPrefix() {
	return	serverPref;  
    }
    
    /**
     * Reads to end of stream and decodes the whole with the platform default charset, so a
     * character split between reads stays whole. It does not close the stream. Any exception
     * returns "" and discards bytes already read.
     */
    public static String slurp(final InputStream is)
    {
 String s = "";
 
  try {
    final ByteArrayOutputStream sb = new ByteArrayOutputStream();
    final byte[] b = new byte[4096];
    for (int n; (n = is.read(b)) != -1;) {
        sb.write(b, 0, n);
    }
     s = sb.toString();
  } catch (Exception e)
  {
     ;
  }
  
  return s;
    }
    
    /**
     * Only modes 1 to 4 send a request; any other mode returns "". fs values 0 to 4 map to named
     * sizes, and other values send an empty fontsize. Unless ct is 1, the text is centred and ox
     * and oy are replaced by 0.
     */
    public String getImagePage(int backdrop, int effect, int font, int fontcolor, String inText, int mode
    		,int wid, int hei, int rot, int fs, int clw, int ct, int ox, int oy) {
        String fSize = "";
        
        switch(fs) { 
         case 0: fSize = "extrasmall"; break;
         case 1: fSize = "small"; break;
         case 2: fSize = "medium"; break;
         case 3: fSize = "large"; break;
         case 4: fSize = "extralarge"; break;            
         default: break;
        }
    	
    	
        String	cent = "yes";	
        
        int	oX = 0;
        int	oY = 0;
        
        if(ct == 1) {
        	cent = "no";
        	oX = ox;
        	oY = oy;
        }
    	
    	String backDrop;
    	
    	// Pads backdrop to three digits, so 7 becomes "007" and 42 becomes "042"; values of 100
    	// and up are used as they are.
    	if(backdrop < 10) {
    		backDrop = "00" + backdrop;
    	} else if(backdrop < 100) {
    		backDrop = "0" + backdrop;
    	} else {
    		backDrop = "" + backdrop;
    	}
    	
    	String	fontColor, Font, Effect;
    	// Font colour, font and effect get two digits, so 5 becomes "05".
    	if(fontcolor < 10) {
    		fontColor = "0" + fontcolor;
    	} else {
    		fontColor = "" + fontcolor;
    	}
    	
    	if(font < 10) {
    		Font = "0" + font;
    	} else {
    		Font = "" + font;
    	}
    	
    	if(effect < 10) {
    		Effect = "0" + effect;
    	} else {
    		Effect = "" + effect;
    	}

        String	s = "";
    	try {
    		// Modes 1 and 2 differ only in the backdrop prefix. Each request gets a new fileUID
    		// and a fixed 320 by 640 screen size.
    		if(mode == 1 || mode == 2) {
    			String	parN = "";
    			
    			if(mode == 1)
    				parN = "static_backdrop";
    			
    			if(mode == 2)    				
    				parN = "dynamic_backdrop";
    			
    			String que = "backdrop=" + parN + backDrop + "&fontcolour=fontcolour" + fontColor + "&font=font" + Font
    			+ "&effect=classic_effect" + Effect + "&message=" + URLEncoder.encode(inText, "UTF-8") + "&screenWidth="
    			+ 320 + "&screenHeight=" + 640 + "&rotation=" + rot + "&characterwrap=" + clw + "&fontsize=" + fSize
    			+ "&previewmode=regular&offsetx=" + oX + "&offsety=" + oY + "&centered=" + cent + "&fileUID=" 
    			+ generateUniqSeq() + "&version=" + WEB_SERVICE_VERSION + "&authentic=yes";

    	       s = usualGetRequest("image_createWalls.pl", que);
    		} else if(mode == 3) {
    			// Drops the first padded digit, so backdrop 7 is sent as backgroundcolour07.
    			String	que = "backgroundcolour="+ "backgroundcolour" + backDrop.substring(1) + "&fontcolour=fontcolour" + fontColor + "&font=font" + Font
    			+ "&effect=logo_effect" + Effect + "&message=" + URLEncoder.encode(inText, "UTF-8") + "&screenWidth="
    			+ 320 + "&screenHeight=" + 640 + "&rotation=" + rot + "&characterwrap=" + clw + "&fontsize=" + fSize
    			+ "&previewmode=regular&offsetx=" + oX + "&offsety=" + oY + "&centered=" + cent + "&fileUID=" 
    			+ generateUniqSeq() + "&version=" + WEB_SERVICE_VERSION + "&authentic=yes";
				
    			s = usualGetRequest("image_createLogos.pl", que);
    		} else if(mode ==4) {
    			// Mode 4 sends the caller's width and height with a 640 by 960 screen size instead
    			// of a backdrop.
    			String	que = "width="+ wid + "&height=" + hei + "&fontcolour=fontcolour" + fontColor + "&font=font" + Font
    			+ "&effect=classic_effect" + Effect + "&message=" + URLEncoder.encode(inText, "UTF-8") + "&screenWidth="
    			+ 640 + "&screenHeight=" + 960 + "&rotation=" + rot + "&characterwrap=" + clw + "&fontsize=" + fSize
    			+ "&previewmode=regular&offsetx=" + oX + "&offsety=" + oY + "&centered=" + cent + "&fileUID=" 
    			+ generateUniqSeq() + "&version=" + WEB_SERVICE_VERSION + "&authentic=yes";
				
    			s = usualGetRequest("image_createPictures.pl", que);
    		}
		} catch (UnsupportedEncodingException e) {
		}
		
		// An encoding failure leaves s as "", the same result as an unknown mode.
		return s;
    }
    

    /**
     * Builds the URL from the prefix chosen in the constructor. que is appended after "?"
     * unchanged, so it must already be encoded.
     */
    public String usualGetRequest(String script, String que) {
		String url = "http://" + serverPref + ".wallserver.example/cgi-bin/"+script+"?"+que;
		
		return	getRequest(url);
    }
    
    /**
     * Both update getters use the image host rather than the stored android prefix.
     */
    public String getLastUpdate(){
    	
    	return	getRequest("http://" + generateImageServerPrefix() + ".wallserver.example/dynamic/android/dynamicPicker/" + WEB_SERVICE_VERSION + "/update_last");
    	
    }
    
    public String getNextUpdate() {
	return	getRequest("http://" + generateImageServerPrefix() + ".wallserver.example/dynamic/android/dynamicPicker/" + WEB_SERVICE_VERSION + "/update_next");
    }
    
    /**
     * A new client is made per call and shut down after it. Any failure is logged and returns "",
     * so callers cannot tell an empty body from an error.
     */
    public String getRequest(String url) {
        HttpClient     httpclient = new DefaultHttpClient();
	Log.w("url: ", url);
	HttpGet httpget = new HttpGet(url);
	String	s = "";
	
		try {
		    HttpResponse response = httpclient.execute(httpget);
			s = slurp(response.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the per-call client's connections are released.
			httpclient.getConnectionManager().shutdown();
		}
		
		return	s;
    }
          
    /**
     * Sends the file as a multipart POST field named userfile. It returns true only after the
     * response is read. The input stream is closed on both paths, and a failure disconnects.
     */
    public boolean uploadFile (FileInputStream fileInputStream, String existingFileName) {
        HttpURLConnection conn = null;
        try {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary =  "*****";
          
            String Tag="3rd";
            
            Log.e(Tag, "Starting to bad things");
            
            URL connectURL = new URL("http://" + generateUploadServerPrefix() + ".wallserver.example/cgi-bin/image_upload.php");
             
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
             
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
                     
            // The boundary given here must match the delimiter lines written into the body below.
            conn.setRequestProperty("Content-Type", "multipart/form-data"+";"+"boundary="+boundary);
             
            DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
             
            // The body is one part: a delimiter, a disposition header naming the file, a blank
            // line, the file bytes, then a closing delimiter ending in two hyphens.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";" + "filename=\"" + existingFileName + "\"" + lineEnd);
             
            dos.writeBytes(lineEnd);
            
            Log.e(Tag, "Headers are written");
                    
            int bytesAvailable, bytesRead, bufferSize;
            
            // Chunks are sized by available() and capped at 1024. Once available() reports 0, the
            // read asks for 0 bytes and returns 0, which ends the loop.
            bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1024;
             
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
             
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)   
            {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0,bufferSize); 
            }
             
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens +
                    lineEnd);
            
            Log.e(Tag, "File is written");
            
            fileInputStream.close();
            dos.flush();
             // Getting the input stream completes the request. The response is read to the end one
             // byte at a time and only logged, so its content does not affect the return value.
             InputStream is = conn.getInputStream();
             int ch;
             StringBuffer b =new StringBuffer();
             while( ( ch = is.read() ) != -1 ){
                 b.append( (char)ch ); 
              }           
             Log.e("Response",b.toString());
            dos.close();
            return true;   
            
       }
         catch (Exception e)
         {
              e.printStackTrace();
              // The nested catch keeps a failed close from stopping the disconnect and the false
              // result.
              try { fileInputStream.close(); } catch (Exception c) { }
              if (conn != null)
                  conn.disconnect();
              
              return false;          
         }
    }    
    
}
