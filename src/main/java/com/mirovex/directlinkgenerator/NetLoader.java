/*
 * Runs HTTP requests off the main thread with AsyncTask and reports results to an
 * OnResponseListener from onPostExecute, which runs on the main thread. load uses URLConnection
 * for a GET with an optional query string built from a JSONArray of {key, value} objects.
 * loadApache uses Apache HttpClient, either as a GET with a query string or as a POST with a
 * URL-encoded form body. Each call creates a new task, because an AsyncTask can execute only once.
 * The two task types report errors differently: LoadingTask keeps an Errors code in a field, while
 * LoadingTaskApache prefixes its result string with "E:".
 */
package com.mirovex.directlinkgenerator;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetLoader
{
    void load(String url,OnResponseListener listener)
    {
        LoadingTask task=new LoadingTask(listener);
        task.execute(url);
    }
    void load(String url,JSONArray array,OnResponseListener listener)
    {
        LoadingTask task=new LoadingTask(listener);
        // setParams runs before execute because doInBackground reads params.
        task.setParams(array);
        task.execute(url);
    }

    void loadApache(String url,boolean post,JSONArray array,OnResponseListener listener)
    {
        LoadingTaskApache apache_task=new LoadingTaskApache(listener);
        apache_task.setParams(post,array);
        apache_task.execute(url);
    }

    class LoadingTask extends AsyncTask<String,Void,String>
    {
        private OnResponseListener listener;
        /**
         * Null unless setParams succeeded; when null the URL is requested as given.
         */
        private String params;
        
        private int error_type;
        
        LoadingTask(OnResponseListener listener)
        {
            super();
            this.listener=listener;
            // Starts at NO_ERROR; only the catch blocks in doInBackground change it.
            error_type=Errors.NO_ERROR;
        }
        
        void setParams(JSONArray array)
        {
            try
            {
                // A builder on an empty URI yields only the query part. For example,
                // [{"key":"a","value":"1"},{"key":"b","value":"x y"}] becomes "?a=1&b=x%20y".
                Uri.Builder builder=Uri.parse("").buildUpon();
                // An empty array throws here; the catch then leaves params null, so the request
                // goes out without a query.
                JSONObject o=array.getJSONObject(0);
                builder.appendQueryParameter(o.getString("key"),o.getString("value"));
                for(int i=1;i<array.length();i++)
                {
                    o=array.getJSONObject(i);
                    builder.appendQueryParameter(o.getString("key"),o.getString("value"));
                }
                params=builder.build().toString();
            }
            catch(Exception e){}
        }
        
        @Override
        protected String doInBackground(String[] p1)
        {
            String text="";
            try
            {
                String url=p1[0];
                if(params!=null)
                {
                    // The query is concatenated directly, e.g. ".../main.php" +
                    // "?name=1.2&code=5".
                    url+=params;
                }
                URL u=new URL(url);
                URLConnection connection=u.openConnection();
                // Reads with the platform default charset, one char at a time until read() returns
                // -1.
                InputStreamReader reader=new InputStreamReader(connection.getInputStream());
                while(true)
                {
                    int chr=reader.read();
                    if(chr==-1)
                    {
                        break;
                    }
                    text+=(char)chr;
                }
                reader.close();
            }
            catch(UnknownHostException e)
            {
                // UnknownHostException and ConnectException are IOException subclasses, so their
                // catches come before the general one. In every error case text holds the
                // exception's toString rather than a body.
                error_type=Errors.UNKNOWN_HOST;
                text=e.toString();
            }
            catch(ConnectException e)
            {
                error_type=Errors.CONNECTION_REFUSED;
                text=e.toString();
            }
            
            catch(IOException e)
            {
                error_type=Errors.IO;
                text=e.toString();
            }
            
            return text;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // error_type is written in doInBackground and read here after it finishes, and
            // AsyncTask makes that write visible on the main thread.
            if(error_type==Errors.NO_ERROR)
            {
                listener.onSuccess(result);
            }
            else
            {
                listener.onError(error_type,result);
            }
        }


        
    }
    
    class LoadingTaskApache extends AsyncTask<String,Void,String>
    {
        OnResponseListener listener;
        private String params;
        /**
         * Defaults to false, so without setParams the task does a GET with no query.
         */
        private boolean post;
        private UrlEncodedFormEntity entity;
        
        LoadingTaskApache(OnResponseListener listener)
        {
            this.listener=listener;
        }
        
        void setParams(boolean post,JSONArray array)
        {
            try
            {
                this.post=post;
                // The GET branch builds the query exactly as LoadingTask.setParams does.
                if(!post)
                {
                    Uri.Builder builder=Uri.parse("").buildUpon();
                    JSONObject o=array.getJSONObject(0);
                    builder.appendQueryParameter(o.getString("key"),o.getString("value"));
                    for(int i=1;i<array.length();i++)
                    {
                        o=array.getJSONObject(i);
                        builder.appendQueryParameter(o.getString("key"),o.getString("value"));
                    }
                    params=builder.build().toString();
                }
                else
                {
                    // The POST branch puts every pair into the body, e.g. name=1.2&code=5, encoded
                    // as UTF-8.
                    List<NameValuePair> list=new ArrayList<>();
                    for(int i=0;i<array.length();i++)
                    {
                        JSONObject o=array.getJSONObject(i);
                        list.add(new BasicNameValuePair(o.getString("key"),o.getString("value")));
                    }
                    entity=new UrlEncodedFormEntity(list,"UTF-8");
                }
            }
            catch(Exception e){}
        }

        @Override
        protected String doInBackground(String[] p1)
        {
            String res;
            try
            {
                // Each request gets a new client, which is shut down after a response.
                HttpClient client=new DefaultHttpClient();
                HttpResponse response;
                if(!post)
                {
                    String url=p1[0];
                    if(params!=null)
                    {
                        url+=params;
                    }
                    HttpGet get=new HttpGet(url);
                    response=client.execute(get);
                }
                else
                {
                    HttpPost post=new HttpPost(p1[0]);
                    post.setEntity(entity);
                    response=client.execute(post);
                }
                // Only status 200 counts as success; any other status, e.g. 404, becomes "E:404".
                int status=response.getStatusLine().getStatusCode();
                switch(status)
                {
                    case 200:
                        res=EntityUtils.toString(response.getEntity());
                        break;
                    default:
                        res="E:"+Integer.toString(status);
                }
                client.getConnectionManager().shutdown();
            }
            catch(Exception e)
            {
                // Any exception becomes "E:" plus its toString.
                res="E:"+e.toString();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The "E:" prefix is stripped before onError, so "E:404" is reported as "404" with
            // type OTHER.
            if(result.startsWith("E:"))
            {
                listener.onError(Errors.OTHER,result.substring(2));
            }
            else
            {
                listener.onSuccess(result);
            }
        }


    }
    
    /**
     * Both callbacks are invoked from onPostExecute, on the main thread.
     */
    interface OnResponseListener
    {
        void onSuccess(String responce);
        void onError(int error_type,String error_msg);
    }
    
    public static class Errors
    {
        /**
         * NO_ERROR is -1, so it can't clash with the real codes 0, 1, 2 and 100.
         */
        public static final int NO_ERROR=-1;
        public static final int IO=0;
        public static final int UNKNOWN_HOST=1;
        public static final int CONNECTION_REFUSED=2;
        public static final int OTHER=100;
    }
}
