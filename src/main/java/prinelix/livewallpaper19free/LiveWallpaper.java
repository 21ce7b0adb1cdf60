/*
 * Runs an Android live wallpaper that paints a fireplace room scene, rebuilt on every frame from
 * bitmaps held in numbered sprite slots. The engine reads its settings from shared preferences,
 * loads sprites and music resource ids, then draws through a Handler loop that reposts itself 20
 * ms after each frame while the wallpaper is visible. Each frame recomputes screen metrics, scales
 * the background to the screen height and scrolls it by a smoothed offset. It then layers snow,
 * the photo, clock hands, blinking lights, swinging items, flames, sparks and particles, all drawn
 * with one shared Paint. Drags scroll the scene and swing the items, and a short tap near the
 * centre toggles music.
 */
package prinelix.livewallpaper19free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Each call to onCreateEngine builds a fresh TestPatternEngine with its own sprite slots, particle
 * pools and music player.
 */
public class LiveWallpaper extends WallpaperService  {
	
	/**
	 * Name of the shared preferences file that the engine reads and listens to for changes.
	 */
	public static final String SHARED_PREFS_NAME="livewallpapersettings";
	
    @Override
    public void onCreate() {
        super.onCreate(); 
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
	
    @Override
    public Engine onCreateEngine() {
        return new TestPatternEngine();
    }
	
    /**
     * All drawing state lives in fields that the frame loop, the touch handler and the preference
     * listener read and write, so changing a field's meaning means checking all three paths.
     */
    class TestPatternEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener  {
    	
    	/**
    	 * Sprite slot indices into Sprites; other slots are used by bare number, and the luzG1
    	 * values are offsets added to Grafico_bolas.
    	 */
    	public static final int Grafico_fondo=2;
    	public static final int Grafico_bolas=12;
    	public static final int Grafico_foto=0;
    	public static final int Grafico_hojagalleta=5;
    	
    	public static final int Grafico_llama=7;
    	public static final int Grafico_luz=9;
    	public static final int Grafico_reloj=40;
    	
    	/**
    	 * Size of the spark pool; sparks reuse free slots and the pool is never grown.
    	 */
    	public static final int MAXIMO_PARTICULAS=70;
    	
    	/**
    	 * Alignment codes for drawSprite with an align argument, naming which corner or edge of
    	 * the bitmap lands on the given point.
    	 */
    	public static final int POS_UP_LEFT=0;
    	public static final int POS_UP_RIGHT=1;
    	public static final int POS_DOWN_LEFT=2;
    	public static final int POS_DOWN_RIGHT=3;
    	public static final int POS_CENTER=4;
    	public static final int POS_UP_CENTER=5;
    	public static final int POS_DOWN_CENTER=6;
    	
	/**
	 * Canvas locked by drawFrame; every drawSprite and draw3DSprite call paints into it, so they
	 * only work while pintarWallpaper is running.
	 */
	public Canvas engineCanvas;
	GradientDrawable mGradient;
    	/**
    	 * The runnable re-enters drawFrame, which posts it again, so the two together form the
    	 * frame loop.
    	 */
    	private final Handler mHandler = new Handler();
    	private final Runnable mDrawPattern = new Runnable() {
    		public void run() {
    	    		drawFrame();
    	    	}
    	};
	private boolean mVisible;
	private boolean mHorizontal;
	/**
	 * Raw resource ids indexed by song number; the constructor fills slots 1 and 2, and indices 0
	 * to 4 fit.
	 */
	private int [] Music=new int[5];
	private MediaPlayer mPlayer;
	private boolean musicplaying = false;
	/**
	 * Music mode from preferences: "2" and "3" each pick one song, "4" alternates, and any other
	 * value plays nothing.
	 */
	private volatile String tipoMusic="4";
        /**
         * Counts plays in alternate mode; its parity picks the next song.
         */
        private volatile int contadorMusica=0;
	long nowTiempo=0;
	long lastTiempo=0;
	/**
	 * Frame counter that drives every animation phase and the 100-frame photo retry.
	 */
	public long contadorCiclos=0;
    	int horaDelDia=0;
    	int minutoDelDia=0;
    	/**
    	 * Screen width and stretched height in pixels, refreshed each frame by initFrameParams;
    	 * MinDevice and MaxDevice hold the smaller and larger of the two.
    	 */
    	public int AnchoDevice=100;
    	public int AltoDevice=100;
    	public int MaxDevice=100;
    	public int MinDevice=100;
    	
    	private String miTexto1="Your Name";
    	private int tipoBackgroundInt=1;
    	private int numeroStars=1;
    	private int speedInt=1;
    	private int activarMusica=0;
    	private Boolean fairies1=true;
    	private Boolean fairies2=true;
    	private Boolean sounds=true;
    	private int snowShape=1;
    	private int snowCantidad=3;
    	private int day=0;
    	private int tipoScroll=1;
    	private float snowSpeed=1.0f;
    	private float snowSize=1.0f;	
    	
    	private float lastX=0;
    	private float lastY=0;
    	private int EngineInDensity=240;
    	
    	/**
    	 * Bitmap slots 0 to 49 indexed by sprite number; every loader recycles the old bitmap
    	 * before putting a new one in its slot.
    	 */
    	private Bitmap[] Sprites=new Bitmap[MaxSprites];
    	private static final int MaxSprites=50;
    	
    	/**
    	 * When true, the launcher's offset sets MiXOffset; when false, horizontal drags set it
    	 * instead.
    	 */
    	public volatile boolean usaOldOffset=false;
    	/**
    	 * Target scroll position from 0 to 1, where 0 shows the left side of the background;
    	 * MiXOffsetAux eases toward it each frame.
    	 */
    	public volatile float MiXOffset =0.5f; 
    	public volatile float MiXOffsetAux =0.5f;
	int xxGlobal=0;
    	/**
    	 * Scale and horizontal shift of the last drawn frame, kept so that touch hit tests use the
    	 * same mapping as the drawing.
    	 */
    	double scaleGlobal=1.0;
    	int xxFondoGlobal=0;
    	
    	
    	float px_e1=0;
    	float py_e1=0;
    	float px_e2=0;
    	float py_e2=0;
    	float px_e3=0;
    	float py_e3=0;
    	float px_e4=0;
    	float py_e4=0;
    	float px_e5=0;
    	float py_e5=0;
    	
    	int xTest=0;
    	int yTest=0;
    	
        /**
         * Path of the last photo load attempt; pintarFondo1 compares it with the selected path to
         * detect a new choice.
         */
        String ultimoPathCargado="";
        ParticulaFuego particulaFuego[]=new ParticulaFuego[MAXIMO_PARTICULAS];
        private String treeDecoration="2";
        /**
         * Item positions in background pixels; the tree decoration setting overwrites the first
         * seven entries.
         */
        private int[] luzX1={425,430,333,510,384,517,401,603,628,712,895,977,947,1128,392,1083,605,530,626,672,730,730,895,588,745,856,970};
	private int[] luzY1={247,406,486,536,330,449,540,274,284,292,272,249,251,503,712,638,622,770,286,280,320,320,272,766,810,790,850};
	/**
	 * The sprite drawn for item i is luzG1[i]+Grafico_bolas (12). Worked example: 20..26 select
	 * sprites 32..38, the slots swapped by the tree decoration setting. Every luz* and per-item
	 * array here must keep the same length (27), because the loops index them all by the same i.
	 */
	private int[] luzG1={20,21,22,23,24,25,26, 2, 5,7,4,3,6,15, 13,16,17,18,5,2,8,10,11,12,14, 15,9};
	/**
	 * Swing amplitude per item; the drawn angle peaks at twice this value in degrees, and 0 keeps
	 * the item still.
	 */
	private float[] luzRota1={5,3,2,5,4,3,4, 1.5f,0.75f,0.75f,0.75f,1.5f,1.5f,0,0, 0,0,0,0.75f, 1.5f,0.75f,0.75f,0.75f, 0,0,0,0};
	/**
	 * Boosted amplitude set by touching an item; it decays by 0.2 per frame and is used only while
	 * it stays above luzRota1.
	 */
	private float[] luzRota1aux={0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
        /**
         * Hotspot of each item as a fraction of its bitmap size; the item is placed and rotated
         * about this point.
         */
        private float[] luzHotSpotX={0.5f,0.5f,0.5f, 0.5f,0.5f,0.5f,0.5f, 0.5f,0.5f,0.63f,0.53f,0.5f,0.45f, 0.5f,0.5f,0.5f, 0.5f,0.5f, 0.5f,0.5f,0.52f,0.52f,0.53f,0.5f,0.5f,0.5f,0.5f};
	private float[] luzHotSpotY={0,0,0,0,0,0,0,0,0,0.18f,0.13f,0,0,    0.5f, 0.5f, 0.5f,0.5f,1f,  0,0,0.19f,0.19f,0.13f,  1f,1f,1f,1f};
        /**
         * Screen position of each item from the last frame, written by pintarFondo1 and read by
         * onTouchEvent for hit tests.
         */
        private int[] luzX1Efecto={0,0,0,0,0,0,0,0,0,0,
        			0,0,0,0,0,0,0,0,0,0,
        			0,0,0,0,0,0,0};
	private int[] luzY1Efecto={0,0,0,0,0,0,0,0,0,0
				,0,0,0,0,0,0,0,0,0,0
				,0,0,0,0,0,0,0};
	/**
	 * Half size of each item's square hit box, in background pixels before scaling.
	 */
	private int[] sizeColision={40,40,40,40,40,40,40,40,60,110
				,110,40,40,40,40,40,40,40,60,40
				,90,90,110,40,40,40,40};
	/**
	 * Downward shift of each hit box centre from the item's hotspot, in background pixels before
	 * scaling.
	 */
	private int[] desplaYColision={40,40,40,40,40,40,40,40,72,160
				,160,40,40,40,40,40,40,40,72,40
				,120,120,160,40,40,40,40};
	/**
	 * Items marked false are drawn without rotation and never swing.
	 */
	private boolean[] tieneEfecto={true,true,true,true,true,true,true,true,true,true
				,true,true,true,false,false,false,false,false,true,true
				,true,true,true,false,false,false,false};
	/**
	 * Items drawn in the current day mode; actualizaEfectos copies one of the three tables below
	 * into it.
	 */
	private boolean[] pintaEfecto={true,true,true,true,true,true,true,false,false,false
				,true,true,true,true,false,false,false,false,true,true
				,true,false,false,false,false,false,false};
	private boolean[] pintaEfect0={true,true,true,true,true,true,true,true,true,true
				,true,true,true,true,true,true,true,true,false,false
				,false,false,false,false,false,false,false};
	private boolean[] pintaEfect1={true,true,true,true,true,true,true,false,false,false
				,true,true,true,true,false,false,false,false,true,true
				,true,false,false,false,false,false,false};
	private boolean[] pintaEfect2={true,true,true,true,true,true,true,false,false,false
				,false,true,true,false,true,true,false,false,true,false
				,false,true,true,true,true,true,true};
	/**
	 * 1 turns the tree lights off, 2 to 4 give one fixed tint, and 5 cycles through luzMulticolor.
	 */
	private int treeLights=5;  //Las luces en el árbol
	private String treeLightsS="5";
	/**
	 * Multiplier colours for multicolour mode, chosen by the light's index modulo 5.
	 */
	private int[] luzMulticolor={0xffff2222,0xffffff22,0xff852632, 0xffff8811, 0xff22ff22};
	/**
	 * Tree light table read four values at a time; nLuces is length/4, so its length must stay a
	 * multiple of four or the last partial group is dropped.
	 */
	private int[] luzData={430,207,100,1  , 483,347,100,2  ,473,362,100,3 , 462,370,100,4 , 446,379,100,5 , 432,385,100,6
			,417,401,100,7 , 401,409,100,8 , 384,416,100,9 , 366,411,100,10 , 384,469,100,11 , 386,488,100,12 , 394,503,100,13
			,408,514,100,14 , 430,515,100,15 , 442,528,100,16 , 455,532,100,17 , 470,531,100,18 , 485,524,100,19 , 501,530,100,20 , 522,529,100,21 , 534,521,100,22
			,543,506,100,23 , 375,551,100,24 , 374,573,100,25 , 365,582,100,26 , 350,590,100,27 , 334,588,100,28 , 457,556,100,29 , 462,578,100,30 , 467,585,100,31
			, 475,593,100,32 , 486,596,100,33 , 497,600,100,34 , 511,600,100,35 , 522,597,100,36 , 533,592,100,37 , 544,585,100,40};
	/**
	 * Player used by tocaSonido; each call replaces this reference with a new player.
	 */
	MediaPlayer mp=null;
    	/**
    	 * Plays a raw resource at a random volume between 0.05 and 0.75, and only when sounds is
    	 * true.
    	 */
    	void tocaSonido(int sonido)
    	{
    	    if (sounds)
    	    {
    	        mp=MediaPlayer.create(LiveWallpaper.this.getBaseContext(), sonido);
    	        float f=(float) (0.05+ 0.7*Math.random());
    	        mp.setVolume(f,f);
    	        mp.start();

    	    }
    	}
    	
    	/**
    	 * Reads the saved photo path from an app-private file into the shared settings field. It
    	 * returns false on a read error or when the text has no '.'. The field is assigned before
    	 * that check, so a false result can still leave a padded string in it.
    	 */
    	public boolean leerPathFoto()
    	{	
    		try
    		{
	    		FileInputStream fin = openFileInput ("pathcf1");
	    		InputStreamReader inputStreamReader = new InputStreamReader(fin);
	    		// One read call of at most 300 characters, so a longer stored path is cut short.
	    		char [] buffer= new char[300];
	    		inputStreamReader.read(buffer);
	    		LiveWallpaperSettings.filePathSeleccionFoto1=new String(buffer);
	    		inputStreamReader.close();
	    		int pos=LiveWallpaperSettings.filePathSeleccionFoto1.lastIndexOf('.');
	    		if (pos==-1) return false;
	    		// Drops the '\0' padding left by the 300-char buffer, e.g. "/x/a.jpeg\0\0..."
	    		// becomes "/x/a.jpeg".
	    		LiveWallpaperSettings.filePathSeleccionFoto1=LiveWallpaperSettings.filePathSeleccionFoto1.replace("\0", "");
	    		return true;
    		} catch (IOException e)
    		{
    			return false;
    		}
    	  }
    	
    	/**
    	 * Day 0 copies pintaEfect0, day 1 copies pintaEfect1 and any other value copies
    	 * pintaEfect2; all four arrays must have the same length.
    	 */
    	public void actualizaEfectos()
    	{
    	    for (int i=0; i< pintaEfecto.length; i++)
    	    {
    	        if (day==0) pintaEfecto[i]= pintaEfect0[i];
    	        else if (day==1) pintaEfecto[i]= pintaEfect1[i];
    	        else pintaEfecto[i]= pintaEfect2[i];
    	    }
    	}
    		
	/**
	 * Ignores the key and re-reads every setting, which is why the constructor calls it with a
	 * null key to apply them all. A value that matches no branch leaves the earlier field value
	 * unchanged.
	 */
	@Override
    	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    	{ 
    	    String valor;
    		
    		
            //Tipo de fondo
    		valor= prefs.getString("livewallpaper_background", "1");
    		if (valor.compareToIgnoreCase("0")==0) {
    	            tipoBackgroundInt=0;
    		}else if (valor.compareToIgnoreCase("1")==0) {
    	            tipoBackgroundInt=1;
    		} else if (valor.compareToIgnoreCase("2")==0) {
    	            tipoBackgroundInt=2;
    		}
    		
		//Seleccionar día o noche
		valor= prefs.getString("livewallpaper_day", "0");
		if (valor.compareToIgnoreCase("0")==0) {
    	            day=0;
		}else if (valor.compareToIgnoreCase("1")==0) {
    	            day=1;
		} else if (valor.compareToIgnoreCase("2")==0) {
    	            day=2;
		}
		// Must come after the day is read, so that pintaEfecto matches the new day.
		actualizaEfectos(); //Para  que las luces se ajusten al día o noche

		//Seleccionar el tipo de scroll
		valor= prefs.getString("livewallpaper_scroll", "1");
		if (valor.compareToIgnoreCase("1")==0) {
    	            tipoScroll=1;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            tipoScroll=2;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            tipoScroll=3;
		}
		
    		//Luces del árbol
		treeLightsS= prefs.getString("livewallpaper_treelights", "5");
		if (treeLightsS.compareToIgnoreCase("1")==0) {
    	            treeLights=1;
		}else if (treeLightsS.compareToIgnoreCase("2")==0) {
    	            treeLights=2;
		} else if (treeLightsS.compareToIgnoreCase("3")==0) {
    	            treeLights=3;
		} else if (treeLightsS.compareToIgnoreCase("4")==0) {
    	            treeLights=4;
		} else if (treeLightsS.compareToIgnoreCase("5")==0) {
    	            treeLights=5;
		}
		
		//Forma de particulas
		valor= prefs.getString("livewallpaper_shape", "2");
		// myFairies must already exist here; the constructor creates it before the first call.
		if (valor.compareToIgnoreCase("1")==0) {
    	            myFairies.graficoParticula=0;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            myFairies.graficoParticula=1;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            myFairies.graficoParticula=2;
		} else if (valor.compareToIgnoreCase("4")==0) {
    	            myFairies.graficoParticula=3;
		}
		
		//Forma de copos de nieve
		valor= prefs.getString("livewallpaper_snow_shape", "2");
		if (valor.compareToIgnoreCase("1")==0) {
    	            snowShape=0;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            snowShape=1;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            snowShape=2;
		} else if (valor.compareToIgnoreCase("4")==0) {
    	            snowShape=3;
		}
		
		//Velocidad copos de nieve
		valor= prefs.getString("livewallpaper_snow_speed", "2");
		if (valor.compareToIgnoreCase("1")==0) {
    	            snowSpeed=0.6f;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            snowSpeed=1.0f;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            snowSpeed=1.7f;
		}
		
		//Tamaño copos de nieve
		valor= prefs.getString("livewallpaper_snow_size", "2");
		if (valor.compareToIgnoreCase("1")==0) {
    	            snowSize=0.7f;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            snowSize=1.0f;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            snowSize=1.6f;
		}
		
		//Cantidad copos de nieve
		valor= prefs.getString("livewallpaper_snow_cantidad", "4");
		// Values "1" to "4" map to 0 to 3; pintarFondo1 makes snowCantidad*6 generation calls per
		// frame, so 0 adds no new flakes.
		if (valor.compareToIgnoreCase("1")==0) {
    	            snowCantidad=0;
		}else if (valor.compareToIgnoreCase("2")==0) {
    	            snowCantidad=1;
		} else if (valor.compareToIgnoreCase("3")==0) {
    	            snowCantidad=2;
		} else if (valor.compareToIgnoreCase("4")==0) {
    	            snowCantidad=3;
		}
		
		//Música
		tipoMusic = prefs.getString("music2", "4");
		
		//Decoración del árbol
		treeDecoration= prefs.getString("livewallpaper_decoration2", "2");
		
		//Permitir polvo de hadas
		fairies1 = prefs.getBoolean("livewallpaper_fairies1", false);
		fairies2 = prefs.getBoolean("livewallpaper_fairies2", false);
		miTexto1 = prefs.getString("livewallpaper_texto1", "");
	
		// Stops any playing track whenever a setting changes.
		if (musicplaying) stopMusic();
		
		// Background modes 0 and 1 use a bundled picture; mode 2 loads the user's file through
		// cargaFoto1 at the end.
		if (tipoBackgroundInt==0) loadSprite(Grafico_foto, R.drawable.fotoejemplo);
		if (tipoBackgroundInt==1) loadSprite(Grafico_foto, R.drawable.yourphoto);
		
		// The decoration swaps sprites 32 to 38, which luzG1 values 20 to 26 select for items 0 to
		// 6. It also resets those items' hotspots, positions and amplitudes. Values other than "1"
		// to "3" keep the previous set.
		if (treeDecoration.equals("1")){
				
				loadSprite(32, R.drawable.bolaroja);
                                loadSprite(33, R.drawable.bolaroja);
                                loadSprite(34, R.drawable.bolaroja);
                                loadSprite(35, R.drawable.bolaroja);
                                loadSprite(36, R.drawable.bolaverde);
                                loadSprite(37, R.drawable.bolaverde);
                                loadSprite(38, R.drawable.bolaverde);
                
                for (int i=0;i<7;i++)
                {
                    // Each temporary array is indexed by i, so every list in these loops must hold
                    // seven entries.
                    luzHotSpotX[i]=new float []{0.5f,0.5f,0.5f, 0.5f,0.5f,0.5f,0.5f}[i];
                    luzHotSpotY[i]=new float []{0,0,0,0,0,0,0}[i];
                    luzX1[i]=new int []{425,430,333,510,384,517,401}[i];
                    luzY1[i]=new int []{247,406,486,536,330,449,540}[i];
                    luzRota1[i]=new float []{5,3,2,5,4,3,4}[i];
                }
                
                
		}else if (treeDecoration.equals("2")){
			
				loadSprite(32, R.drawable.an_1);
                                loadSprite(33, R.drawable.an_3);
                                loadSprite(34, R.drawable.an_4);
                                loadSprite(35, R.drawable.an_5);
                                loadSprite(36, R.drawable.an_2);
                                loadSprite(37, R.drawable.an_6);
                                loadSprite(38, R.drawable.an_2);
                                
                                for (int i=0;i<7;i++)
                                {
                                    luzHotSpotX[i]=new float []{0.55f,0.25f,0.45f, 0.5f,0.25f,0.55f,0.25f}[i];
                                    luzHotSpotY[i]=new float []{0.3f,0,0.3f,0.15f,0,0.3f,0}[i];
                                    luzX1[i]=new int []{425,430,333,510,384,517,401}[i];
                                    luzY1[i]=new int []{247,406,486,536,330,449,540}[i];
                                    luzRota1[i]=new float []{1,2,0,0,3,1,3}[i];
                                }
                                
			
		}else if (treeDecoration.equals("3")){
				
				loadSprite(32, R.drawable.an3_1);
                                loadSprite(33, R.drawable.an3_2);
                                loadSprite(34, R.drawable.an3_3);
                                loadSprite(35, R.drawable.an3_4);
                                loadSprite(36, R.drawable.an3_5);
                                loadSprite(37, R.drawable.an3_2);
                                loadSprite(38, R.drawable.bolita);
                                
                                
                                for (int i=0;i<7;i++)
                                {
                                    luzHotSpotX[i]=new float []{0.45f,0.33f,0.45f, 0.33f,0.4f,0.33f,0.5f}[i];
                                    luzHotSpotY[i]=new float []{0.45f,0.08f,0.33f,0.05f,0.33f,0.08f,0}[i];
                                    luzX1[i]=new int []{427,415,500, 380,360,490,    0}[i];
                                    luzY1[i]=new int []{240, 315,430,           430,550,550,2000}[i];
                                    luzRota1[i]=new float []{0,1.5f,0,1.5f,0,1.5f,1}[i];
                                }
                                
                                
			
			}
		
		// Runs last, after leerPathFoto in the constructor has set the path that cargaFoto1 reads.
		if (tipoBackgroundInt==2) cargaFoto1();
		
    	}

        
        /**
         * Order matters here. Fairies and Snow come first because the settings pass writes into
         * myFairies. Default sprites load before the settings may replace slot 0 and slots 32 to
         * 38. leerPathFoto runs before the settings pass so that a mode 2 photo can load.
         */
        TestPatternEngine()
        {
		int i;
  
		
		myFairies=new Fairies(getResources());
		mySnow=new Snow(getResources());

		// MiColor paints text; FiltroSprite paints every bitmap and carries the current alpha and
		// colour filter.
		MiColor = new Paint();
		MiColor.setAntiAlias(true);
		MiColor.setTextSize(10);
		MiColor.setARGB(255, 255, 255, 255);
		
		FiltroSprite=new Paint();
		FiltroSprite.setAntiAlias(true);
		FiltroSprite.setARGB(255, 255, 255, 255);
		
		loadSprite(Grafico_foto, R.drawable.fotoejemplo);
		loadSprite(Grafico_fondo, R.drawable.fondo);
		loadSprite(3, R.drawable.fondodelfondo);
		
		
		
		loadSprite(Grafico_hojagalleta, R.drawable.hoja);
		loadSprite(6, R.drawable.galletas);
		loadSprite(Grafico_llama, R.drawable.llama5);
		loadSprite(8, R.drawable.llama6);
		loadSprite(Grafico_luz, R.drawable.luz);
		loadSprite(10, R.drawable.luz4);
		loadSprite(11, R.drawable.luz3);
		loadSprite(Grafico_bolas, R.drawable.bolita);
		loadSprite(13, R.drawable.bolita);
		loadSprite(14, R.drawable.bolagris);
		loadSprite(15, R.drawable.galletacorazon);
		loadSprite(16, R.drawable.calcetinmarron);
		loadSprite(17, R.drawable.frutapino);
		loadSprite(18, R.drawable.adornochimenea);
		loadSprite(19, R.drawable.calcetinrojo);
		loadSprite(20, R.drawable.calcetinazul);
		loadSprite(21, R.drawable.regalo5);
		loadSprite(22, R.drawable.calcetin2);
		loadSprite(23, R.drawable.calcetin1);
		loadSprite(24, R.drawable.regalo3);
		loadSprite(25, R.drawable.regalo2);
		loadSprite(26, R.drawable.regalo1);
		loadSprite(27, R.drawable.ciervito);
		loadSprite(28, R.drawable.regalo4);
		loadSprite(29, R.drawable.vino);
		loadSprite(30, R.drawable.galletas);
                
                // Defaults for the decoration slots, replaced by onSharedPreferenceChanged when
                // the decoration is "1" to "3".
                loadSprite(32, R.drawable.bolita);
                loadSprite(33, R.drawable.bolita);
                loadSprite(34, R.drawable.bolita);
                loadSprite(35, R.drawable.bolita);
                loadSprite(36, R.drawable.bolita);
                loadSprite(37, R.drawable.bolita);
                loadSprite(38, R.drawable.bolita);

		
		
		loadSprite(Grafico_reloj, R.drawable.flechacorta);
		loadSprite(41, R.drawable.flechalarga);
		loadSprite(42, R.drawable.bolita);

		
		
		// Stores resource ids only; a player is created each time music starts.
		loadMusic(1, R.raw.jinglebells);
		loadMusic(2, R.raw.wewishyou);
		
		
		
		// Registered so that later changes re-run onSharedPreferenceChanged; onDestroy unregisters
		// it.
		mPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		
		
		leerPathFoto();
		// Applies every setting once at startup.
		onSharedPreferenceChanged(mPreferences, null);
		
                fuente=Typeface.createFromAsset(getAssets(), "sflow.ttf");
		MiColor.setTypeface(fuente);	
		 
		 // Fills the spark pool so that the frame loop never meets an empty slot.
		 for (i=0;i<particulaFuego.length;i++){
                    particulaFuego[i]=new ParticulaFuego();
                 }
                   
                 actualizaEfectos();
	}
        
        
        
        /**
         * One spark slot: creada marks it live, tiempo counts frames since it spawned, and x and y
         * are background-pixel offsets from the spark origin.
         */
        private class ParticulaFuego
	{
            boolean creada=false;
            float  x,y,vx,vy;
            int tiempo;
            float rota,vrota;
            float  size;
            
        }

      
        private SharedPreferences mPreferences;
        
        /**
         * Raw values from the last onOffsetsChanged; pintarFondo1 uses its own local xOff, not
         * this field.
         */
        float xOff=0;
		float yOff=0;
		float xS=0;
		float yS=0;
		float xP=0;
		float yP=0;
        
        
    	/**
    	 * Reads the default display and stretches the height by 100/90 with integer maths, so 1920
    	 * becomes 192000/90 = 2133. It passes the sizes to the snow and fairy systems. Because it
    	 * runs every frame, a rotation takes effect on the next frame.
    	 */
    	void initFrameParams()
    	{
    		Display display;
    		
    		DisplayMetrics dis=new DisplayMetrics();
    		
    		
    		
    		
    		display= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() ;
    		display.getMetrics(dis);
    		AnchoDevice=dis.widthPixels;
    		AltoDevice=dis.heightPixels;
    		
    		//La altura se amplía en proporción 100/90
    		AltoDevice=100*AltoDevice/90;
    		
    		if (AnchoDevice>=AltoDevice)
    		{
    			MinDevice=AltoDevice;
    			MaxDevice=AnchoDevice;
    		}else
    		{
    			MinDevice=AnchoDevice;
    			MaxDevice=AltoDevice;
    		}
    		
    		
    		
    		// Rotations 0 and 180 clear mHorizontal; 90 and 270 set it.
    		if (display.getOrientation()==Surface.ROTATION_0 || display.getOrientation()==Surface.ROTATION_180){
    			mHorizontal=false;
    		
    		}
    		else
    		{
    			mHorizontal=true;
    		}
    		
    		
    		myFairies.setCoordenadas(AnchoDevice, AltoDevice, MinDevice, MaxDevice);
    		mySnow.setCoordenadas(AnchoDevice, AltoDevice, MinDevice, MaxDevice);
    			
    	}
        
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
    		
            super.onCreate(surfaceHolder);
           
            // Without this, onTouchEvent receives no events.
            setTouchEventsEnabled(true);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Remove post to avoid unnecessary invalidations.
            mHandler.removeCallbacks(mDrawPattern);
            // Pairs with the registration in the constructor.
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
         }

        /**
         * Showing the wallpaper draws a frame, which also restarts the Handler loop; hiding it
         * removes the pending frame, so the loop stops. Music stops in both cases.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (musicplaying) stopMusic();
            if (visible) {
                drawFrame();
                
                if (fairies1){
                    // Seeds 25 screen particles each time the wallpaper becomes visible while
                    // fairies1 is on.
                    for (int i=0;i<25;i++)
                    {
                        myFairies.creaParticulaPantalla();
                    }
                }
                
            } else {
                mHandler.removeCallbacks(mDrawPattern);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            initFrameParams();
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops drawFrame from posting again if it runs after this.
            mVisible = false;
            mHandler.removeCallbacks(mDrawPattern);
            
        }
        
        
        @Override
    	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
    			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        	
    		// Launcher offsets move the scene only when usaOldOffset is set; otherwise drags set
    		// MiXOffset.
    		if (usaOldOffset) MiXOffset = xOffset;
    	    
    			xOff=xOffset;
    			yOff=yOffset;
    			xS=xOffsetStep;
    			yS=yOffsetStep;
    			
    			xP=xPixelOffset;
    			yP=yPixelOffset;
    			// Redraws at once; drawFrame cancels the pending frame before posting, so extra
    			// calls do not stack callbacks.
    			drawFrame();
    	}
        
      
        /**
         * A down event resets the travel tally activarMusica. Move events scroll, hit-test the
         * items and add to the travel. An up event toggles music only if the travel stayed under
         * 25 pixels and the finger lifts inside the central 60% of width and height.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
        	float x=event.getX();
    		float y=event.getY();
    		// Central tap zone bounds: with a width of 1080 it spans x from 216 to 864; x2 and
    		// x2Max are the same bounds on the height.
    		float ancho=AnchoDevice*0.2f;
        	float anchoMax=AnchoDevice*0.8f;
        	float x2=AltoDevice*0.2f;
        	float x2Max=AltoDevice*0.8f;
    		int i;
    		
    		
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {

            	// Taps in the outer quarters step xTest and yTest by one.
            	if (x> (AnchoDevice*3/4) ) xTest=xTest+1;
            	if (x< (AnchoDevice*1/4) ) xTest=xTest-1;
            	
            	if (y> (AltoDevice*3/4) ) yTest=yTest+1;
            	if (y< (AltoDevice*1/4) ) yTest=yTest-1;
            		
            	
                activarMusica=0;
                lastX=x;
                lastY=y;

                
                if (mVisible){
                if (fairies2)
	                {
	                	for (i=0;i<1;i++){
	                    	myFairies.creaParticula((int)x,(int)y);
	                	}
	                }
                }
                
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	
            	if (!usaOldOffset)
            	{
            		// Example: a width of 1080 and a 540-pixel drag to the right subtract 0.1,
            		// moving the view toward the left side; the result is clamped to 0..1.
            		MiXOffset-=((x-lastX)/AnchoDevice)*0.2f;
            		if (MiXOffset<0)MiXOffset=0;
            		if (MiXOffset>1) MiXOffset=1;
            	}
            	
            	
                // Hit boxes use the positions from the last drawn frame, which pintarFondo1 writes
                // into luzX1Efecto and luzY1Efecto.
                for (i=0;i<luzX1Efecto.length;i++){
                         if (!pintaEfecto[i]) continue;

			int anchoCuadro=(int)(sizeColision[i]*scaleGlobal);
                        int altoCuadro=(int)(sizeColision[i]*scaleGlobal);
                        int xx=luzX1Efecto[i];
                        int yy=luzY1Efecto[i]+(int)(desplaYColision[i]*scaleGlobal);
                        
			// Square centred below the hotspot with a half size of sizeColision*scale; for
			// example, scale 2 and size 40 give an 80-pixel half size.
			if (x> (xx-anchoCuadro) && x< (xx+anchoCuadro) && y> (yy-altoCuadro) && y< (yy+(altoCuadro)) ) 
			{	
                            // Boost example: a luzRota1 of 5 becomes 25, so the swing peaks at 50
                            // degrees and takes 100 frames to decay back to 10. Setting
                            // activarMusica to 100 keeps this gesture from toggling music.
                            luzRota1aux[i]=luzRota1[i]*4+5;
				activarMusica=100;
			}
    		
    		}
    		
    		
            	
            	if (mVisible){
            	if (fairies2)
                {
                	for (i=0;i<1;i++){
                		myFairies.creaParticula((int)x,(int)y);
                	}
                }
            	}
            	
            	
            	// Adds the horizontal plus vertical distance of this move to the travel tally.
            	activarMusica+=(int) (Math.abs(x-lastX)+Math.abs(y-lastY));
            	lastX=x;
            	lastY=y; 
            } else if (event.getAction() == MotionEvent.ACTION_UP) 
            {
            	if (activarMusica<25)
            	{	
            		if (x>ancho && x<anchoMax && y>x2 && y< x2Max)
                	{
                		musicaWallpaper();
                    	}
            	}
            }
            
            super.onTouchEvent(event);
        }
       
	    
	/**
	 * Stops the music when it is playing; otherwise it starts a non-looping track chosen by
	 * tipoMusic. In mode "4", contadorMusica 0 plays song 1, 1 plays song 2, and so on
	 * alternately.
	 */
	void musicaWallpaper()
	{

		if (musicplaying) 
		{		
			stopMusic();	
		}else
		{	
			if (tipoMusic.equals("2"))
			{
			playMusic(1,false,155);
			}else if (tipoMusic.equals("3"))
			{
	                playMusic(2,false,155);
			}else if (tipoMusic.equals("4"))
			{
	                playMusic((contadorMusica%2)+1,false,155);
	                contadorMusica=contadorMusica+1;
			}
		}

	}
            

        
	/**
	 * Locks a hardware canvas on API 26 and later, or a software canvas on older versions. It
	 * paints, posts the canvas in finally, then schedules the next frame 20 ms later only while
	 * visible. Removing before posting keeps at most one pending frame.
	 */
	void drawFrame() {
                    // Refreshed every frame so that the metrics follow display changes.
                    initFrameParams();
                    SurfaceHolder sh = this.getSurfaceHolder();
		if (Build.VERSION.SDK_INT >= 26)
		{	
			engineCanvas = null;
			try {
					engineCanvas = sh.lockHardwareCanvas();
					// lockCanvas can return null when the surface is not ready; that frame is
					// skipped but the next one is still scheduled.
					if (engineCanvas != null) {
						pintarWallpaper(engineCanvas);
					}
			} finally {
				try {

					if (engineCanvas != null) {
						sh.unlockCanvasAndPost(engineCanvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mHandler.removeCallbacks(mDrawPattern);
		        if (mVisible) {
		            mHandler.postDelayed(mDrawPattern, 1000 / 50);
		        }
		        
		        
		}
		else
		{
			engineCanvas = null;

			try {
					engineCanvas = sh.lockCanvas();
					if (engineCanvas != null) {
						pintarWallpaper(engineCanvas);
					}
			} finally {
				try {

					if (engineCanvas != null) {
						sh.unlockCanvasAndPost(engineCanvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mHandler.removeCallbacks(mDrawPattern);
		        if (mVisible) {
		            mHandler.postDelayed(mDrawPattern, 1000 / 50);
		        }
		  }
	}
    	/**
    	 * Advances the frame counter and clock fields, then paints the room with the fairy
    	 * particles on top; the save/restore pair keeps canvas state from carrying into the next
    	 * frame.
    	 */
    	void pintarWallpaper(Canvas cnv) {	
    		
    		lastTiempo=nowTiempo;
    		nowTiempo=System.currentTimeMillis();
    		contadorCiclos=contadorCiclos+1;
    		
    		
    		// Date's getHours and getMinutes give local time for the clock hands.
    		Date almanaque= new Date();
    		horaDelDia=almanaque.getHours();
    		minutoDelDia=almanaque.getMinutes();
    		
    		cnv.save();
    		pintarFondo1(cnv);
    		
    		myFairies.mueveParticulas(contadorCiclos);
    		myFairies.pintaParticulas(cnv,contadorCiclos,xxGlobal);
    		cnv.restore();
    		
    	}
    	
    	/**
    	 * Decodes the selected photo file into slot Grafico_foto, sampled down by pixel count and
    	 * rotated by its EXIF orientation. Any exception is swallowed.
    	 */
    	void cargaFoto1()
    	{
    	    try
            {
    	        removeSprite(Grafico_foto);
                // Records the path before each try, so in photo mode pintarFondo1 reloads only
                // when the selected path changes; a failed load is retried every 100 frames.
                ultimoPathCargado=new String(LiveWallpaperSettings.filePathSeleccionFoto1);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inSampleSize = 1;
                    bmOptions.inTargetDensity=EngineInDensity;
                    // This first decode only fills outWidth and outHeight.
                    bmOptions.inJustDecodeBounds = true;

                    //Solo se leen las dimensiones para saber cuánto reducir la foto
                    BitmapFactory.decodeFile(LiveWallpaperSettings.filePathSeleccionFoto1, bmOptions);


                    // Example: 1600x1200 = 1,920,000 pixels gives inSampleSize 2, and 4000x3000 =
                    // 12,000,000 gives 8. The tests run in order and each overwrites the last, so
                    // the largest threshold passed wins.
                    long numeroPixeles=bmOptions.outHeight*bmOptions.outWidth; 
                    
                    if (numeroPixeles>490000)
                    {
                        bmOptions.inSampleSize=2; //reduce a la mitad
                    }
                    if (numeroPixeles>1960000)
                    {
                        bmOptions.inSampleSize=4; //reduce a la 4 parte
                    }
                    if (numeroPixeles>4900000)
                    {
                        bmOptions.inSampleSize=6; //reduce a la 6 parte
                    }
                    if (numeroPixeles>7840000)
                    {
                        bmOptions.inSampleSize=8; //reduce a la 8 parte
                    }
                    
                    bmOptions.inJustDecodeBounds = false;

                    Sprites[Grafico_foto] = BitmapFactory.decodeFile(LiveWallpaperSettings.filePathSeleccionFoto1, bmOptions);
                    Bitmap newBitmap=Sprites[Grafico_foto];  
                    
                    ExifInterface exif = new ExifInterface(LiveWallpaperSettings.filePathSeleccionFoto1);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Log.w("ExifInteface .........", "rotation ="+orientation);
                    Log.e("orientation", orientation+"");
                    Matrix m = new Matrix();

                    // EXIF orientations 3, 6 and 8 rotate by 180, 90 and 270 degrees; any other
                    // value keeps the decoded bitmap.
                    if (orientation == 3) {
                        m.postRotate(180);
                        Log.w("in orientation",orientation+"");
                        newBitmap= Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(), m, true);
                    }
                    else if (orientation == 6) {
                        m.postRotate(90);
                      Log.e("in orientation", orientation+"");
                        newBitmap=Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(), m, true);
                    }
                    else if (orientation == 8) {
                        m.postRotate(270);
                        Log.e("in orientation", orientation+"");
                        newBitmap= Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(), m, true);
                    }
                    Sprites[Grafico_foto]=newBitmap;
                    
                    Log.w("", "Imagen cargada: "+bmOptions.outWidth+" "+bmOptions.outHeight);
                } catch (Exception e)
                {
                } 
    	}
    	
    	
    	
    	/**
    	 * Triangle wave with a 60-step period: it rises by 8 per step to 240 at step 30 and falls
    	 * back, so 25 gives 200 and 45 gives 120. A negative input gives a negative remainder,
    	 * which is clamped to 0.
    	 */
    	private int alphaCiclico1(int tiempo)
        {
          int datoper=0;
          int datoper2=tiempo%60;
          if (datoper2<30)datoper=0+datoper2*8;
          else datoper=0+(60-datoper2)*8;
          if (datoper<0){datoper=0;}
          if (datoper>255){datoper=255;}
          return datoper;
        }
        
        /**
         * Same period but between 120 and 255: it rises by 5 per step from 120 and is capped at
         * 255 from step 27 to step 33.
         */
        private int alphaCiclico2(int tiempo)
        {
          int datoper=0;
          int datoper2=tiempo%60;
          if (datoper2<30)datoper=120+datoper2*5;
          else datoper=120+(60-datoper2)*5;
          if (datoper<120){datoper=120;}
          if (datoper>255){datoper=255;}
          return datoper;
        }
        
        
        /**
         * Paints back to front: base colour, back layer sprite 3, clipped snow, photo, main
         * background, clock, lights, items, the day-1 cookie group, flames and sparks. Every
         * position is a background-pixel coordinate times scale, with x measured from column 643
         * and shifted by the scroll offset xOff.
         */
        void pintarFondo1(Canvas cnv) { 
    	    int i=0;
    	    int xOff=0;
    		float px=0,py=0;
    		float escalaLuz=0;
    		int d=0,d0=0;
    		int xxx=0,yyy=0;
		double scale=1;
    		
    		cnv.drawColor(0xFFD1B180);
            
            // In mode 2 a changed path reloads the photo, and every 100 frames a load whose slot
            // is still null is retried.
            if (ultimoPathCargado!=null && LiveWallpaperSettings.filePathSeleccionFoto1!=null)
            {
                if (tipoBackgroundInt==2 && ultimoPathCargado.compareTo(LiveWallpaperSettings.filePathSeleccionFoto1)!=0) 
                {
                    cargaFoto1();
                  
                }
                
                if (contadorCiclos%100==0)
                {
                  if (LiveWallpaperSettings.filePathSeleccionFoto1.length()>5 && tipoBackgroundInt==2 && Sprites[Grafico_foto]==null){                    
                     cargaFoto1();
                  }
                }
            }
            
	    	double wFondo=854;
	    	double hFondo=854;
	    	try
	    	{
	    		// If slot 2 is empty, the 854x854 defaults keep the scale usable and the canvas is
	    		// filled blue.
	    		wFondo=Sprites[Grafico_fondo].getWidth();
	    		hFondo=Sprites[Grafico_fondo].getHeight();
	    	}catch (Exception e){cnv.drawColor(0xFF000088); }
	    	    	
	    	// Fits the background height to AltoDevice; for example, a height of 1000 with
	    	// AltoDevice 2133 gives a scale of 2.133.
	    	scale=(double)(AltoDevice)/(double)(hFondo);
	    	
	    	// Closes 10% of the gap each frame, so the scroll glides after a drag ends.
	    	MiXOffsetAux=(MiXOffsetAux*0.9f+MiXOffset*0.1f);
                
                
                // The fixed scroll modes override the eased value on every frame.
                if (tipoScroll==2) MiXOffsetAux=0.24f;
                if (tipoScroll==3) MiXOffsetAux=0.64f;
	    		
	    	//Desplazamiento horizontal del fondo según el scroll
	    	if (scale*wFondo-AnchoDevice>10) xOff=-(int)((MiXOffsetAux-0.5f)*(scale*wFondo-AnchoDevice));
	    	else xOff=0;
	    	
	    	// Example: scale 2, a background width of 1280 and a 1080 screen leave 1480 pixels of
	    	// overhang, and a MiXOffsetAux of 0.75 gives an xOff of -370, showing the right side.
	    	// An overhang of 10 pixels or less pins xOff at 0.
	    	xxFondoGlobal=xOff;
	    	scaleGlobal=scale;
	    	
	    	// Hotspot (0.5, 0) puts the layer's top centre at the screen centre plus xOff.
	    	draw3DSpriteTr(3, AnchoDevice/2+xOff,0, 0, 0, 0, (float)scale, (float)scale, 0.5f, 0);
	    	
	    	// Snow is clipped to 640 background pixels on each side of the centre.
	    	int nieveMinX=AnchoDevice/2+xOff+(int)(scale*(-640));
              	int nieveMaxX=AnchoDevice/2+xOff+(int)(scale*640);
                int nieveArriba=0;           
               int nieveAbajo=AltoDevice;
               
               cnv.save();
               cnv.clipRect(new RectF(nieveMinX,nieveArriba,nieveMaxX,nieveAbajo));
            if (snowCantidad>0){
		// Shape 3 picks one of shapes 0 to 2 at random each frame, since (int)(random*2.95) is at
		// most 2.
		int snowShapeX=snowShape;
		if (snowShapeX==3)
                {
                    snowShapeX=(int)(Math.random()*2.95);
                }
            	int limP=snowCantidad*6;
            	for (i=0;i<limP;i++){
            		mySnow.generaParticulas(contadorCiclos,snowShapeX);
            	}
            }

            	// Move and paint run even when snowCantidad is 0, so existing flakes keep falling.
            	mySnow.mueveParticulas(contadorCiclos,snowSpeed);
            	mySnow.pintaParticulas(cnv, snowSize*(float)scaleGlobal);
              
                cnv.restore();
                
               try
                {
                    if ((tipoBackgroundInt==0 || tipoBackgroundInt==1) || tipoBackgroundInt==2)
                    {
                      try
                      {
                        // The photo offsets are measured from the background centre and from the
                        // screen bottom. escalaFoto fits the smaller of 70% of the width and the
                        // height to 114 background pixels; a 1000x800 photo uses 700, giving
                        // scale*114/700.
                        int fotoX=(int)(scale*(-468));
                        int fotoY=AltoDevice-(int)(scale*(705));
                        
                        int ww=Sprites[Grafico_foto].getWidth();
                        int hh=Sprites[Grafico_foto].getHeight();
                        int tamMinimo=ww*70/100;
                        float escalaFoto=(float)scaleGlobal*114.0f/(tamMinimo<hh?(float)tamMinimo:(float)hh);
                        
               
               // Drawn before the main background, so that sprite paints over it.
               draw3DSpriteTr(Grafico_foto, AnchoDevice/2+xxFondoGlobal+fotoX,fotoY, -3,10,-16, escalaFoto,escalaFoto,0.5f,0.5f);
               setAlpha(255);
                      }catch (Exception e)
                      {
                      }
                    }
                    
                	draw3DSpriteTr(Grafico_fondo, AnchoDevice/2+xOff,0, 0, 0, 0, (float)scale, (float)scale, 0.5f, 0);
                    
                	//Reloj
                	px_e1=AnchoDevice/2+xOff+(int)(124*scale);
                	py_e1=0+(int)(278*scale);
                	
                	// The hour hand angle is -(hour*30 + minute/2) degrees with integer division,
                	// so 3:30 gives -105; the minute hand uses -minute*6, so 30 minutes give -180.
                	draw3DSpriteTr(Grafico_reloj, (int)px_e1, (int)py_e1, 0, 0, -horaDelDia*30-minutoDelDia/2, (float)scale, (float)scale, 0.3f,0.6f);
                	draw3DSpriteTr(41, (int)px_e1, (int)py_e1, 0, 0, -minutoDelDia*6, (float)scale, (float)scale, 0.28f,0.72f);
                	draw3DSpriteTr(42, (int)px_e1, (int)py_e1, 0, 0, 0, (float)scale, (float)scale, 0.35f,0.42f);

               // Filter and alpha live on the shared FiltroSprite, so each block resets them
               // before the next one draws.
               resetColorFilterMulAdd();
               setAlpha(255);
               
                int nLuces=luzData.length/4;
                // Light mode 1 skips the whole loop.
                if (treeLights>1){
				for (i=0;i<nLuces;i++)
				{
					if (treeLights==2) setColorFilterMulAdd (0xffff3333,0);
					else if (treeLights==3) setColorFilterMulAdd (0xff3333ff,0);
					else if (treeLights==4) setColorFilterMulAdd (0xffffffb8,0);
					else if (treeLights==5) setColorFilterMulAdd (luzMulticolor[i%5],0);
					// A phase offset of 10 per light keeps neighbouring lights out of step; adding
					// frame*2 completes one cycle every 30 frames.
					d=alphaCiclico1(i*10+(int)(contadorCiclos*2));
                                        setAlpha(d);
					
					// luzData holds groups of four: x and y in background pixels, with x measured
					// from column 643 as the horizontal centre, and size in percent (100 makes
					// escalaLuz equal scale). The fourth value is not read here.
					xxx=AnchoDevice/2+xOff+(int)((luzData[i*4+0]-643)*scale);
					yyy=(int)(luzData[i*4+1]*scale);
					escalaLuz=(float)scale*(luzData[i*4+2]*0.01f);
					draw3DSpriteTr(11, xxx,yyy, 0, 0, 0, escalaLuz, escalaLuz, 0.5f,0.5f);
					// A smaller, brighter core is drawn with an alpha between 127 and 247.
					setAlpha(127+d/2);
					draw3DSpriteTr(11, xxx,yyy, 0, 0, 0, escalaLuz*0.4f, escalaLuz*0.5f, 0.5f,0.5f);
				}
			}
                
			resetColorFilterMulAdd();
			setAlpha(255);
                
                
                // The loop bound is luzX1.length for all the parallel item arrays.
                for (i=0;i<luzX1.length;i++)
                {
                    if (!pintaEfecto[i]) continue;
                    xxx=AnchoDevice/2+xOff+(int)((luzX1[i]-643.0)*scale);
                    yyy=(int)(luzY1[i]*scale);
                    // Stored for onTouchEvent even for items that do not swing.
                    luzX1Efecto[i]=xxx;
                    luzY1Efecto[i]=yyy;
                    if (!tieneEfecto[i]){
                        draw3DSpriteTr(luzG1[i]+Grafico_bolas, xxx,yyy, 0, 0, 0, (float)scale, (float)scale, luzHotSpotX[i],luzHotSpotY[i]);
                    }else
                    {
                                //Balanceo de los adornos; al tocarlos se balancean más y se va amortiguando
                                double tiempoPiv=(contadorCiclos+i*6)*0.16;
                                
                                // Each item's phase is shifted by 6 frames per index; for item 3
                                // at frame 100 the sine argument is (100+18)*0.16 = 18.88.
                                float rotaAux=luzRota1[i];
                                if (luzRota1aux[i]>luzRota1[i])
                                    {
                                        rotaAux=luzRota1aux[i];
                                        luzRota1aux[i]=luzRota1aux[i]-0.2f;
                                    }
                                
                                // The angle is twice the amplitude times the sine, so a rotaAux of
                                // 5 swings ±10 degrees about the hotspot.
                                draw3DSpriteTr(luzG1[i]+Grafico_bolas, xxx,yyy, 0, 0, rotaAux*2.0f*(float)Math.sin(tiempoPiv), (float)scale, (float)scale, luzHotSpotX[i],luzHotSpotY[i]);
                    }
		}
                 resetColorFilterMulAdd();
                 setAlpha(255);
                }catch (Exception e)
                {
                    // Any exception in this block, such as an empty sprite slot, floods the canvas
                    // with dark blue and covers what has been drawn so far.
                    cnv.drawColor(0xFF000022);
                }
                
                // Day mode 1 adds the cookie group and the user's text, centred just below sprite
                // 5.
                if (day==1)
                {
                	px_e1=AnchoDevice/2+xOff+(int)(-239*scale);
                	py_e1=0+(int)(712*scale);
                	draw3DSpriteTr(Grafico_hojagalleta, (int)px_e1, (int)py_e1, 0, 0, 0, (float)scale, (float)scale, 0.5f,0.5f);
                      if (miTexto1.length()>0)  
	                {
                    	  MiColor.setARGB(255, 0, 0, 0);
                    	  MiColor.setTextSize((float) (16*scale));
	    	    		MiColor.setTextAlign(Paint.Align.CENTER);
	    	    		MiColor.setFakeBoldText(true);
	    	    		cnv.drawText(miTexto1,px_e1-4*(float)scale, py_e1+26*(float)scale,MiColor);
	                }
                	
                	px_e1=AnchoDevice/2+xOff+(int)(-151*scale);
                	py_e1=0+(int)(710*scale);
                	draw3DSpriteTr(6, (int)px_e1, (int)py_e1, 0, 0, 0, (float)scale, (float)scale, 0.5f,0.5f);
                } 
                
                
                //Llamas de la chimenea
                setAlpha(225);
                // The tint multiplies the flame colours; alpha 225 applies to the first two flames
                // and 255 to the other two.
                setColorFilterMulAdd(0xffffffbb,0);
                
                float variacion=0;
                float variacionY=0;
                float giroLlama=0;
                
                px=AnchoDevice/2+xOff+(int)(304*scale);
                py=(int)(616*scale);
                // Two sines at unrelated rates give an irregular flicker, and the modulo keeps the
                // sine argument bounded. Width wobbles up to ±23% and height up to ±14%, while
                // hotspot (0.5, 1) keeps the flame's base fixed.
                variacion=1.0f+(float)(0.12f*Math.sin((contadorCiclos%100000)*0.17))+(float)(0.11f*Math.sin((contadorCiclos%100000)*0.13));
                variacionY=1.0f+(float)(0.14f*Math.sin((contadorCiclos%100000)*0.11));
                giroLlama=(float)(5.0*Math.sin((contadorCiclos%100000)*0.05))+(float)(2.0*Math.sin((contadorCiclos%100000)*0.07));
                draw3DSpriteTr(Grafico_llama, (int)px,(int)py, 0, 0, giroLlama , (float)scaleGlobal*0.16f*variacion,  (float)scaleGlobal*0.16f*variacionY , 0.5f, 1.0f);
                
                px=AnchoDevice/2+xOff+(int)(261*scale);
                py=(int)(613*scale);
                variacion=1.0f+(float)(0.12f*Math.sin((contadorCiclos%100000)*0.06))+(float)(0.11f*Math.sin((contadorCiclos%100000)*0.19));
                variacionY=1.0f+(float)(0.14f*Math.sin((contadorCiclos%100000)*0.09));
                giroLlama=(float)(4.0*Math.sin((contadorCiclos%100000)*0.06))+(float)(2.5*Math.sin((contadorCiclos%100000)*0.08));
                draw3DSpriteTr(Grafico_llama, (int)px,(int)py, 0, 0, giroLlama , (float)scaleGlobal*0.16f*variacion,  (float)scaleGlobal*0.16f*variacionY , 0.5f, 1.0f);
                
                 setAlpha(255);
                px=AnchoDevice/2+xOff+(int)(238*scale);
                py=(int)(627*scale);
                variacion=1.0f+(float)(0.12f*Math.sin((contadorCiclos%100000)*0.12))+(float)(0.13f*Math.sin((contadorCiclos%100000)*0.15));
                variacionY=1.0f+(float)(0.14f*Math.sin((contadorCiclos%100000)*0.08));
                giroLlama=(float)(4.0*Math.sin((contadorCiclos%100000)*0.04))+(float)(3.0*Math.sin((contadorCiclos%100000)*0.09));
                draw3DSpriteTr(Grafico_llama, (int)px,(int)py, 0, 0, giroLlama , (float)scaleGlobal*0.16f*variacion,  (float)scaleGlobal*0.16f*variacionY, 0.5f, 1.0f);
                
                setAlpha(255);
                px=AnchoDevice/2+xOff+(int)(294*scale);
                py=(int)(635*scale);
                variacion=1.0f+(float)(0.12f*Math.sin((contadorCiclos%100000)*0.07))+(float)(0.11f*Math.sin((contadorCiclos%100000)*0.09));
                variacionY=1.0f+(float)(0.14f*Math.sin((contadorCiclos%100000)*0.12));
                giroLlama=(float)(5.0*Math.sin((contadorCiclos%100000)*0.07))+(float)(2.0*Math.sin((contadorCiclos%100000)*0.06));
                draw3DSpriteTr(Grafico_llama, (int)px,(int)py, 0, 0, giroLlama , (float)scaleGlobal*0.16f*variacion,  (float)scaleGlobal*0.16f*variacionY , 0.5f, 1.0f);
                
                resetColorFilterMulAdd();
                setAlpha(255);
                
                
                //Chispas del fuego
                setAlpha(200);
		// At most 8 sparks spawn per frame, and only on even frames, taken from free slots in the
		// pool.
		int chispasPorCrear=8;
		for (i=0;i<particulaFuego.length;i++)
		{
	            ParticulaFuego chispa=particulaFuego[i];
	            
	              if (chispasPorCrear>0 && !chispa.creada ) {
	                if (contadorCiclos%2==0){
	                chispasPorCrear=chispasPorCrear-1;
	                chispa.creada=true;
	                // Spawn offsets are in background pixels around (142, 533); a vy between -3
	                // and -2 drives sparks upward.
	                chispa.x=(float)(Math.random()*60-30);
	                chispa.y=(float)(Math.random()*5-3);
	                chispa.vx=(float)(Math.random()*2-1);
	                chispa.vy=(float)(Math.random()*1-3);
	                chispa.tiempo=(int)(Math.random()*10);
	                chispa.rota=0;
	                chispa.vrota=(float)(Math.random()*8-4);
	                chispa.size=(float)(0.15+Math.random()*0.22);
	                }
		          }
	    	        
		  if (chispa.creada){
        		     chispa.rota=chispa.rota+chispa.vrota;
                     chispa.x=chispa.x+chispa.vx;
                     chispa.x=chispa.x*0.97f;
                     chispa.y=chispa.y+chispa.vy;
                     chispa.size=chispa.size*0.92f;
                     chispa.tiempo=chispa.tiempo+1;
                       
                       // A spark is freed once tiempo passes 18 but is still drawn on that frame;
                       // its alpha of 120 - 3*tiempo ends at 63 when tiempo reaches 19.
                       if (chispa.tiempo>18){chispa.creada=false;}
                       d0=120-chispa.tiempo*3;
		
		  setAlpha(d0);
		  draw3DSpriteTr(8, AnchoDevice/2+xOff+(int)((chispa.x+142)*scale),(int)((chispa.y+533)*scale), 0, 0, chispa.rota, (float)scale*chispa.size,(float)scale*chispa.size, 0.5f, 0.8f);
		  }
               
	    	}
		resetColorFilterMulAdd();
		setAlpha(255);
		
		
		// Restores the MiColor defaults after the daytime text changed its size, colour and
		// alignment.
		MiColor.setTextSize(20);
    		MiColor.setARGB(255, 255, 255, 255);
    		MiColor.setTextAlign(Paint.Align.LEFT);

        }
        
        
    	/**
    	 * Replaces a slot with a blank ARGB_8888 bitmap of w by h, returning false if the
    	 * allocation throws.
    	 */
    	public boolean createSprite(int sprite, int w, int h)
	    {
	    	try
	    	{
	    		removeSprite(sprite);
	    		Sprites[sprite]=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    	}
	    	catch (Exception e)
	    	{
	    		return false;
	    	}
	    	return true;	
	    }
        
        /**
         * Fills count consecutive slots starting at sprite and stops at the first failure, leaving
         * the earlier slots created.
         */
        public boolean createSprites(int sprite, int count, int w, int h)
	    {
    		for (int i=0;i<count;i++){
    			if (createSprite(sprite+i, w,h)==false) return false;
    		}
    		return true;
	    }
        
        /**
         * Recycles the bitmap but keeps the reference in its slot; an empty slot throws inside the
         * try and returns false.
         */
        public boolean removeSprite(int sprite)
    	{
    	     try
    	    {
    		if (Sprites[sprite].isRecycled()==false) Sprites[sprite].recycle();   
    	    	return true;
    	    }catch (Exception e)
    	    {
    		    return false;
    	    }
    	}
    	
        public int getSpriteWidth(int sprite)
    	{
    		return Sprites[sprite].getWidth();
    	}
	    
    	public int getSpriteHeight(int sprite)
    	{
    		return Sprites[sprite].getHeight();
    	}
    	
    	// Use R.drawable.<name>
    	public boolean loadSprite(int sprite, int grafico)
	    {
	    	try
	    	{
	    		removeSprite(sprite);
	    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            	// Decodes for a fixed target density of 240, so a sprite's pixel size does not
	            	// depend on the device; pintarFondo1 does the screen scaling.
	            	bmOptions.inTargetDensity = EngineInDensity;
	    		// decodeResource returns null for undecodable data, leaving the slot empty instead
	    		// of throwing.
	    		Sprites[sprite]=BitmapFactory.decodeResource(getResources(), grafico, bmOptions);
	    	}
	    	catch (Exception e)
	    	{
	    		return false;
	    	}
	    	return true;
	    }
        
        // Use R.drawable.<name>
    	public boolean loadSprite4444(int sprite, int grafico)
	    {
	    	try
	    	{
	    		removeSprite(sprite);
	    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            	bmOptions.inTargetDensity = EngineInDensity;
	            // ARGB_4444 uses half the bytes per pixel of ARGB_8888.
	            bmOptions.inPreferredConfig=Bitmap.Config.ARGB_4444;
	    		Sprites[sprite]=BitmapFactory.decodeResource(getResources(), grafico, bmOptions);
	    	}
	    	catch (Exception e)
	    	{
	    		return false;
	    	}
	    	return true;
	    }
    	
    	
    	
    	public boolean loadScaledSprite(int sprite, int grafico, int scaledSize)
    	{
    		try
    		{
    			removeSprite(sprite);
    			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inSampleSize divides each side, so 2 keeps a quarter of the pixels.
            bmOptions.inSampleSize = scaledSize;
            bmOptions.inTargetDensity = EngineInDensity;
            Sprites[sprite] = BitmapFactory.decodeResource(getResources(), grafico, bmOptions);
    		
    		}catch (Exception e)
	    	{
    			return false;
    		}
    		return true;
    	}
    	
    	Fairies myFairies;
    	Snow mySnow;
    	
    	
    	/**
    	 * Draws the bitmap unscaled with its top-left at (x, y), using the alpha and filter
    	 * currently set on FiltroSprite.
    	 */
    	public void drawSprite(int sprite, int x, int y)
    	{	
    		engineCanvas.drawBitmap(Sprites[sprite], x, y, FiltroSprite);
    	}
    
    	public void drawSprite(int sprite, int x, int y, int align)
    	{	
    		// Example: POS_CENTER with a 100x60 bitmap at (200, 200) draws from (150, 170).
    		switch (align)
    		{
    	        // POS_UP_LEFT and any other code draw from the top-left.
    	        case POS_UP_RIGHT: x=x-Sprites[sprite].getWidth();break;
    	        case POS_DOWN_LEFT: y=y-Sprites[sprite].getHeight();break;
    	        case POS_DOWN_RIGHT: x=x-Sprites[sprite].getWidth(); y=y-Sprites[sprite].getHeight(); break;
    	        case POS_CENTER: x=x-Sprites[sprite].getWidth()/2; y=y-Sprites[sprite].getHeight()/2; break;
    	        case POS_UP_CENTER: x=x-Sprites[sprite].getWidth()/2;break;
    	        case POS_DOWN_CENTER: x=x-Sprites[sprite].getWidth()/2; y=y-Sprites[sprite].getHeight();break;
    		}
    		
    		drawSprite(sprite, x, y);
    	}
    	
    	Camera 	mCamera=new Camera();
    	Matrix mMatrix=new Matrix();
    	
	    //Draw a 3D image, able to rotate on X,Y,Z as well as scale (ScaleX, ScaleY) and set a position Px and Py
    	public void draw3DSpriteTr(int sprite, int x, int y, float PlusRotateX, float PlusRotateY, float PlusRotateZ, float MultScaleX, float MultScaleY, float offsetCrossX, float offsetCrossY)
        {
    		int xAux;
    		int yAux;
    		int width=Sprites[sprite].getWidth();
    		int height=Sprites[sprite].getHeight();
    		
    		// Camera save and restore keep rotations from piling up across calls; getMatrix
    		// captures them before the restore.
    		mCamera.save();
    		mCamera.rotateX(PlusRotateX);
    		mCamera.rotateY(PlusRotateY);
    		mCamera.rotateZ(PlusRotateZ);
    		mCamera.getMatrix(mMatrix);
    		mCamera.restore();
    		
    		xAux=(int) (offsetCrossX*(float)(width));
    		yAux=(int) (offsetCrossY*(float)(height));
    		// The order moves the hotspot to the origin, applies the rotation and the scale, then
    		// moves the hotspot to (x, y), so both pivot on the hotspot. Example: a 200x100 bitmap
    		// with hotspot (0.5, 1) at scale 2 placed at (300, 400) has its top-left at (100,
    		// 200).
    		mMatrix.preTranslate(-xAux,-yAux);
    		mMatrix.postScale(MultScaleX, MultScaleY);
    		mMatrix.postTranslate(x,y);
    		
    		engineCanvas.drawBitmap(Sprites[sprite], mMatrix, FiltroSprite);
        }
    	
    	/**
    	 * Same placement as draw3DSpriteTr but without rotation; the camera holds no rotation here
    	 * because draw3DSpriteTr always restores it.
    	 */
    	public void draw3DSpriteFast(int sprite, int x, int y, float MultScaleX, float MultScaleY, float offsetCrossX, float offsetCrossY)
        {
    		int xAux;
    		int yAux;
    		int width=Sprites[sprite].getWidth();
    		int height=Sprites[sprite].getHeight();
    		
    		mCamera.getMatrix(mMatrix);
    		
    		xAux=(int) (offsetCrossX*(float)(width));
    		yAux=(int) (offsetCrossY*(float)(height));
    		//Centramos el punto
    		mMatrix.preTranslate(-xAux,-yAux);
    		//hacemos un escalado en función del centro del punto (center on cross)
    		mMatrix.postScale(MultScaleX, MultScaleY);
    		//volvemos a llevar el punto a la coordenadas origen para mover la imagen
    		mMatrix.postTranslate(x,y);
    		
    		engineCanvas.drawBitmap(Sprites[sprite], mMatrix, FiltroSprite);
        }
    	
    	
    	
        public void setColor(int a, int r,int g,int b)
        {
    		MiColor.setARGB(a, r, g, b);
        }
        
    	public void setColor(int color)
    	{
    		// Splits a packed ARGB int; 0x80FF0000 gives alpha 128 and red 255.
    		MiColor.setARGB((color>>24)&0xff, (color>>16)&0xff, (color>>8)&0xff, color&0xff);
    	
    	}
    	
    public void setColorFilterMulAdd(int MaA,int MuR,int MuG,int MuB,int AdR,int AdG)
    {
    	// Packs the first three arguments into the multiplier and the last three into the added
    	// colour, as red, green and blue bytes; 1, 2, 3 give 0x010203, and values above 255 spill
    	// into the next byte.
    	int color1=((MaA*0x100)*0x100+MuR*0x100+MuG);
    	int color2=((MuB*0x100)*0x100+AdR*0x100+AdG);
      	
    	LightingColorFilter f = new LightingColorFilter(color1, color2);
      	FiltroSprite.setColorFilter(f);   
        
    }
    
    /**
     * LightingColorFilter multiplies each RGB channel by color1's channel over 255 and adds
     * color2's; 0xffff3333 keeps red and cuts green and blue to 0x33/0xff of their value.
     */
    public void setColorFilterMulAdd(int color1, int color2)
    {
    	LightingColorFilter f=new LightingColorFilter(color1, color2);
     	FiltroSprite.setColorFilter(f);   
    }
    
    public void setColorFilterMul(int color1)
    {
    	LightingColorFilter f = new LightingColorFilter(color1, 0);
     	FiltroSprite.setColorFilter(f); 
    }
    
    /**
     * Alpha on the shared paint applies to every later sprite draw until it is set again.
     */
    public void setAlpha(int alpha)
    {
    	FiltroSprite.setAlpha(alpha);
    }
    public void resetColorFilterMulAdd()
    {
    	
    	FiltroSprite.setColorFilter(null);   
    }
        public void setAntialias(boolean AA)
        {
    		MiColor.setAntiAlias(AA);
        }

    	private Paint MiColor;
    	private Paint FiltroSprite;
    	Typeface fuente;
        
    	
    	
    	//Música

        public boolean loadMusic(int song, int res)
    	{
            // Song numbers 0 to 4 fit the Music array; any other number throws and returns false.
            try
            {
            	Music[song]=res;
            }catch (Exception e)
            {
                    return false;
            }
            return true;
    	}
        
       /**
        * Releases any current player, creates one for Music[song] and starts it with the volume
        * and looping flag as given.
        */
       public void playMusic(int song, boolean loop,int MaxVol)
    	{
        	try{   
        		// Releases the current track first, so only one track plays at a time. Only
        		// IllegalStateException is caught here.
        		if (musicplaying) this.mPlayer.release();  //solo puede haber una musica
        		
        		this.mPlayer=MediaPlayer.create(getBaseContext(), Music[song]); 
        		mPlayer.setVolume((float)MaxVol,(float)MaxVol);
        		mPlayer.setLooping(loop);
        		mPlayer.start();
        		musicplaying=true;
        	}
    		catch (IllegalStateException e)
    		{
    			e.printStackTrace();
    		}
    	}

       /**
        * Releases the player only when a track is marked as playing, and clears the flag in every
        * case, so the next musicaWallpaper call starts a track.
        */
       public void stopMusic ()
    	{
    		if (musicplaying) mPlayer.release();
    		musicplaying=false;
    	}

        
    }
}
