/*
 * Displays server-supplied ad banners in two stacked image views that take turns in front, each
 * opening its own link when tapped. After setActivity calls initViews, the preferences are opened,
 * the layout is inflated, any cached banner list from BANNER_ARRAY is shown, and a background
 * fetch begins. That fetch reads the ad interval and the banner list; back on the UI thread, each
 * image is downloaded and saved to a local file, and once every item has reported back the list is
 * persisted and the view refreshed. The lists, adsTime and the two link fields are shared by the
 * fetch, the download callbacks, the click listeners and the rotation, and initViews must run
 * before anything that touches prefs.
 */
package com.selbevo.iraqi_exc.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevo.iraqi_exc.MainActivity;
import com.selbevo.iraqi_exc.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends RelativeLayout {
	
    /**
     * The list currently displayed; replaced by setBannerArray and read by animateBanner and
     * updateView.
     */
    public ArrayList bannerImages;
	private final Context context;
    private MainActivity activity;
    private final LayoutInflater inflater;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
	/**
	 * Collects items whose image callback has completed during the current fetch; cleared at the
	 * start of each fetch and compared with the expected count in downloadBanner.
	 */
	private ArrayList savedBanners;
	private ImageView firstImage, secondImage;
	/**
	 * Interval in milliseconds: set from the server's ads_time seconds or a 2000 fallback during a
	 * fetch, then reread from preferences, defaulting to 500, in updateView.
	 */
	private float adsTime;
	private Handler  handler;
	/**
	 * The link for whatever each physical view is currently showing, read by that view's click
	 * listener.
	 */
	private String firstUrl, secondUrl;
	/**
	 * Set to false in the constructor and to true after a newly saved image; it decides whether a
	 * completed batch triggers a refresh.
	 */
	private boolean bannerSaved;

    public Banner(Context context) {
        super(context);
        Logger.getLogger("[R8]")
                .severe("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void <init>(android.content.Context)");
        throw new RuntimeException("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void <init>(android.content.Context)");
    }

    public Banner(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        Logger.getLogger("[R8]")
                .severe("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void <init>(android.content.Context,android.util.AttributeSet,int)");
        throw new RuntimeException("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void <init>(android.content.Context,android.util.AttributeSet,int)");
    }
	
    /**
     * Only the lists, handler, context and inflater are prepared here; preferences and the
     * inflated views are set up later in initViews.
     */
    public Banner(Context context, AttributeSet attr) {
		super(context, attr);
		bannerImages = new ArrayList();
		savedBanners = new ArrayList();
		handler = new Handler();
		bannerSaved = false;
		this.context = context;
        this.inflater = LayoutInflater.from(context);
	}

	private class BannerLoadTask extends AsyncTask
    {
       
    	@Override
	    protected void onPreExecute() {
	    }
	    
	    /**
	     * Runs on the worker thread; both requests reuse the same post data, and an empty list is
	     * returned when the network check fails.
	     */
	    protected ArrayList fetchBannerList(String... params)
	    {
	        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        ArrayList list = new ArrayList();
	        if(hasInternet()){
	            savedBanners.clear();
	            HashMap postData = new HashMap();
				postData.put("api_key", "api key");
	        	JSONObject ads = new ApiClient().requestObject(DataManager.apiConfigUrl, postData);
	        	if(ads != null){
		        	try {
		        		// The server value is in seconds, so 5 becomes 5000 ms; a missing or
		        		// non-numeric value falls back to 2000.
		        		adsTime = ads.getLong("ads_time") * 1000L;
					} catch (JSONException e) {
						e.printStackTrace();
				
						Log.e("iraqiTag", "ads json excepton:" + e.toString());
						adsTime = 2000;
					}
	        	}
	        	else{
	        		adsTime = 2000;
	        	}
	            JSONArray json = new ApiClient().requestArray(DataManager.bannerApiUrl, postData);
	            Log.i("iraqiTag", "banner json :" +json.toString());
	            if(json.length() > 0 ){
	            	for(int i = 0; i < json.length(); i++){
	                	BannerItem item;
						try {
							item = new BannerItem();
							JSONObject jsonItem = json.getJSONObject(i);
							item.setPath("");
							item.setImage(jsonItem.getString("image"));
							item.setLink(jsonItem.getString("link"));
							// The name is the last path segment up to its first dot, so
							// ".../img/summer.ad.png" gives "summer"; with no slash the whole
							// string is used.
							item.setName(jsonItem.getString("image").substring(jsonItem.getString("image").lastIndexOf("/") + 1).split("\\.")[0]);
		                    list.add(item);
						} catch (JSONException e) {
			                Log.e("iraqiTag", "banner doinbackground JSONException : " + e.toString());
						}
	                }
	            }	
	        }
	        return list;
	    }
	    
	    /**
	     * Runs on the UI thread; the interval is stored only when at least one banner arrived, and
	     * each download is given the total count so completion can be detected by size.
	     */
	    protected void onBannersLoaded(ArrayList result)
	    {
	    	if(result != null && result.size() != 0){
	    		saveAdsTime(adsTime);
	    			for(int i = 0; i < result.size(); i++){
	                    BannerItem item = (BannerItem)result.get(i);
	                    downloadBanner(item, result.size());
	                }
	    	}
	    	else{
	    		return;
	    	}
	    }
	    
	    protected void onLoadProgress(Void... progress)
	    {
	    }

	    @Override
	    protected Object doInBackground(Object[] params)
	    {
	        // The cast works because fetchBanners passes a String[] to execute, which arrives here
	        // unchanged.
	        return fetchBannerList((String[]) params);
	    }

	    @Override
	    protected void onPostExecute(Object result)
	    {
	        onBannersLoaded((ArrayList) result);
	    }

	    @Override
	    protected void onProgressUpdate(Object[] progress)
	    {
	        onLoadProgress((Void[]) progress);
	    }

	}
    /**
     * Both positions must be valid indices into bannerImages, or the rotation stops. Each pass
     * waits adsTime ms, fades the front image out over 30 ms, then swaps roles. With 3 banners the
     * pairs go (0,1), (1,2), (2,0), (0,1) and so on. A missing file keeps that view's previous
     * bitmap and link. Each link is kept for the view that shows it, since the views swap roles.
     */
    private void animateBanner(final ImageView first, final ImageView second, final int firstPosition, final int secondPosition){
    		if(secondPosition < bannerImages.size() && firstPosition < bannerImages.size() && firstPosition>= 0 && secondPosition >= 0){
				File file1 = new File(((BannerItem)bannerImages.get(firstPosition)).getPath());
				File file2 = new File(((BannerItem)bannerImages.get(secondPosition)).getPath());
	    		if(file1.exists()){
	    			Bitmap myBitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
	    			first.setImageBitmap(myBitmap);
	    			// The target link field follows the physical view, not the argument position,
	    			// because the two views swap roles on every pass.
	    			if(first == firstImage) firstUrl = ((BannerItem)bannerImages.get(firstPosition)).getLink();
	    			else secondUrl = ((BannerItem)bannerImages.get(firstPosition)).getLink();
	    		}
	    		if(file2.exists()){
	    			Bitmap myBitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
	    			second.setImageBitmap(myBitmap);
					if(second == secondImage) secondUrl = ((BannerItem)bannerImages.get(secondPosition)).getLink();
					else firstUrl = ((BannerItem)bannerImages.get(secondPosition)).getLink();
	    		}
				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				// The start offset keeps the front image fully visible for adsTime ms before the
				// short fade begins.
				fadeOut.setStartOffset((long) adsTime);
				fadeOut.setDuration(30);
				AnimationSet animation = new AnimationSet(false);
				animation.addAnimation(fadeOut);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						// Moving the back view to the front hides the faded one; the call then
						// recurses with the views swapped, wrapping the next index to 0 after the
						// last banner.
						second.bringToFront();
						if(secondPosition < bannerImages.size() - 1){
		    				
							animateBanner(second, first, secondPosition, secondPosition + 1);
		    			}
		    			else{
		    				animateBanner(second, first, secondPosition, 0);
		    			}
					}
				});
				first.setAnimation(animation);
    		}
    		else{
    			return;
    		}
    	
	}
	
	/**
	 * Performs the same blocking reachability probe as the splash screen, so it is only called
	 * from the background task.
	 */
	private boolean hasInternet(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm != null){
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()){
                try{
                    URL url = new URL(System.getProperty("connectivity.check.url", "https://www.google.com"));
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    try{
                        urlc.setConnectTimeout(3000);
                        urlc.setReadTimeout(3000);
                        urlc.connect();
                        return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
                    }
                    finally{
                        urlc.disconnect();
                    }
                }
                catch (IOException e){
                    return false;
                }               
            }
        }
        return false;
	}

	/**
	 * Rebuilds the cached list from the JSON stored under BANNER_ARRAY; each entry must have path,
	 * image, url and name, and a bad entry ends parsing, keeping the items read before it. An
	 * empty stored string gives an empty list.
	 */
	public ArrayList<BannerItem> getBannerImages(){
        ArrayList<BannerItem> list = new ArrayList<BannerItem>();
        String jsonString = prefs.getString("BANNER_ARRAY", "");
        if(jsonString.length() != 0){
            try{
                JSONArray json = new JSONArray(jsonString);
                for(int i = 0; i < json.length(); i++){
                    JSONObject jsonItem = json.getJSONObject(i);
                    BannerItem item = new BannerItem();
                    item.setPath(jsonItem.getString("path"));
                    item.setImage(jsonItem.getString("image"));
                    item.setLink(jsonItem.getString("url"));
                    item.setName(jsonItem.getString("name"));
                    list.add(item);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
		return list;
    }

	/**
	 * Any exception thrown while starting the task is logged instead of propagating to the caller.
	 */
	public void fetchBanners(){
		try{
			BannerLoadTask task = new BannerLoadTask();
			task.execute(new String[]{DataManager.bannerApiUrl});
		}
		catch(Exception exc){
			Log.e("iraqiTag", "download banner exception: " + exc.toString());
		}
	}

	/**
	 * The image is saved as its item name plus ".jpeg", for example "summer.jpeg", at the location
	 * chosen by getBannerFile.
	 */
	public void downloadBanner(final BannerItem item, final int count){

        ImageDownloader downloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {

        	@Override
        	public void onImageDownloaded(Bitmap bitmap) {
        		 Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                String filename = item.getName() + "." + format.name().toLowerCase();
                File localFile = getBannerFile(filename);

                if(localFile != null){
                    // A non-empty file already on disk is reused by pointing the item at it,
                    // without saving the bitmap again.
                    if(!localFile.exists() || localFile.length() == 0){
                        ImageDownloader.saveBitmap(localFile, bitmap, new ImageDownloader.ImageSaveListener() {
                            
                            @Override
                            public void onSaveError(ImageDownloader.ImageError error) {
                            	 Log.e("iraqiTag", "banner item:" + item.title + " onbitmapsaveerror error:" + error.toString());
                            }
                            
                            @Override
                            public void onSaved() {
                            	item.setPath(localFile.getAbsolutePath());
                            	bannerSaved = true;
                            	Log.i("iraqiTag", "banner img saved item:" + item.title);
								updateView();
                            }
                        }, format, false);
                    }
                    else{
                        item.setPath(localFile.getAbsolutePath());
                    }
                    // The item counts toward completion here, whether its file was just saved or
                    // already present.
                    savedBanners.add(item);

                }
                // Completion is measured by callbacks: an item whose download reports an error is
                // never added, so in that case the count is not reached and this batch is neither
                // stored nor refreshed.
                if(savedBanners.size() == count){
                    setBannerArray(savedBanners);
                    // The refresh runs only when at least one file was newly saved, and it is
                    // posted through the activity's UI thread; without an activity it is skipped.
                    if(bannerSaved){
						if(activity != null){
								activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	updateView();
                                }
                            });
						}
                    }
                }
			}
        	
        	@Override
        	public void onImageDownloadError(ImageDownloader.ImageError error) {
        		Log.e("iraqiTag", "banner download image:" + item.getImageUrl() + " error:" + error);
        	}
        	
        	@Override
        	public void onProgress(int percent) {
        		
        	}
        });
        if(item != null){
            downloader.download(item.getImageUrl(), true);
        }
    }
    public void downloadTestImage(){
        Logger.getLogger("[R8]")
                .severe("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void downloadTestImage()");
        throw new RuntimeException("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.Banner: void downloadTestImage()");
    }
    /**
     * Must run before any method that uses prefs or prefsEditor; setActivity calls it.
     */
    public void initViews(){
        prefs = context.getSharedPreferences("IRAQI_PREFS", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Attaching to this layout makes the inflated children its own, so img1 and img2 can be
        // found on it.
        inflater.inflate(R.layout.banner,this,true);
		firstImage = findViewById(R.id.img1);
		firstImage.setClickable(true);
		firstImage.setBackgroundColor(getResources().getColor(R.color.bg_color));
        secondImage = findViewById(R.id.img2);
		secondImage.setClickable(true);
		secondImage.setBackgroundColor(getResources().getColor(R.color.bg_color));
		firstImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap does nothing while no link is known for the image shown in that view.
				if(firstUrl != null && firstUrl.length() != 0){
				     Intent i = new Intent();
				     i.setAction(Intent.ACTION_VIEW);
				     i.addCategory(Intent.CATEGORY_BROWSABLE);
				     i.setData(Uri.parse(firstUrl));
				     context.startActivity(i);
				}
			}
		});
        secondImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(secondUrl != null && secondUrl.length() != 0){
				     Intent i = new Intent();
				     i.setAction(Intent.ACTION_VIEW);
				     i.addCategory(Intent.CATEGORY_BROWSABLE);
				     i.setData(Uri.parse(secondUrl));
				     context.startActivity(i);
				}
			}
		});
        // Cached banners are shown at once from local files, and the network refresh follows.
        bannerImages = getBannerImages();
        if(bannerImages.size() > 0){
            updateView();
        }
        this.fetchBanners();
    }

    public void setActivity(MainActivity activity){
        this.activity = activity;
        this.initViews();
    }

    /**
     * A null or empty list leaves both the shown list and the stored JSON unchanged.
     */
    public void setBannerArray(ArrayList<BannerItem> bannerArray){
       	Log.i("iraqiTag", "set banner array :" + bannerArray);
        if(bannerArray != null && bannerArray.size() > 0){
        	this.bannerImages = bannerArray;
        	JSONArray json = new JSONArray();
        	for(BannerItem b : (ArrayList<BannerItem>) bannerImages){
        		json.put(b.toJson());
        	}
        	prefsEditor.putString("BANNER_ARRAY", json.toString());
        	prefsEditor.apply();
        }
    }
    /**
     * Stored in milliseconds; updateView reads it back under the same key.
     */
    public void saveAdsTime(float time){
    	prefsEditor.putFloat("ADS_TIME", time);
    	prefsEditor.apply();
    }
    /**
     * Looks in the app's private "iraqi" directory first and returns that path when the file
     * already exists there.
     */
    @SuppressWarnings("deprecation")
	public File getBannerFile(String imageFile)
    {
        boolean found = false;
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
        File dir = context.getDir("iraqi", Context.MODE_PRIVATE);
        File result = new File(dir, imageFile);
        if(result.exists()){
            found = true;
        }
        // Falls back to external storage when the file is not in the private directory
        if (!found && mounted)  
        {  
            File externalDir = new File(Environment.getExternalStorageDirectory() + File.separator + "iraqi");  
            boolean dirExists = true;  
            // If the external folder cannot be created, the private directory path is kept; the
            // returned file may not exist yet, since callers create it.
            if (!externalDir.exists()){  
                dirExists = externalDir.mkdir();  
            }  
            if (dirExists){  
                result = new File(externalDir + File.separator + imageFile);  
            }  
        }  
        return  result;  
    }
    public void updateView(){
    	Log.i("iraqiTag", "banner updateview bannerArray:" + bannerImages);
    	// With nothing stored the interval is 500 ms; a value of zero or less means no banner is
    	// shown.
    	adsTime = prefs.getFloat("ADS_TIME", 500);
    	if(bannerImages.size() > 0 && adsTime > 0){
    		 // Two or more banners start the rotation from pair (0,1); a single banner is shown
    		 // statically in the second view together with its link.
    		 if(bannerImages.size() > 1){
                 handler.post(new Runnable() {
                     public void run() {
                     	animateBanner(firstImage,secondImage, 0, 1);
                     }
                 });
              }
              else{
                 File file = new File(((BannerItem)bannerImages.get(0)).getPath());
                 if(file.exists()){
                     Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                     if(myBitmap != null){
                     	this.secondImage.setImageBitmap(myBitmap);
						this.secondUrl = ((BannerItem)bannerImages.get(0)).getLink();
                     }
                 }
              }
    	}
    }
}
