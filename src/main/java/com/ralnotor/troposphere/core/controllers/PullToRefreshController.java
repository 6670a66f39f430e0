/*
 * Base class for controllers whose content can be pulled to refresh. onRefresh clears the earlier
 * request states, queues the main URL as "main" and, when online or forced, calls the subclass's
 * refreshResources; offline, NoInternetTask stops the spinner after five seconds and shows a
 * message. resourceDownloaded records each response's ETag and Last-Modified headers by URL, and
 * createRequest sends them back as conditional headers while a refresh runs. handleJump ends the
 * refresh mode, and completeRefresh keeps the spinner showing for at least minRefreshTime.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public abstract class PullToRefreshController<T extends View> extends BaseController<T>{
    protected long refreshStartTime;
    protected int minRefreshTime;
    protected String mainUrl;
    protected boolean refreshing;
    protected String noInternetText;
    /**
     * Both maps may hold null values when a response lacked the header; createRequest skips null
     * entries.
     */
    protected final HashMap<String,String> urlToEtag = new HashMap<String,String>();
    protected final HashMap<String,String> urlToLastModifiedDate = new HashMap<String,String>();
    protected String pathPrefix = "subviews.";
    
    public PullToRefreshController(NavigationManager manager) {
        super(manager);
        // The offline message text is read once at construction.
        noInternetText = getString(R.string.no_internet);
    }
    
    public synchronized void onRefresh(SwipeRefreshLayout v) {
        onRefresh(v,false);
    }
    
    public synchronized void onRefresh(SwipeRefreshLayout v, boolean force) {
        this.refreshStartTime = System.currentTimeMillis();
        v.setRefreshing(true);
        // Earlier request states and friendly names are discarded before the main URL is queued
        // again.
        this.urlToFriendlyNames = null;
        this.asyncStates = null;
        if (this.mainUrl != null) {
            // mainUrl is set from baseUrl when a cached view is reused, so that refresh reloads
            // the same address.
            this.addAsynchronousRequest(mainUrl, "main",null);
        }

        // force skips the connectivity check.
        if (Utils.isInternetAvailable() || force) {
            this.refreshing = true;
            refreshResources();
        } else {
            new NoInternetTask().execute(v);   
        }
    }
    
    @Override
    protected void onUseCachedView() {
        this.mainUrl = this.baseUrl;
    }
    
    public void completeRefresh(final SwipeRefreshLayout v) {
        // Example: with minRefreshTime 1000 and a refresh that took 300 ms, the spinner stops 700
        // ms later; with minRefreshTime left at 0 it stops at once.
        long delta = System.currentTimeMillis() - this.refreshStartTime;

        if(delta < this.minRefreshTime) {
            Handler handler = TroposphereActivity.handler;
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    v.setRefreshing(false);
                } 
            }, this.minRefreshTime - delta);
        } else {
            v.setRefreshing(false);
        }
    }
    
    public void applyRingColor(SwipeRefreshLayout v) {
        String ring = Config.opt(this.getAddress("android_ring_color"), null);
        // Without a configured ring color the layout keeps its own colors.
        if(ring != null) {
            v.setColorSchemeColors(Utils.string2color(ring));
        }
    }
    
    protected synchronized void resourceDownloaded(CacheResponse cr) {
        // Headers are stored before the base class handles the response, so requests made during
        // that handling can already use them.
        this.urlToEtag.put(cr.getURL(), cr.getHeader("etag"));
        this.urlToLastModifiedDate.put(cr.getURL(), cr.getHeader("last-modified"));
        super.resourceDownloaded(cr);
    }
    
    protected CacheRequest createRequest(String url, HashMap<String,Object> params) {
        CacheRequest r = super.createRequest(url, params);

        // Conditional headers and 304 handling apply only while a refresh is running.
        if (this.refreshing) {
            String etag = this.urlToEtag.get(url);
            if (etag != null) {
                r.addRequestHeader("If-None-Match", etag);            
            }
            String lastModified = this.urlToLastModifiedDate.get(url);
            if (lastModified != null) {
                r.addRequestHeader("If-Modified-Since", lastModified);
            }
            r.addRequestHeader("Cache-Control", "max-age=30");
            r.setAllow304(true);
        }
        return r;
    }

    public abstract void refreshResources();
    
    public boolean handleJump(CacheResponse cr) {
        boolean result = super.handleJump(cr);
        if (result) {
            // Once a jump is handled the refresh mode ends, so later requests are plain ones.
            this.refreshing = false;
        }
        return result;
    }

    public class NoInternetTask extends  AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {
        @Override
        protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... params) {
            try {
                // The five-second wait runs in the background; an interrupt just ends it early.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
               // Do nothing
            }
            return params[0];
        }
        
        @Override
        protected void onPostExecute(SwipeRefreshLayout result) { 
            // onPostExecute runs on the UI thread, so the spinner and message can be changed here.
            result.setRefreshing(false);
            PullToRefreshController.this.manager.getLayoutManager().showHudMessage(null, noInternetText); 
        }
    }
}
