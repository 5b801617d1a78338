/*
 * Answers a GET with the dates that have JPEG photos under the request path, taken from the Lucene
 * index. It walks the CALENDAR-DATA terms in order from the path and counts .jpg/.jpeg entries per
 * date. It then shifts each date's month down by one, normalises the year, sorts the dates and
 * returns them as plain text in the form "date:count|date:count|".
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public class CalendarQueryResource extends Resource {

    public CalendarQueryResource(
        Context context, Request request, Response response
    ) {
        super(context, request, response);
    }


    public boolean allowPut() {
        return false;
    }

    /**
     * Handle a GET request that returns a list of dates that have photos for the path indicated
     */
    public void handleGet() {
        String result = "";
        Response response = getResponse();
        TermEnum terms = null;
        IndexSearcher searcher = null;

        // A trailing slash makes the prefix test match only entries inside this folder, so "/a/"
        // does not match "/ab/x.jpg".
        String filePath = RestletUtil.getPathOf(getRequest()).endsWith("/") ? RestletUtil.getPathOf(getRequest()) : RestletUtil.getPathOf(getRequest()) + "/";
        try {

            HashMap<String, Integer> daylist = new HashMap<String, Integer>();

            searcher = IM_IndexManager.getSearcher();
            int count = 0;
            // The first attempt runs before the loop, followed by up to 11 retries 90 ms apart;
            // once count reaches 11 the request fails with 503.
            while(searcher == null) {
                if(count > 10) {
                    throw new ResourceException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
                }
                try {Thread.sleep(90);} catch(InterruptedException ie){}
                searcher = IM_IndexManager.getSearcher();
                count++;
            }
            Term start = new Term("CALENDAR-DATA", filePath);
            // Lucene positions the enumeration at the first term not less than start and walks
            // terms in sorted order, so every entry under the path follows in one run.
            terms = searcher.getIndexReader().terms(start);

            
            while(terms.term() != null && "CALENDAR-DATA".equals(terms.term().field())) {
                // Term text holds "path|date"; a term with no '|' makes dstr[1] throw, and the
                // request then ends with a 500.
                String[] dstr = terms.term().text().split("\\|");
                String datestr = dstr[1];
                String path = dstr[0].replaceAll("\\\\","/");
                // Because terms are sorted, the first path outside the folder ends the scan.
                if (!path.toLowerCase().startsWith(filePath.toLowerCase())) {
                    break;
                }
                if(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
                    if(daylist.get(datestr) == null) {
                        daylist.put(datestr, 0);
                    }
                    daylist.put(datestr, daylist.get(datestr) + 1);
                }


                if(!terms.next()) {
                    break;
                }
            }

            ArrayList<String> list = new ArrayList<String>();
            for(String key : daylist.keySet()) {
                int val = daylist.get(key);          
                // Keys of six characters or fewer are dropped. For "20080315", the month 3 becomes
                // "02", giving the key "20080215".
                if(key.length() > 6) {
                    int mth = Integer.parseInt(key.substring(4,6));
                    String newmth = new Integer(mth-1).toString();
                    if(newmth.length()==1) {
                        newmth = "0" + newmth;
                    }
                    int year = Integer.parseInt(key.substring(0,4));
                    String day = key.substring(6);
                    // A year below 10 becomes 2000 plus that year, so 5 becomes 2005. Years from
                    // 10 to 1989 are replaced with 2000.
                    if(year<10) {
                        year = 2000 + year;
                        key = new Integer(year).toString() + newmth+ day;
                    } else if(year < 1990) {
                        key = "2000" + newmth + day;
                    } else {
                        key = new Integer(year).toString()+newmth+day;
                    }
                    String item = key+":"+val;                
                    list.add(item);
                }
            }
            // The sort is by string, which is chronological only while every key has the same
            // width.
            Collections.sort(list);
            StringBuffer sb = new StringBuffer("");
            for(String item : list) {
                sb.append(item+"|");
            }
            result = sb.toString();

        }
        catch (CorruptIndexException e) {
            // Reindex if the index is corrupted.
            IM_IndexManager.reindex();
            // A corrupt index starts a reindex and answers 500.
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
        catch (Exception e) {
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
        }
        finally {
            // The terms and searcher are closed on every path, and any close errors are ignored.
            try {
                if(terms != null) terms.close();
            } catch(IOException ioe) {}
            try {
                if(searcher != null) searcher.close();
            } catch(IOException ioe) {}
        }

        // The entity is set even after an error; in that case the result is still the empty
        // string.
        response.setEntity(result, MediaType.TEXT_PLAIN);

    }

}
