/*
 * Simulates and draws falling snow from a fixed pool of 450 particles. Each generaParticulas call
 * starts at most one flake just above the top edge. mueveParticulas moves every active flake by
 * its own speed plus a shared, time-varying wind, wraps it horizontally, and frees it once it
 * passes 70% of the height. pintaParticulas draws each active flake with a Camera/Matrix
 * transform, scaled by its fall speed. setCoordenadas must supply the screen size before use,
 * since the defaults are 100 by 100.
 */
package prinelix.livewallpaper19free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Snow 
{
	/**
	 * Flakes use slot snowShape + Grafico_particula, so shape 0 draws slot 1 and shape 2 draws
	 * slot 3; the constructor loads only slots 1 to 3.
	 */
	private static final int MaxSprites = 10;
	private Bitmap[] Sprites = new Bitmap[MaxSprites];
	
	/**
	 * Used as inTargetDensity, so sprites are decoded to 240 dpi whatever the device density.
	 */
	private int EngineInDensity = 240;
	private Resources r = null;

	private Paint MiColor;
	private Paint FiltroSprite;
	/**
	 * Scales both a flake's own drift vx and the shared wind.
	 */
	private float fuerzaViento = 0.4f;
	private float vientoNieve = 0;
	private int AnchoDevice = 100;
	private int AltoDevice = 100;
	private int MaxDevice = 100;
	private int MinDevice = 100;
	
	  
	public void setCoordenadas(int new_ancho, int new_alto, int new_min, int new_max)
	{
		this.AnchoDevice = new_ancho;
		this.AltoDevice = new_alto;
		this.MinDevice = new_min;
		this.MaxDevice = new_max;
	}
	
	/**
	 * Each channel is truncated from random*255, so it falls in 0 to 254, e.g. 0.5 gives 127
	 * (0x7f). Alpha is always 0xff.
	 */
	public int getRandomColor256()
	{
		int r = 0xff000000;
		double randomNumber = Math.random();
		r = r | ((int)(randomNumber*255)<<16);
		randomNumber = Math.random();
		r = r | ((int)(randomNumber*255)<<8);
		randomNumber = Math.random();
		r = r | ((int)(randomNumber*255));
		return r;
	}
	
	private class Particula
	{
		float x;
		float y;
		float vx;
		float vy;
		boolean creada = false;
		int snowShape;
		int tiempo;
		float sizeH;
		
		public Particula()
		{
			
		}
	}

	public static final int MAXIMO_PARTICULAS = 450;
	/**
	 * The loops cover only this many slots; in this class it stays at 450.
	 */
	private int numeroParticulasActual = MAXIMO_PARTICULAS;
	
	Particula particula[] = new Particula[MAXIMO_PARTICULAS];
	private int lastParticulaCreada = 0;
	
	// creates at most one particle in the next free slot
	void generaParticulas(long tiempo, int snowShape)
	{
		int i = 0;
		
		while(i < numeroParticulasActual) {
			// The scan resumes after the last slot used, so slots are reused in turn. After one
			// full lap of 450 busy slots, nothing is created.
			lastParticulaCreada = (lastParticulaCreada+1)%MAXIMO_PARTICULAS;
			if(!particula[lastParticulaCreada].creada) {
				particula[lastParticulaCreada].snowShape = snowShape;
				particula[lastParticulaCreada].x = (float)Math.random()*AnchoDevice;
				// Each flake starts 10 px above the top, with vx in [-1, 1) and vy in [6, 15).
				particula[lastParticulaCreada].y = -10;
				particula[lastParticulaCreada].vx = (float)Math.random()*2-1;
				particula[lastParticulaCreada].vy = (float)Math.random()*9+6;
				particula[lastParticulaCreada].creada = true;
				break;
			}
			i++;
		}
	}
	
	void mueveParticulas(long tiempo, float velocidad)
	{

		vientoNieve = 0;
	
		// The three sines add up to a wind between -3 and 3. It is multiplied by vy, so faster
		// flakes drift further, e.g. vy 10 and wind 2 give 10*2*0.4 = 8 px per step.
		vientoNieve += (float)Math.sin((double)tiempo*0.017f);
		vientoNieve += (float)Math.sin((double)tiempo*0.013f);
		vientoNieve += (float)Math.sin((double)tiempo*0.007f);

		for(int i=0;i<numeroParticulasActual;i++)
		{
			if(particula[i].creada)
			{
				particula[i].x += particula[i].vx* fuerzaViento;
				particula[i].y += particula[i].vy * velocidad;
				particula[i].x += vientoNieve* particula[i].vy * fuerzaViento;
				
				// Wraps by width + 10, e.g. with width 100, x = -12 becomes 98.
				if(particula[i].x < (-10))
					particula[i].x+=(AnchoDevice+10);
				else if(particula[i].x > (AnchoDevice+10))
					particula[i].x-=(AnchoDevice+10);

				// A flake is freed below 70% of the height, using integer maths, e.g. 1920 * 7 /
				// 10 = 1344. Its slot can then be reused.
				if(particula[i].y > ((7*AltoDevice)/10))
				{
					particula[i].creada = false;
				}
			}
		}
		
	}
	
	void pintaParticulas(Canvas canvas, float factorPantalla)
	{
		for(int i=0;i<numeroParticulasActual;i++)
		{
			if(particula[i].creada)
			{
				// Size grows with fall speed, from vy 6 (0.21) to vy 15 (0.525), before the screen
				// factor. The rotation i*17 degrees is fixed for each slot.
				float scale = particula[i].vy * 0.035f;
				scale *= factorPantalla;
				draw3DSpriteTr(canvas, particula[i].snowShape+Grafico_particula, (int)particula[i].x,
						(int)particula[i].y, 0, 0, i*17, scale, scale, 0.5f, 0.5f);
			}
		}
	}
	/**
	 * Returns false when the call throws, e.g. on an empty slot whose bitmap is null.
	 */
	public boolean removeSprite(int n)
	{
		try
		{
			if(Sprites[n].isRecycled() == false)
				Sprites[n].recycle();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public int getSpriteWidth(int n)
	{
		return Sprites[n].getWidth();
	}
	
	public int getSpriteHeight(int n)
	{
		return Sprites[n].getHeight();
	}
	
	public boolean loadSprite(int n, int id)
	{
		try
		{
			// The old bitmap in the slot is recycled before a new one replaces it.
			removeSprite(n);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inTargetDensity = EngineInDensity;
			Sprites[n] = BitmapFactory.decodeResource(r, id, opts);
			return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}

	/**
	 * Every draw call reuses this matrix and camera, so drawing must happen on one thread at a
	 * time.
	 */
	Matrix mMatrix = new Matrix();
	Camera mCamera = new Camera();

	public void draw3DSpriteTr(Canvas canvas,int n, int x, int y, float rx, 
			float ry, float rz, float scalex, float scaley, float p_x, float p_y)
	{
		int wd = Sprites[n].getWidth();
		int hg = Sprites[n].getHeight();

		// save and restore stop rotations from building up over calls. The matrix moves the pivot
		// (p_x and p_y as fractions of the size, 0.5 being the centre) to the origin, then
		// rotates, scales and moves it to (x, y).
		mCamera.save();
		mCamera.rotateX(rx);
		mCamera.rotateY(ry);
		mCamera.rotateZ(rz);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		mMatrix.preTranslate(-(int)((float)wd*p_x),-(int)((float)hg*p_y));
		mMatrix.postScale(scalex, scaley);
		mMatrix.postTranslate(x, y);
		canvas.drawBitmap(Sprites[n], mMatrix, FiltroSprite);
	}

	public void draw3DSpriteFast(Canvas canvas,int n, int x, int y, float scalex, float scaley,
			float p_x, float p_y)
	{
		int wd = Sprites[n].getWidth();
		int hg = Sprites[n].getHeight();

		// Uses the camera's current matrix with no rotation added; otherwise it works like
		// draw3DSpriteTr.
		mCamera.getMatrix(mMatrix);
		
		mMatrix.preTranslate(-(int)((float)wd*p_x),-(int)((float)hg*p_y));
		mMatrix.postScale(scalex, scaley);
		mMatrix.postTranslate(x, y);
		canvas.drawBitmap(Sprites[n], mMatrix, FiltroSprite);
	}

	public void setColorFilterMulAdd(int mul, int add)
	{
		  // Multiplies the RGB of sprites by mul and adds add, for every later sprite draw until
		  // resetColorFilterMulAdd.
		  LightingColorFilter lcf = new LightingColorFilter(mul, add);
		  FiltroSprite.setColorFilter(lcf);
	}
	
	public void setAlpha(int alfa)
	{
		FiltroSprite.setAlpha(alfa);
	}
	
	public void resetColorFilterMulAdd()
	{
		FiltroSprite.setColorFilter(null);
	} 
	public void setAntialias(boolean nuevo)
	{
		// This changes MiColor only, not the paint used for sprites.
		MiColor.setAntiAlias(nuevo);
	}
	
	public static final int POS_UP_LEFT = 0;
	public static final int POS_UP_RIGHT = 1;
	public static final int POS_DOWN_LEFT = 2;
	public static final int POS_DOWN_RIGHT = 3;
	public static final int POS_CENTER = 4;
	public static final int POS_UP_CENTER = 5;
	public static final int POS_DOWN_CENTER = 6;
	
	public static final int Grafico_particula = 1;
	
	Snow(Resources r2)
	{
		r = r2;
		MiColor = new Paint();
		MiColor.setAntiAlias(true);
		MiColor.setTextSize(10);
		MiColor.setARGB(255, 255, 255, 255);
		FiltroSprite = new Paint();
		FiltroSprite.setAntiAlias(true);
		FiltroSprite.setARGB(255, 255, 255, 255);
		// Loads the three flake bitmaps into slots 1 to 3, the slots that Grafico_particula plus a
		// shape from 0 to 2 select.
		loadSprite(1, R.drawable.nieve2);
		loadSprite(2, R.drawable.nieve3);
		loadSprite(3, R.drawable.nieve4);
		
		
		int i;
		
		// Every slot is allocated up front, so the update and draw loops never meet a null and
		// frames allocate no particles.
		for(i=0;i<MAXIMO_PARTICULAS;i++)
			particula[i] = new Particula();
		
	}
}
