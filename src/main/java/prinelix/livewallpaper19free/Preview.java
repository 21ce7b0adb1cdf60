/*
 * Runs the launcher screen, whose buttons open the system live-wallpaper picker, the settings
 * screen and a privacy page. onCreate clears the static interstitial, and when Play services are
 * available it creates a new one and loads a banner that retries once. LiveWallpaperSettings reads
 * the statics mInterstitialAd, adRequestBuilder and contadorInterstitial to show or reload that
 * interstitial. A loading dialog opens with the screen and is closed after 1000 ms by a Handler,
 * or in onDestroy.
 */
package prinelix.livewallpaper19free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Preview extends Activity {

	/**
	 * LiveWallpaperSettings shares this field; each onCreate here resets it and creates it again
	 * when services are available.
	 */
	public static InterstitialAd mInterstitialAd;
	/**
	 * LiveWallpaperSettings increments this counter each time it opens, and its parity decides
	 * when that screen reloads the interstitial.
	 */
	public static int contadorInterstitial = 0;
	private AdView adView;

	volatile boolean haTerminado = false;
	AdRequest adRequest;
	boolean usaAdView;

	private boolean servicioAdmobDisponible() {
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
	}

	public static AdRequest.Builder adRequestBuilder; 

	/**
	 * Both statics are set before loading starts, so any code that sees a non-null mInterstitialAd
	 * also finds adRequestBuilder set.
	 */
	public static void creaInterstitial(Context context)
	{
		mInterstitialAd = new InterstitialAd(context);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
		adRequestBuilder = new AdRequest.Builder();
		mInterstitialAd.loadAd(adRequestBuilder.build());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.inicio);

		android.widget.ImageButton boton = (android.widget.ImageButton)findViewById(R.id.botonset);
		Button b3 = (Button) findViewById(R.id.botonsettings);
		final Button b2 = (Button) findViewById(R.id.botonyour);
		final Button b4 = (Button) findViewById(R.id.botonprivacy);

		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Preview.this.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://privacy.example/policy/home")));
			} 
		});

		b2.setVisibility(View.GONE);

		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent = new Intent();
				// On API 16 and up, the system preview opens directly on this app's wallpaper
				// component; older versions open the general chooser.
				if (Build.VERSION.SDK_INT > 15)
				{
					intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
					intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
							new ComponentName(LiveWallpaper.class.getPackage().getName(), LiveWallpaper.class.getCanonicalName()));
				}
				else
				{
					intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				}
				// The result is not used, since onActivityResult only calls super.
				Preview.this.startActivityForResult(intent, 0);

			} 
		});

		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(getApplicationContext(), LiveWallpaperSettings.class);
					Preview.this.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} 
		});

		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Preview.this.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://search?q=pub:Sample%26Studio")));
			} 
		});

		usaAdView = false;
		// The field is cleared first, so an interstitial left over from an earlier instance does
		// not survive when services are unavailable.
		mInterstitialAd = null;
		if(servicioAdmobDisponible()) {
			
			creaInterstitial(this);
			
			usaAdView = true;	            

			adView = new AdView(this);
			
			adView.setAdUnitId("ca-app-pub-0000000000000000/3333333333");
			adView.setAdSize(AdSize.SMART_BANNER);

			LinearLayout layout = (LinearLayout)findViewById(R.id.para_banner_2);
			layout.addView(adView);
			adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener()
			{
				// The first load failure clears this flag and triggers one reload; later failures
				// are ignored.
				boolean recargar = true;

				@Override
				public void onAdClosed(){}

				@Override
				public void onAdFailedToLoad(int errorCode){
					// retry only once
					if(recargar) {
						Log.w("falloPreview", "Fallo al cargar anuncio=" + errorCode);
						recargar = false;
						adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
					}
				}

				@Override
				public void onAdLeftApplication(){}

				@Override
				public void onAdOpened(){}

				@Override
				public void onAdLoaded(){}      
			});

			adView.loadAd(adRequest);	            
		}

		// The dialog is dismissed after 1000 ms, or in onDestroy if that comes first, whether or
		// not loading has finished.
		pd = ProgressDialog.show(this, "", "Loading");
		timeoutProgressDialog(1000);

	}

	private ProgressDialog pd;

	/**
	 * The dismiss runs on the UI thread, and its exceptions are swallowed, e.g. when the dialog
	 * was already closed.
	 */
	private void quitaProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	public void timeoutProgressDialog(long millis) {
		// A Handler made with no arguments uses the current thread's looper, here the UI thread
		// during onCreate, so the delayed runnable also runs there.
		final android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				quitaProgressDialog();
			}
		}, millis);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause()
	{
		if(usaAdView)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(usaAdView)
			adView.resume();  
	}


	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity when it closes before the
		// timer fires.
		pd.dismiss();
		if(usaAdView)
			adView.destroy();
		super.onDestroy();
		haTerminado = true;
	}
}
