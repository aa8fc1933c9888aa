/*
 * Builds a Volley request whose body is a multipart form: one file part named "photo", followed by
 * one UTF-8 text part per entry of the params map. The entity is assembled once in the
 * constructor. Volley later asks that same entity for the content type and the serialized bytes.
 * The raw response is decoded as UTF-8, parsed into a JSONObject and handed to the listener.
 */
package com.selrilio.feedfinder;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class MultiPartRequest extends Request<String> {
	
	private static final String STRING_PART_NAME = "text";
    private static final String FILE_PART_NAME = "photo";

    private final Response.Listener<JSONObject> mListener;

    private MultipartEntity entity = new MultipartEntity();

    public final Map<String, String> mParams;
    public final File mFilePart;
	
    //creating a constructor for our custom request for uploading file
    public MultiPartRequest(Integer method, String url, Map<String, String> params, File file, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    	
    	// The request is always sent as POST.
    	super(Method.POST, url, errorListener);
        mListener = listener;
        mFilePart = file;
        mParams = params;
        // The entity is built here, so entries added to the params map after construction are not
        // included in the body.
        buildMultipartEntity();
        
    }
    
    private void buildMultipartEntity() {
        // FileBody reads the file only when the entity is written, so the file must still exist
        // when Volley calls getBody.
        entity.addPart(FILE_PART_NAME, new FileBody(mFilePart));
        try {
        	
            Charset chars = Charset.forName("UTF-8"); 
        	
            Iterator map_iterator = mParams.entrySet().iterator();
            
        	while(map_iterator.hasNext()) {
        		 Map.Entry<String, String> pairs = (Map.Entry<String, String>)map_iterator.next();
        	        System.out.println(pairs.getKey() + "/" + pairs.getValue());    
        	        entity.addPart(pairs.getKey(), new StringBody(pairs.getValue(), chars));
        	}

        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("UnsupportedEncodingException");
        }
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the multipart boundary, so it has to come from the same entity
        // whose bytes getBody writes.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // On an IOException the error is logged and whatever bytes were written so far are
            // still returned as the body.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
    
    @Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, Charset.forName("UTF-8")), getCacheEntry());
	}
    
    @Override
    protected void deliverResponse(String response) {	
    	JSONObject obj;
    	try {
    		// A body that is not valid JSON throws here and the exception is swallowed. In that
    		// case neither the listener nor the error listener is called.
    		obj = new JSONObject(response);
    		mListener.onResponse(obj);
    	} catch (Exception e) {}

    }
    
    public MultipartEntity getEntity() { return entity; }
	
}
