package com.garlerix.tattoocamNews;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class NewsLoader {
    /**
     * Nothing in this class reads this flag; load() does not check it.
     */
    public static boolean enabled = true;

    private String url = System.getProperty("news.url", "https://news-feed.example/announce.xml");
    private Context context = null;
    private NewsCallback listener = null;
    /**
     * These flags are static and shared by every loader, so each new instance rewrites them in
     * checkNetwork.
     */
    private static boolean onWifi = false;
    private static boolean onMobile = false;

    public NewsLoader(Context context, NewsCallback listener, String url) {
        this.context = context;
        this.listener = listener;
        if(url != null)
            this.url = url;
        // The network state is read once, here; load() uses this snapshot, not the state when it
        // runs.
        checkNetwork();
    }

    private class DownloadTask extends AsyncTask<String, Void, List<NewsParser.NewsItem>> {
        @Override
        protected List<NewsParser.NewsItem> doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                // The only argument is the feed address passed to execute().
                return fetchNews(urls[0]);
            } catch (IOException e) {
                return null;
            } catch (XmlPullParserException e) {
                return null;
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(List<NewsParser.NewsItem> result) {
            // An empty or failed download calls back nothing, and only the first parsed item is
            // delivered.
            if(result != null && result.size() > 0)
                listener.onNewsLoaded(result.get(0));
        }
    }

    public void load(){
        // Without a connection of any kind the error toast shows instead.
        if(onWifi || onMobile) {
            //invoke download task
            new DownloadTask().execute(url);
        }else {
            showDownloadError();
        }
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        context = null;
        listener = null;
    }
    //Downloads the news XML feed from the given URL and returns it parsed
    //as a list of NewsItem items.
    private List<NewsParser.NewsItem> fetchNews(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        NewsParser parser = new NewsParser();
        List<NewsParser.NewsItem> news = null;
        try
        {
            // Any failure while opening or parsing is logged and turns into null, so the callers'
            // catch blocks see no exceptions from here.
            stream = openStream(urlString);
            news = parser.parse(stream);
        }catch(Exception ex)
        {
            Log.e("ERROR","Download error!");
            ex.printStackTrace();
            news = null;
        }finally
        {
            // NewsParser.parse already closes the stream; this second close covers the case where
            // parsing never started.
            if(stream != null)
                stream.close();
            stream = null;
            parser = null;
        }
        return news;
    }

    private InputStream openStream(String urlString) throws IOException {
        URL url = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        url = new URL(urlString);
        connection = (HttpURLConnection) url.openConnection();
        // Timeout for reading InputStream set to 10000ms.
        connection.setReadTimeout(10000);
        // Timeout for connection.connect() set to 15000ms.
        connection.setConnectTimeout(15000);
        // For this use case, set HTTP method to GET.
        connection.setRequestMethod("GET");
        // Already true by default but setting just in case; needs to be true since this
        // request is carrying an input (response) body.
        connection.setDoInput(true);
        // Open communications link (network traffic occurs here).
        connection.connect();
        // Retrieve the response body as an InputStream.
        stream = connection.getInputStream();
        return stream;
    }

    /*
     * Checks the network connection and sets the onWifi and onMobile
     * variables accordingly.
     */
    private void checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if ((networkInfo != null) && networkInfo.isConnected()) {
            onWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            // Every other connected type (mobile, Ethernet, VPN) downloads as mobile does.
            onMobile = !onWifi;
        } else {
            onWifi = false;
            onMobile = false;
        }
    }

    private void showDownloadError(){
        Toast toast = Toast.makeText(context, "Download XML failed.", Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * //report results
     */
    public interface NewsCallback
    {
        public void onNewsLoaded(NewsParser.NewsItem result);
    }

}
