/*
 * Shows one NewsItem in a dialog: its body text, an optional web page, an optional logo fetched in
 * the background, a dismiss button and an action button. The constructor inflates the layout,
 * looks up the views and wires them from the item's fields, using isBlank to decide which parts
 * appear. The action button hands a link to the LinkListener and then closes the dialog. The logo
 * bitmap is kept so finalize can recycle it.
 */
package com.garlerix.tattoocamNews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class NewsDialog extends Dialog {

    public static interface LinkListener {
        public void onLinkClicked(String link);
    }

    Bitmap image = null;
    Button takeActionButton = null;
    Button dismissButton = null;
    LinearLayout newsHolder = null;
    TextView bodyText = null;
    ImageView logoView = null;
    WebView webView = null;
    LinkListener listener = null;

    public NewsDialog(Context context, final NewsParser.NewsItem item, LinkListener listener) {
        super(context);
        setContentView(AppResources.LayoutResources.news_dialog);
        this.listener = listener;
        // With no item, the dialog dismisses itself and returns before any view lookup, so the
        // view fields stay null.
        if (item == null) {
            dismiss();
            return;
        }

        takeActionButton = (Button) findViewById(AppResources.IdResources.takeActNewsButt);
        dismissButton = (Button) findViewById(AppResources.IdResources.dismissNewsButt);
        newsHolder = (LinearLayout) findViewById(AppResources.IdResources.newsHolder);
        bodyText = (TextView) findViewById(AppResources.IdResources.newsBody);
        webView = (WebView) findViewById(AppResources.IdResources.webViewNews);
        logoView = (ImageView) findViewById(AppResources.IdResources.newsLogo);

        // The action button is hidden only when both link and viewClickAction are blank.
        if (isBlank(item.link) && isBlank(item.viewClickAction)) {
            takeActionButton.setVisibility(View.GONE);
        }
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NewsDialog.this.dismiss();
            }
        });
        takeActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // link takes precedence; viewClickAction is passed only when link is blank.
                if (!isBlank(item.link)) {
                    NewsDialog.this.listener.onLinkClicked(item.link);
                } else {
                    NewsDialog.this.listener.onLinkClicked(item.viewClickAction);
                }
                NewsDialog.this.dismiss();
            }
        });
        // With a viewLink, the page loads with JavaScript on and a client whose onReceivedError
        // does nothing. Exceptions thrown during this setup are swallowed. The else below belongs
        // to this if, so the web view is hidden only when viewLink is blank.
        if (!isBlank(item.viewLink)) try {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });
            webView.loadUrl(item.viewLink);

        } catch (Exception e) {
        }
        else
            webView.setVisibility(View.GONE);

        if (!isBlank(item.topicImage)) {
            new ImageLoadTask(logoView).execute(item.topicImage);
        }
        String nbody = new String(item.body);
        bodyText.setText(nbody);
    }

    /**
     * Only null, or a string that is exactly one newline, counts as blank; "\n\n" or " " count as
     * content.
     */
    boolean isBlank(String what){
        if(what == null)
            return true;
        if(what.length() == 1 && what.charAt(0) == '\n')
            return true;
        return false;
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        if (image != null) {
            if (!image.isRecycled())
                image.recycle();
        }
        image = null;
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            String url = params[0];
            try {
                InputStream stream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
            imageView.setVisibility(View.VISIBLE);
            image = result;
        }

    }
}
