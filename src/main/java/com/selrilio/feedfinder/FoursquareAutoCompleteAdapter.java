/*
 * Turns typed text into Foursquare venue suggestions for an autocomplete dropdown. The Filter's
 * performFiltering stores the text in the shared query field and calls findLocations.
 * findLocations builds a venue-search URL from query, a limit and the coordinates given earlier
 * through setPosition, then blocks on a Volley future. publishResults swaps in the returned list.
 * getView then renders each result's name and address, with the query shown in bold. setPosition
 * must be called before the first filter, since findLocations reads position.latitude directly.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context mContext;
    /**
     * Replaced wholesale by publishResults and empty until then, so getCount is 0 before the first
     * successful search.
     */
    private List<FoursquareResult> resultList = new ArrayList<FoursquareResult>();
    private FoursquareApi foursquare_api;
    private LatLng position;
    /**
     * Written in performFiltering, which Filter runs off the UI thread, and read by findLocations
     * and getView.
     */
    private String query;

    public FoursquareAutoCompleteAdapter(Context context) {
        mContext = context;
        foursquare_api = new FoursquareApi(context);
    }
    
    public String getQuery() {
    	return query;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }
    
   
    @Override
    public FoursquareResult getItem(int index) {
        return resultList.get(index);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void setPosition(LatLng position) {
    	this.position = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows handed back by the list are reused, so the layout is inflated only when there is
        // none to recycle.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.geo_search_result_item, parent, false);
        }

        String[] result = getItem(position).getAddress();
        // String.replace is literal and case-sensitive: query "cafe" turns "Blue cafe" into "Blue
        // <b>cafe</b>" but leaves "Cafe" plain. The address element is "" for venues whose
        // formattedAddress has one line or none.
        String feature_address = result[0].replace(query, "<b>" + query + "</b>");
        String body_address = result[1].replace(query, "<b>" + query + "</b>");
        
        ((TextView) row.findViewById(R.id.geo_search_result_header)).setText(Html.fromHtml(feature_address));
        ((TextView) row.findViewById(R.id.geo_search_result_text)).setText(Html.fromHtml(body_address));

        return row;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields count 0 and null values, which publishResults treats as
                // no results.
                if (constraint != null) {
                	query = constraint.toString();
                    List<FoursquareResult> locations = findLocations(mContext, constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = locations;
                    filterResults.count = locations.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On zero results the previous list is kept but the view is invalidated, rather
                // than an empty list being installed.
                if (results != null && results.count > 0) {
                    resultList = (List<FoursquareResult>) results.values;
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    private List<FoursquareResult> findLocations(Context context, String query_text) {     
    	List<FoursquareResult> geo_search_results = new ArrayList<FoursquareResult>();
    	
    	// Build the querystring
    	JSONObject params = new JSONObject();
    	try {
			params.put("query", query);
			params.put("limit","50");
			// The query value comes from the query field, set by performFiltering just before this
			// call, not from query_text. A null position throws NullPointerException here.
			params.put("ll", position.latitude + "," + position.longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		String request_url = foursquare_api.getAbsoluteUrl("/venues/search");
		
		JSONArray keys = params.names();
			
		// Each value is URL-encoded as UTF-8, so "ll" such as "40.7,-74.0" is sent as
		// "40.7%2C-74.0". Key order follows JSONObject.names().
		for (int i = 0; i < keys.length(); i++) {
			try {
				request_url += "&" + keys.getString(i) + "=" + URLEncoder.encode(params.getString(keys.getString(i)), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
				
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future serves as both success and error listener, so future.get() returns the
        // response or throws ExecutionException.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, request_url, params, future, future);
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        queue.add(request);
        
		try {
			// Blocks with no timeout. On any failure the catches below log it and return whatever
			// venues were parsed so far, possibly none.
			JSONObject response = future.get();
			JSONArray venues = response.getJSONObject("response").getJSONArray("venues");
			for (int i = 0; i < venues.length(); i++) {
				JSONObject venue = venues.getJSONObject(i);
				String venue_address = "";
				
				// An address is built only when there are at least two lines. For example ["12
				// Main St","Springfield"] becomes "12 Main St, Springfield, " and is trimmed to
				// "12 Main St, Springfield".
				if (venue.getJSONObject("location").getJSONArray("formattedAddress").length() > 1) {
					for(int x=0; x < venue.getJSONObject("location").getJSONArray("formattedAddress").length(); x++) {
						venue_address += venue.getJSONObject("location").getJSONArray("formattedAddress").getString(x) + ", ";
					}
					
					// Drop the trailing separator
					int last_index = venue_address.lastIndexOf(",");
					// The guard skips the trim if no comma was found at a positive index.
					if (last_index > 0) {
						venue_address = venue_address.substring(0, last_index);	
					}
				}
				geo_search_results.add(new FoursquareResult(venue.getString("id"), venue.getString("name"), new LatLng(venue.getJSONObject("location").getDouble("lat"), venue.getJSONObject("location").getDouble("lng")), venue_address));
			}
		} catch (InterruptedException e) {
			Log.v("foursquare_lookup_error", e.toString());
		} catch (ExecutionException e) {
			Log.v("foursquare_lookup_error", e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("foursquare_lookup_error", e.toString());
		}
		
    	return geo_search_results;
    }
}
