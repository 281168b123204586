/*
 * Sends text requests to the server by HTTP POST and keeps the answer in instance fields. send
 * first posts to the stored mirror host. If that fails, it asks the fixed main site for a new
 * mirror address, saves it and retries once. post builds the URL and headers, encodes the body as
 * UTF-8 when possible, and reads the reply as raw bytes or as text decoded with the Content-Type
 * charset. Both methods return a boolean, and on failure response is left as "".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkRequest {

    /**
     * Static, so all instances share one trace; post clears it at the start when debug mode is on,
     * so it holds only the latest request.
     */
    protected static StringBuffer debugLog = new StringBuffer(); 
	/**
	 * Decoded text of the latest successful post; reset to "" at the start of each post and on
	 * every failure path.
	 */
	protected String         response   = "";
    protected byte[]         responseBytes = null;

    /**
     * Returns true only if some post succeeded; callers then read response. A failed mirror post
     * leads to at most one lookup and one retry.
     */
    protected boolean send(String request, String body) {
        boolean respOk = false;
        respOk = post(true, request, body, false);
        if ( respOk==false ) {
            // ask the main site for a new mirror address, then retry once
            respOk = post(false, "sip", Berg.clientVersion+"\u001e"+Berg.locale+"\u001e"+AppConfig.userPhone, false);
            if ( respOk ) {
                FieldTokenizer strTok = new FieldTokenizer(response, '\u001e');
                if ( strTok.nextToken().startsWith("OK") == false ) { // <ret_code><RS><LIP>
                    response = "";
                    responseBytes = null;
                    respOk = false;
                } else { // plid ok
                    String newlip = strTok.nextToken();
                    if ( newlip != null && newlip.length() >= 7 ) { // new remote ip
                        if ( newlip.equals(AppConfig.serverHost) == false ) { // is actually new
                             AppConfig.serverHost = newlip;
                             // The new host is saved to the config store under entry "16", and the
                             // store is closed before the retry.
                             RecordTable config = RecordTable.createConfigTable();
                             config.upsertEntry("16", newlip); // update in rms
                             config.closeStore();
                             config = null;    
                             // This single retry decides the final result.
                             respOk = post(true, request, body, false);
                        } else { // mirror address unchanged: the request failed
                            response = "";
                            responseBytes = null;
                            respOk = false;
                        }
                    } else { // no ip is available thru sip
                        response = "";
                        responseBytes = null;
                        respOk = false;
                    }
                }
                strTok = null;
            }
        }
        return respOk;
    }

    // POSTs the body to the main site or the mirror; the answer goes to response or responseBytes
    private boolean post(boolean useMirror, String request, String body, boolean getResponseBytes) {
        String site = "www.chatter.example";   
        int bytesRead = 0;
        InputStream inputStream = null;
        StringBuffer strBuf = null;
        byte[] btsBuf = null;
        String respMssg = null;
        String respCType = null;
        int     respCode = 0;
        String  respCLength = null;
        String charset = null;        
        String respCType_tolowercase = null;   
        // Cleared first so that a failure never leaves an earlier answer in place.
        response = "";
        responseBytes = null;
        DataInputStream dis = null;
        HttpConnection conn = null;

        long time = System.currentTimeMillis();
		// Read once so a whole request is traced, or not traced, consistently even if the setting
		// changes meanwhile.
		final boolean debugMode = AppConfig.debugMode;
		if ( debugMode ) { 
			debugLog.setLength(0);
			debugLog.append("Servlet ").append(request);
		}

        if (useMirror) { // mirror site using AppConfig.serverHost
		    site = AppConfig.serverHost; 
        }
		
		String url = "http://"+site+"/MsgSuite4/";
	    String hssValue = site+":80";  //hss request header value
        // network actions
        try { 
            byte[] bytebody = null;
            String theCharset = null;
            // If UTF-8 encoding throws here, UTF-8 is switched off and acceptCharset is cut back
            // to the platform encoding for every later request, and this body falls through to the
            // platform default.
            if ( Berg.utf8Supported ) {
                try {
                    bytebody = body.getBytes("UTF-8");
                    theCharset = "UTF-8";
                } catch (Exception e) { Berg.utf8Supported = false; Berg.acceptCharset = Berg.platformEncoding; }
            }
            if ( !Berg.utf8Supported ) {
                bytebody = body.getBytes();
                theCharset = Berg.platformEncoding;
            }
        		
            conn = (HttpConnection) Connector.open(url+request, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            //STANDARD request headers
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Host", hssValue); //host and port
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "text/plain; charset=\""+theCharset+"\"");
            conn.setRequestProperty("Accept-Charset", Berg.acceptCharset);
            // Length is counted in encoded bytes, not characters: "é" in UTF-8 counts as 2.
            conn.setRequestProperty("Content-Length", ""+bytebody.length);
            //CUSTOM request headers
            conn.setRequestProperty("bver", Berg.clientVersion);
            conn.setRequestProperty("blang", Berg.locale);
            
            if ( debugMode ) { debugLog.append("\nReq CLenght: ").append(bytebody.length).append("\nTotal JVM/FreeMem: ").append(Runtime.getRuntime().totalMemory()).append("/").append(Runtime.getRuntime().freeMemory()).append("\nTime2: ").append(System.currentTimeMillis()-time); }
            // The whole body is written and the stream closed before any response field is read.
            OutputStream o = conn.openOutputStream();
            o.write(bytebody);
            bytebody =  null;
            o.close();
            o = null;
            
            if ( debugMode ) { 	debugLog.append("\nTime3: ").append(System.currentTimeMillis()-time); }

            respMssg  = conn.getResponseMessage();
            respCode = conn.getResponseCode();
            respCLength = conn.getHeaderField("Content-Length");
            respCType = conn.getHeaderField("Content-Type");           
            if ( respCType != null ) { // extract charset 
				try {
	        		respCType_tolowercase = respCType.toLowerCase();
	        		// "text/plain; charset=\"UTF-8\"" gives the text after "charset=" as
	        		// "\"UTF-8\"", and replacing quotes with spaces and trimming yields "UTF-8".
	        		// The search runs on the lower-cased copy, but the substring keeps the
	        		// original case.
	        		int charsetIndex = respCType_tolowercase.indexOf("charset=");
	        		if ( charsetIndex != -1 ) { // charset declaration found 
	        			charset = respCType.substring(charsetIndex+8);
	        			charset = charset.replace('"', ' ').trim();
	        		}
                } catch (Exception e) { }
            }
            if ( debugMode ) { 	debugLog.append("\nResponse Mssg/Code/CLenght: ").append(respMssg).append("/").append(respCode).append("/").append(respCLength); }
            if ( debugMode ) { 	debugLog.append("\nResponse CType: [").append(respCType).append("]"); }

	        // Stays -1 when the header is missing, empty or not a number.
	        int contentLength = -1;
	        try {
                    if ( respCLength != null && respCLength.length() != 0 )  {
                        contentLength = Integer.parseInt(respCLength);
                    }
	         } catch (NumberFormatException nfe) { } 

            // verfica rango de variacin de HTTP Code
            if ( respCode >= 200  && respCode <= 299 ) {  
        		// send always passes false, so this raw-bytes branch is never taken from send. The
        		// buffer is the content length capped at 16000: 500 gives 500, and an unknown
        		// length or 50000 gives 16000.
        		if ( getResponseBytes ) { // read raw bytes
        		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		        int MIN_DIS_READ = 1000;
	    		        dis = conn.openDataInputStream();
	    		        byte [] readbuf = new byte [(contentLength==-1) ? MIN_DIS_READ*16 : Math.min(contentLength, MIN_DIS_READ*16)];
	    		        try {
	    		        		// Reads until read returns -1 at end of stream, or 0.
	    		        		while ( (bytesRead =  dis.read(readbuf)) > 0  ) {
	    		        			baos.write(readbuf, 0, bytesRead);
	        	    		    	bytesRead = 0;
	    		        		}
	    		        } catch(Exception e) {
	    		        	// Rethrown so the outer catch marks the request as failed; the finally
	    		        	// block closes the stream either way.
	    		        	throw e; // a broken read fails the request
	    		        } finally {
	    		        	if ( dis != null ) {
	    		        		dis.close();
	    		        	}
	    		        }
	    		        responseBytes =  baos.toByteArray();
	        		    
	        		    baos.close();
	        		    dis = null;
	        		    readbuf = null;
	        		    baos = null;

        		} else { // read text
	        		    // read HttpResponse (open inputstream, read contents, close inputstream)
	        		    int MIN_IS_READ = 1000;
	    		        try {
	                        inputStream = conn.openInputStream();
	                        // HttpConnection.getLength returns -1 when the length is unknown,
	                        // which sends the reading to the byte-by-byte branch.
	                        int len = (int) conn.getLength();
                            boolean useRespCType = charset != null && charset.length() != 0 && !charset.equals("null");
	                        // Raw bytes are collected only when both a positive length and a
	                        // usable charset are known, since decoding them later needs the
	                        // charset.
	                        if ( len > 0 && useRespCType ) { // HTTP 1.0 header with content length
	                    		int chunkLen = Math.min(len, MIN_IS_READ*16);
	                    		ByteArrayOutputStream lenBuf = new ByteArrayOutputStream(chunkLen);
	                    		byte[] chunk = new byte[chunkLen];
	                            int bytesJustRead;
	                            try {
	                                do { 
	                                  // Each read asks for at most the bytes still missing. With
	                                  // len 40000, chunkLen is 16000, so full reads return 16000,
	                                  // 16000 and 8000. Once bytesRead reaches len, a zero-length
	                                  // read returns 0 and ends the loop.
	                                  bytesJustRead = inputStream.read(chunk, 0, Math.min(chunkLen, len-bytesRead));
	                                  if (bytesJustRead > 0 ) { lenBuf.write(chunk, 0, bytesJustRead); bytesRead += bytesJustRead; }
	                                } while (bytesJustRead > 0);
	                            } finally {
	                                btsBuf = lenBuf.toByteArray();
	                            }
	                            
	                        } else { 	
	                    		int len_ = (contentLength==-1) ? MIN_IS_READ*16 : Math.min(contentLength, MIN_IS_READ*16);

                                // no usable length or charset: read char by char
	        	    		    strBuf = new StringBuffer(/*capacity*/len_);
                                int c;
                                // Each byte becomes the char of the same value without charset
                                // decoding. Bytes below 0x20 other than LF and TAB are dropped, so
                                // CR LF line ends become LF.
                                while ((c = inputStream.read()) != -1) { 
    	        	    	    	    bytesRead++;
	                       	   			if ( c <= 0x1F && (c != 0xA &&  c != 0x9) ) { // skip control chars except LF and TAB
	            						} else {
	                                        strBuf.append((char) c);
	                       	   			}
                                }
                        		}
	                } catch(Exception e) {
	                	throw e; // a broken read fails the request
	                } finally {
	                	if ( inputStream != null ) {
	                		inputStream.close();
	                	}
	                }

                    String plainText = null;
                    if (btsBuf==null) { // read char by char
                        plainText = strBuf.toString();
                    } else {
                        // A charset equal to the platform encoding, or one that is missing or
                        // reads "null", decodes with the default String constructor.
                        if ( charset == null || charset.equals(Berg.platformEncoding) || charset.length() == 0 ||  charset.equals("null") ) { // Content-Type not found or broken: read with DEFAULT CHARSET
                        	if ( debugMode ) { debugLog.append("\nDecoding using default charset."); }
		    	    		plainText = new String(btsBuf);
                        } else { // Content-Type found: read with THAT CHARSET (can FAIL on invalid charsets)
                        	try {
		    		            if ( debugMode ) { 	debugLog.append("\nDecoding using ").append(charset).append("."); }
			    		        plainText = new String(btsBuf, charset);
                            } catch (UnsupportedEncodingException e) {
                                if ( debugMode ) { 	debugLog.append("\nEXCEPTION decoding. Now using default charset."); }
                                // The fallback decodes with the default charset; here bytesRead
                                // equals the length of btsBuf.
                                plainText = new String(btsBuf, 0, bytesRead);
                            }
                        }
                    }
        	        response = plainText;
                }
            } else { // HTTP code outside the 200 range
                // Non-2xx statuses count as failure even though a body was received.
                response = ""; // failed-on-error response!! => consider failure
                responseBytes = null;
                return false;
            }

            if ( debugMode ) { 	debugLog.append("\nRead Bytes/Chars:   ").append(bytesRead).append("/").append(response.length()); }

            if ( debugMode ) {
            	debugLog.append("\nTime 6: ").append(System.currentTimeMillis()-time);
            	debugLog.append("\nFreeMem: ").append(Runtime.getRuntime().freeMemory());
	    		// The preview is capped at the first 100 characters of the response.
	    		int len = response.length();
	    		len = (len>100) ? 100 : len;
	    		debugLog.append("\nBody starts with:[\n").append(response.substring(0, len)).append("\n].");
	    	}
            
            strBuf = null;
            btsBuf = null;
            
            } catch (Exception e)  {
	    		// Any exception from opening, writing or reading makes the whole post fail.
	    		response = ""; // failed-on-error response!! => consider failure
	    		responseBytes = null;
	    		return false;
	    	} finally {
                // Runs on every path, including the early non-2xx return; errors while closing are
                // ignored.
                if ( conn != null ) {
                        try {
                                conn.close();
                                conn = null;
                                if ( debugMode ) { 	debugLog.append("\nEND. closed OK!\n"); }
                        }catch (Exception e) { }
                }
    	    }        
    		return true; // success 
    }

}
