/*
 * Loads a payment page into a WebView by POSTing the form data from the fragment arguments and
 * shows load progress in a ProgressBar. Every navigation with an http or https scheme is passed to
 * the host activity's onHandleUriListener, whose return value decides whether the WebView loads
 * it. Any other scheme is sent to an ACTION_VIEW intent and never loaded in the WebView. onAttach
 * requires the host to implement the listener; onCreate reads "URL" and "POST_DATA", which
 * setupWebView then uses.
 */
package com.dalvevan.telecardian.client.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;

/**
 * Обычный Фрагмент, который позволяет вызывающей Activity обработать URI, возвращенный локальной страницей Browser
 * для совершения оплаты
 */
public class PayWebViewFragment extends Fragment
{
    // Этот интерфейс должен быть описан в Activity, который вызывает PayWebViewFragment
    // разные хосты, пути и параметры в URI позволят вызывающей стороне принять разные решения
    public interface onHandleUriListener
    {
        /**
         * Returning true stops the WebView from loading uri; false lets it load normally.
         */
        boolean handleUri(Uri uri);
    }

    // адрес, на который отправляется POST запрос
    private String url;
    // сюда запишем данные для POST запроса
    private String postData;

    // слушатель, проверяет хост, путь и параметры урла
    private onHandleUriListener uriListener;
    /**
     * Hidden when progress reaches 100 or when a page finishes loading.
     */
    private ProgressBar progressBar;

    /**
     * A public no-argument constructor lets the framework recreate the fragment; its data comes
     * from arguments.
     */
    public PayWebViewFragment()
    {
    }

    //-----------------------------------------------------------------------------------
    private void setupWebView(View view)
    {
        // Called from onCreateView, after onCreate has set url and postData; postData must not be
        // null because its bytes form the POST body, encoded with the platform default charset.
        progressBar = view.findViewById(R.id.progress_bar);
        WebView webView = view.findViewById(R.id.webview);

        //-----------------------------------------------
        webView.getSettings().setJavaScriptEnabled(true);
        // Scrollbars are drawn over the content instead of taking layout space.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //-----------------------------------------------
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);
                // progress runs from 0 to 100.
                progressBar.setProgress(progress);
                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        });
        //-----------------------------------------------
        webView.setWebViewClient(
                new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // Hides the bar even when progress never reported 100.
                        if (progressBar != null)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        Uri uri = Uri.parse(url);
                        // startsWith("http") matches both http and https.
                        if (uri.getScheme().startsWith("http"))
                        {
                            return uriListener.handleUri(uri);
                        }
                        else
                        {
                            // The intent goes to whatever app handles the scheme; true is returned
                            // even if none is found, so the WebView never tries to load it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try
                            {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                // no installed app handles this scheme; the page stays as it is
                            }
                            return true;
                        }
                    }

                    // The WebResourceRequest overload is the one called on newer API levels and
                    // the String one on older; both apply the same rule.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        Uri uri = request.getUrl();
                        if (uri.getScheme().startsWith("http"))
                        {
                            return uriListener.handleUri(uri);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try
                            {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                // no installed app handles this scheme; the page stays as it is
                            }
                            return true;
                        }
                    }
                }
        );
        // postUrl это ассинхронная операция
        webView.postUrl(url, postData.getBytes());
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context)
    {
        // The host activity must implement onHandleUriListener; otherwise attaching fails with a
        // ClassCastException that names the context.
        super.onAttach(context);
        // Makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try
        {
            uriListener = (onHandleUriListener) context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement onHandleUriListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is created, with both "URL" and "POST_DATA".
        Bundle args = getArguments();
        url = args.getString("URL");
        postData = args.getString("POST_DATA");
    }

    //-----------------------------------------------------------------------------------
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    )
    {
        // The WebView starts loading as soon as the view is created.
        View view = inflater.inflate(R.layout.fragment_pay_webview, container, false);
        setupWebView(view);
        return view;
    }
}
