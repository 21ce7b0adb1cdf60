/*
 * Runs the wallpaper's settings screen. It binds the preference XML to the wallpaper's named
 * preference file, shows promotional controls according to two static flags, and shows the
 * interstitial shared through Preview's static fields and a banner, but only when Play services
 * are available. Setting the background preference to "2" opens the image picker. onActivityResult
 * then resolves the picked image to a file path, keeps it in the static filePathSeleccionFoto1,
 * writes it to the private file "pathcf1" and reads it back. The public static estadoSeleccionFoto
 * follows the pick from waiting to failure or success.
 */
package prinelix.livewallpaper19free;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private InterstitialAd mInterstitialAd;
	/**
	 * onCreate reads these public static flags: the demo button and its text need both to be true,
	 * while the share and rate rows need only masProgramas.
	 */
	public static boolean esDemo = true;
	public static boolean masProgramas = true;
	private AdView adView;
	private AdRequest.Builder adRequestBuilder; 
	/**
	 * Checked by the delayed banner retry on the UI thread, so a retry that comes due after
	 * onDestroy does not load again.
	 */
	volatile boolean haTerminado = false;
	AdRequest adRequest;
	/**
	 * True only once a banner has been created; the lifecycle methods check it before using
	 * adView, which is never assigned otherwise.
	 */
	boolean usaAdView;
	
	/**
	 * Every ad call in this class is gated on this check, which is true only when Play services
	 * reports SUCCESS.
	 */
	private boolean servicioAdmobDisponible()
	{
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The counter lives in Preview and is never reset there. A loaded interstitial is shown on
		// every open; an unloaded one is reloaded only on even counts, e.g. count 3 skips and
		// count 4 loads.
		Preview.contadorInterstitial++;
		
		// When no interstitial exists, creaInterstitial creates one and starts loading it, and it
		// also sets Preview.adRequestBuilder, which the reload branch above needs.
		if(Preview.mInterstitialAd != null)
		{
		    if (Preview.mInterstitialAd.isLoaded()) {
		    	Preview.mInterstitialAd.show(); 
		    }
		    else
		    {
		    	if((Preview.contadorInterstitial%2)==0 && servicioAdmobDisponible())
				{
					Preview.mInterstitialAd.loadAd(Preview.adRequestBuilder.build());
				}
		    }
		}
		else
		{
			if(servicioAdmobDisponible())
				Preview.creaInterstitial(this);
		}

		// The name must be set before the preferences are inflated, so the screen reads and writes
		// the same preference file as LiveWallpaper.
		getPreferenceManager().setSharedPreferencesName(LiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.livewallpaper_settings);		
		setContentView(R.layout.botones);
		// Registered for the activity's lifetime; onDestroy unregisters it.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Every promotional view is hidden first and then shown only where the flags allow it.
		Button b = (Button)findViewById(R.id.botondemo);
		b.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.textofijo1);
		tv.setVisibility(View.GONE);
		if(esDemo && masProgramas)
		{
			b.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);

			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					LiveWallpaperSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=prinelix.livewallpaper19")));
				} 
			});
		}

		ImageButton iv = (ImageButton)findViewById(R.id.botondemo2);
		iv.setVisibility(View.GONE);
		if(masProgramas)
		{
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					LiveWallpaperSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://search?q=pub:Sample%26Studio")));
				} 
			});
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.boton_compartir);
		ll.setVisibility(View.GONE);
		LinearLayout ll2 = (LinearLayout)findViewById(R.id.boton_puntuar);
		ll2.setVisibility(View.GONE);
		if(masProgramas)
		{
			ll.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.VISIBLE);
			ll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					
					try
					{
						// Any exception while building or starting the share chooser is caught, so
						// the tap then does nothing.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Christmas Fireplace LWP");
						String sAux = "\nLet me recommend you this app:\n\n";
						sAux = sAux + "https://play.google.com/store/apps/details?id=prinelix.livewallpaper19free" + "\n\n";
						sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
						startActivity(Intent.createChooser(sendIntent, "Choose one"));				
					}
					catch(Exception ex){}		          		
				} 
			});
			ll2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try
					{
						// The listing id is taken from LiveWallpaper's package, so the rating link
						// follows this app's package name.
						String sApp = LiveWallpaper.class.getPackage().getName();
						LiveWallpaperSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=" + sApp)));
					}
					catch(Exception ex){}		            		
				} 
			});
		}
		// Loads the saved photo path into the static field when the screen opens.
		leerPathFoto();

		usaAdView = false;

		if(servicioAdmobDisponible())
		{
			usaAdView = true;

			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			adView.setAdSize(AdSize.LARGE_BANNER);

			LinearLayout layout = (LinearLayout)findViewById(R.id.para_banner);
			layout.addView(adView);
			adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener()
			{
				// The delay starts at 1000 ms and grows by 1000 after each failed load, e.g. 1 s,
				// then 2 s, then 3 s, with no upper limit.
				int pausa = 1000;
				@Override
				public void onAdClosed(){}
				@Override
				public void onAdFailedToLoad(final int errorCode){
					// retry after a pause that grows with each failure
					new Thread() {
						@Override
						public void run() {
							try {			            			
								Log.w("falloSettings", "Fallo al cargar anuncio=" + errorCode + "   pausa=" + pausa);
								sleep(pausa);
								pausa+=1000;
								
								// The sleep runs on a worker thread, but the reload is posted back
								// to the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (haTerminado) return;
										adRequest = new AdRequest.Builder().build();
										adView.loadAd(adRequest);
									}
								});
							}catch (Exception e) {
								Log.e("tag", e.getMessage());
							}
						}
					}.start();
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
	}

	@Override
    public void onPause()
    {
    	// The banner is paused before the activity pauses and resumed after it resumes.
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
    	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);      
        if(usaAdView)
        	adView.destroy();
        super.onDestroy();
        // Once this is set, a retry still waiting on its sleep skips its reload.
        haTerminado = true;
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the background key matters. A missing value reads as "0", and only "2", compared
        // ignoring case, opens the picker.
        if (key.compareTo("livewallpaper_background") != 0)
            return;
        boolean selectPhoto = sharedPreferences.getString("livewallpaper_background", "0").compareToIgnoreCase("2") == 0;
        if (selectPhoto)
            selectImage();
    }
    
    /**
     * The same code serves the picker result and the permission result, and each callback checks
     * it.
     */
    private static final int REQUEST_SELECT_PHOTO = 1;
    public void selectImage() 
    {
    	// Marked as waiting before the picker starts; onActivityResult later moves the state on.
    	estadoSeleccionFoto = ESTADO_SELECCION_FOTO_ESPERANDO;
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_SELECT_PHOTO);
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                REQUEST_SELECT_PHOTO);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SELECT_PHOTO: {
                // An empty grantResults array counts as a denial, and a denial only shows a short
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                }
                else
                {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_PHOTO) {
        	// The state is set to failure first, so a cancelled pick stays a failure; success is
        	// set only after the path is stored.
        	estadoSeleccionFoto = ESTADO_SELECCION_FOTO_FALLO;
            if (resultCode == RESULT_OK) {  
                Uri selectedImage = data.getData();
                // The MediaStore DATA column holds the file path of the picked image, and the path
                // is read from the cursor's first row.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                filePathSeleccionFoto1 = filePath;
             
                // Reading the file back replaces the field with the stored value as leerPathFoto
                // parses it, so later reads of "pathcf1" give the same path.
                guardarPathFoto();
                leerPathFoto();
                estadoSeleccionFoto = ESTADO_SELECCION_FOTO_EXITO;
                
            }
        }
    }   
    
    /**
     * Returns true only when "pathcf1" can be read and its content holds a '.'. A missing file
     * raises IOException, which is caught, so the method returns false and leaves the field
     * unchanged.
     */
    public boolean leerPathFoto()
    {
    	boolean bRes = false;
        try 
        {
			FileInputStream fIn = openFileInput("pathcf1");
			InputStreamReader isr = new InputStreamReader(fIn);
			// Up to 300 chars are read. Unused slots stay '\0', so the string is always 300 long
			// and is trimmed below to the chars that were written, e.g. "/a/b.jpeg".
			char[] inputBuffer = new char[300];

			isr.read(inputBuffer);
			filePathSeleccionFoto1 = new String(inputBuffer);
			
			isr.close();
			// drop the buffer's '\0' padding after the path
			int index = filePathSeleccionFoto1.lastIndexOf('.');
			if(index == -1)
			{
			}
				
			else
			{
				filePathSeleccionFoto1 = filePathSeleccionFoto1.replace("\0", "");
				bRes = true;
			}
			
		} catch (IOException e) {}

        return bRes;

    }
    
    /**
     * Nothing is written when the path is null. MODE_PRIVATE replaces the file's earlier content,
     * and an IOException is only printed.
     */
    public void guardarPathFoto()
    {
        // No terminator is written; the reader ends the path where its buffer's '\0' padding
        // starts.
        if (filePathSeleccionFoto1 == null)
            return;
        
        try {
            FileOutputStream fOut = openFileOutput("pathcf1", MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			
			osw.write(filePathSeleccionFoto1);
			osw.flush();
			osw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}    

    }
    
    /**
     * Static, so other classes see the last picked or loaded path; it stays empty until either
     * happens.
     */
    public static String filePathSeleccionFoto1 = "";
    
    /**
     * The state values: NADA at start, ESPERANDO from selectImage, then FALLO or EXITO from
     * onActivityResult.
     */
    public static final int ESTADO_SELECCION_FOTO_NADA = 0;
    public static final int ESTADO_SELECCION_FOTO_ESPERANDO = 1;
    public static final int ESTADO_SELECCION_FOTO_EXITO = 2;
    public static final int ESTADO_SELECCION_FOTO_FALLO = 3;
    public static int estadoSeleccionFoto  = ESTADO_SELECCION_FOTO_NADA;
}
