/*
 * Keeps a fixed pool of 100 particles and draws them as scaled, tinted sprites over a canvas. The
 * constructor loads the sprite bitmaps and fills the pool, and setCoordenadas supplies the screen
 * size that spawning and fading rely on. The spawn methods claim free slots, mueveParticulas
 * advances each live particle by one tick, and pintaParticulas draws the live ones with fade and
 * grow/shrink effects. Every draw reuses the same FiltroSprite paint and mCamera/mMatrix objects,
 * so each call overwrites the tint, alpha and matrix left by the previous one.
 */
package prinelix.livewallpaper19free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Fairies {
    /**
     * Pool size; once all 100 slots are live, new spawn requests are dropped.
     */
    public static final int MAXIMO_PARTICULAS = 100;
    /**
     * Base sprite index for type 1 particles; graficoParticula is added to it, so 0 picks sprite 1
     * and 2 picks sprite 3.
     */
    public static final int Grafico_particula = 1;
    public static final int POS_UP_LEFT = 0;
    public static final int POS_UP_RIGHT = 1;
    public static final int POS_DOWN_LEFT = 2;
    public static final int POS_DOWN_RIGHT = 3;
    public static final int POS_CENTER = 4;
    public static final int POS_UP_CENTER = 5;
    public static final int POS_DOWN_CENTER = 6;
    /**
     * Sprites are stored by index 0..9; the constructor fills slots 1 to 5 only.
     */
    private static final int MaxSprites = 10;     //Max Sprite images/textures allowed
    //Sprite-related configurations
    private int EngineInDensity = 240;
    private Bitmap[] Sprites = new Bitmap[MaxSprites];
    private Resources r = null;
    public int graficoParticula;
    private Paint MiColor;
    private Paint FiltroSprite;
    /**
     * Both pairs stay at 100 until setCoordenadas is called, so spawning and fading use a 100x100
     * screen before then.
     */
    private int AnchoDevice = 100, AltoDevice = 100;
    private int MaxDevice = 100, MinDevice = 100;
    Camera mCamera = new Camera();
    Matrix mMatrix = new Matrix();
    Particula particula[] = new Particula[MAXIMO_PARTICULAS];
    /**
     * Slot handed out most recently; the next search starts just after it, so slots are reused in
     * rotation.
     */
    private int lastParticulaCreada = 0;

    Fairies(Resources rs) {
        graficoParticula = 0;
        r = rs;
        //Inits the painting object
        MiColor = new Paint();
        MiColor.setAntiAlias(true);
        MiColor.setTextSize(10);
        MiColor.setARGB(255, 255, 255, 255);
        //Inits the sprite's filter used when using methods to scale/skew/rotate/...
        FiltroSprite = new Paint();
        FiltroSprite.setAntiAlias(true);
        FiltroSprite.setARGB(255, 255, 255, 255);
        loadSprite(1, R.drawable.fairy_normal);  // Load the bitmaps from resources
        loadSprite(2, R.drawable.fairy_normal);  // Load the bitmaps from resources
        loadSprite(3, R.drawable.star);  // Load the bitmaps from resources
        loadSprite(4, R.drawable.star);  // Load the bitmaps from resources
        loadSprite(5, R.drawable.star);  // Load the bitmaps from resources
        for (int i = 0; i < MAXIMO_PARTICULAS; i++) {
            particula[i] = new Particula();
        }
    }

    public void setCoordenadas(int new_ancho, int new_alto, int new_min, int new_max) {
        AnchoDevice = new_ancho;
        AltoDevice = new_alto;
        MinDevice = new_min;
        MaxDevice = new_max;
    }

    /**
     * Math.random() is below 1, so each channel truncates to 0..254; the top byte makes the colour
     * opaque.
     */
    public int getRandomColor256() {
        return 0xff000000 |
                ((int) (Math.random() * 255) << 16) |
                ((int) (Math.random() * 255) << 8) |
                ((int) (Math.random() * 255));
    }

    /**
     * Each channel falls in 128..254.
     */
    public int getRandomColorHigh128() {
        return 0xff000000 |
                (((int) (Math.random() * 127) + 128) << 16) |
                (((int) (Math.random() * 127) + 128) << 8) |
                ((int) (Math.random() * 127) + 128);
    }

    /**
     * Each channel falls in 192..254.
     */
    public int getRandomColorHigh64() {
        return 0xff000000 |
                (((int) (Math.random() * 63) + 192) << 16) |
                (((int) (Math.random() * 63) + 192) << 8) |
                ((int) (Math.random() * 63) + 192);
    }

    /**
     * Each channel starts in 150..254. Then each of six 15% bands pulls one or two channels down
     * to 100; for example colorRandom 0.5 lowers only blue. The top 10% keeps all three high.
     */
    public int getRandomColorHighLimitado() {
        int rojo = ((int) (Math.random() * 105) + 150) << 16;
        int verde = ((int) (Math.random() * 105) + 150) << 8;
        int azul = (int) (Math.random() * 105) + 150;
        double colorRandom = Math.random();
        // Some channels are replaced by a fixed low value (0x64)
        if (colorRandom < 0.15) {
            rojo = 0x640000;
            azul = 0x64;
        } else if (colorRandom < 0.30) {
            rojo = 0x640000;
        } else if (colorRandom < 0.45) {
            verde = 0x6400;
        } else if (colorRandom < 0.60) {
            azul = 0x64;
        } else if (colorRandom < 0.75) {
            rojo = 0x640000;
            verde = 0x6400;
        } else if (colorRandom < 0.90) {
            verde = 0x6400;
            azul = 0x64;
        }
        return 0xff000000 | rojo | verde | azul;
    }

    /**
     * Scans at most 100 slots, wrapping with modulo; for example, when lastParticulaCreada is 99
     * the first slot tried is 0.
     */
    void creaParticula(int tipo, int maxtiempo, int rgb, float x, float y, float vx, float vy, float size) {
        for (int i = 0; i < MAXIMO_PARTICULAS; i++) {
            lastParticulaCreada = (lastParticulaCreada + 1) % MAXIMO_PARTICULAS;
            Particula p = particula[lastParticulaCreada];
            // Live slots are skipped; if every slot is live the loop ends without creating
            // anything.
            if (p.creada == true) continue;
            p.tipo = tipo;
            p.tiempo = 0;
            p.maxtiempo = maxtiempo;
            p.rgb = rgb;
            p.x = x;
            p.y = y;
            p.vx = vx;
            p.vy = vy;
            p.size = size;
            p.creada = true;
            return;
        }
    }

    /**
     * Moves each live particle by its velocity and counts one tick per call; the slot is freed
     * once tiempo reaches maxtiempo.
     */
    void mueveParticulas(long delta) {
        for (int i = 0; i < MAXIMO_PARTICULAS; i++) {
            Particula p = particula[i];
            if (p.creada == false) continue;
            p.tiempo++;
            p.x += p.vx;
            p.y += p.vy;
            if (p.tiempo >= p.maxtiempo) p.creada = false;
        }
    }

    void pintaParticulas(Canvas canvas, long delta, int desplazaX) {
        setAlpha(255);
        for (int i = 0; i < MAXIMO_PARTICULAS; i++) {
            Particula p = particula[i];
            if (p.creada == false) continue;
            // LightingColorFilter multiplies the sprite's RGB by the particle colour, tinting it.
            setColorFilterMulAdd(p.rgb, 0);
            int alpha = 255;
            // Fades out over the last 10 ticks: with maxtiempo 30 and tiempo 25, alpha is 25*5 =
            // 125.
            if (p.tiempo >= p.maxtiempo - 10) {
                alpha = 25 * (p.maxtiempo - p.tiempo);
            }
            int maxalpha = 255;
            // Type 2 brightens toward the bottom: with AltoDevice 900 and y 750, maxalpha is
            // (150*320)/300 = 160; at the bottom edge it reaches 320 and is capped at 255.
            if (p.tipo == 2) {
                maxalpha = (int) (((float) (p.y - AltoDevice * 2 / 3) * 320) / (AltoDevice / 3));
                if (maxalpha > 255) maxalpha = 255;
            }
            if (alpha > maxalpha) alpha = maxalpha;
            setAlpha(alpha);
            float size = p.size;
            // Size rises linearly to full at half life and shrinks back; with maxtiempo 20 and
            // tiempo 5, size is half of p.size.
            if (p.tiempo < p.maxtiempo / 2)
                size = p.size * p.tiempo / (p.maxtiempo / 2);
            else
                size = p.size * (p.maxtiempo - p.tiempo) / (p.maxtiempo / 2);
            switch (p.tipo) {
                case 1:
                    // Anchors 0.5, 0.5 centre the sprite on the particle position.
                    draw3DSpriteFast(canvas, Grafico_particula + graficoParticula, (int) p.x, (int) p.y, size, size, 0.5f, 0.5f);
                    break;
                case 2:
                    // Type 2 always uses sprite 5, and its x is shifted by desplazaX at draw time.
                    draw3DSpriteFast(canvas, 5, desplazaX + (int) p.x, (int) p.y, size, size, 0.5f, 0.5f);
                    break;
            }
        }
        // Clears the tint so later draws with FiltroSprite are not coloured.
        resetColorFilterMulAdd();
        setAlpha(255);
    }

    void creaParticulaPantalla() {
        creaParticula((int) (Math.random() * AnchoDevice), (int) (Math.random() * AltoDevice));
    }

    void creaParticula(int x, int y) {
        // Scales speed and size to the larger screen side relative to 800; MaxDevice 1600 gives
        // factor 2.
        float factor = MaxDevice / 800.0f;
        int color;
        // The alpha byte is zero, but LightingColorFilter works only on RGB, so only the tint
        // matters.
        switch (graficoParticula) {
            case 0:
                color = 0x00CCEEFF;
                break;
            case 1:
                color = 0x00FFFFCC;
                break;
            case 2:
            default:
                color = 0x00FFFFFF;
                break;
        }
        // Lifetime is 15..39 ticks, each velocity component lies in [-5, 5) times factor, and size
        // lies in [0.2, 0.7) times factor.
        creaParticula(Fairies.Grafico_particula,
                15 + (int) (Math.random() * 25),
                color, x, y,
                factor * (float) (Math.random() * 10 - 5), factor * (float) (Math.random() * 10 - 5),
                factor * (float) (Math.random() * 0.5 + 0.2)
        );
    }

    void creaParticulaBrilloAgua(double factor, int x, int y, float size) {
        int color = 0x00FFFFFF;
        // Lifetime is 8..21 ticks, and the particle does not move.
        int maxtiempo = 8 + (int) (Math.random() * 14);
        creaParticula(2, maxtiempo, color, x, y, 0, 0, (float) (factor * size));
    }

    void creaParticulaBrilloAgua(double factor) {
        // The x values are offsets that pintaParticulas later shifts by desplazaX, so negative
        // values can still land on screen.
        double[] posicionesX = {-490, -370, -265, -30, 227};
        double[] posicionesY = {150, 150, 130, 90, 110};
        double[] dispersionX = {30, 35, 80, 95, 70};
        // Subtracting 0.05 keeps the index within 0..4 while giving each of the five spots nearly
        // equal odds.
        int indice = (int) (Math.random() * (posicionesX.length - 0.05));
        int x = (int) (posicionesX[indice] * factor + (Math.random() - 0.5) * dispersionX[indice] * factor);
        // Measured up from the bottom edge; for index 0, y lies within 110*factor above
        // AltoDevice.
        int y = (int) (AltoDevice - Math.random() * (posicionesY[indice] - 40) * factor);
        // Scale 0.5..0.9, multiplied by factor to give the particle size.
        float escala = (float) (0.5 + Math.random() * 0.4);
        creaParticulaBrilloAgua(factor, x, y, escala);
    }


    /**
     * Recycles the bitmap in a slot; an empty slot throws inside the try, and the method then
     * returns false.
     */
    public boolean removeSprite(int whichSprite) {
        //Delete the bitmap if it exists
        try {
            if (!Sprites[whichSprite].isRecycled())
                Sprites[whichSprite].recycle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getSpriteWidth(int whichSprite) {
        return (Sprites[whichSprite].getWidth());
    }

    public int getSpriteHeight(int whichSprite) {
        return (Sprites[whichSprite].getHeight());
    }

    //Loads a Bitmap from a resource into memory
    public boolean loadSprite(int id_sprite, int idPictureId) {
        try {
            // Frees any previous bitmap in this slot before replacing it; on the first load the
            // slot is empty and this call just returns false.
            removeSprite(id_sprite);
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inTargetDensity = this.EngineInDensity;
            Sprites[id_sprite] = BitmapFactory.decodeResource(r,
                    idPictureId, opciones);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Camera save/restore keeps the rotations from building up in mCamera between calls.
     * preTranslate moves the sprite so the point at factorX, factorY of its size sits at the
     * origin before rotation. With a 64x64 sprite and factors 0.5, the shift is -32, -32. The
     * result is then scaled and placed at posX, posY.
     */
    public void draw3DSpriteTr(Canvas c,
                               int whichSprite, int posX, int posY, float rotX, float rotY, float rotZ,
                               float scaleX, float scaleY, float factorX, float factorY) {
        int cx = Sprites[whichSprite].getWidth();
        int cy = Sprites[whichSprite].getHeight();
        mCamera.save();
        mCamera.rotateX(rotX);
        mCamera.rotateY(rotY);
        mCamera.rotateZ(rotZ);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        mMatrix.preTranslate(-(int) (factorX * cx),
                -(int) (factorY * cy));
        mMatrix.postScale(scaleX, scaleY);
        mMatrix.postTranslate(posX, posY);
        c.drawBitmap(Sprites[whichSprite], mMatrix, FiltroSprite);
    }

    /**
     * getMatrix overwrites mMatrix with the camera's current transform, so nothing from the
     * previous draw carries over; this path applies only anchor, scale and position.
     */
    public void draw3DSpriteFast(Canvas c,
                                 int whichSprite, int posX, int posY, float scaleX, float scaleY,
                                 float factorX, float factorY) {
        int cx = Sprites[whichSprite].getWidth();
        int cy = Sprites[whichSprite].getHeight();
        mCamera.getMatrix(mMatrix);
        mMatrix.preTranslate(-(int) (factorX * cx),
                -(int) (factorY * cy));
        mMatrix.postScale(scaleX, scaleY);
        mMatrix.postTranslate(posX, posY);
        c.drawBitmap(Sprites[whichSprite], mMatrix, FiltroSprite);
    }

    /**
     * mul multiplies each RGB channel and add is added afterwards.
     */
    public void setColorFilterMulAdd(int mul, int add) {
        ColorFilter f = new LightingColorFilter(mul, add);
        FiltroSprite.setColorFilter(f);
    }

    /**
     * The alpha stays on the shared paint for every later sprite draw until it is set again.
     */
    public void setAlpha(int alpha) {
        FiltroSprite.setAlpha(alpha);
    }

    public void resetColorFilterMulAdd() {
        FiltroSprite.setColorFilter(null);
    }

    /**
     * Changes only MiColor; sprite drawing uses FiltroSprite.
     */
    public void setAntialias(boolean nuevo) {
        MiColor.setAntiAlias(nuevo);
    }

    /**
     * One pool slot; creada marks it live, and creaParticula refills only slots where it is false.
     */
    private class Particula {
        int tipo;
        int tiempo;
        int maxtiempo;
        int rgb;
        float x;
        float y;
        float vx;
        float vy;
        float size;
        boolean creada = false;

        public Particula() {
        }

    }

}
