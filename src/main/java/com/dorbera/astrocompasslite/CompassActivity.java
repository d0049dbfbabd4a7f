/*
 * Shows a compass dial whose chevrons point toward the sun-related bearing and the moon bearing,
 * drawn with OpenGL ES 1.0 in a view the activity adds to its layout. onCreate and onResume build
 * a Time (either the "DateTime" extra or now) and use the location handler and Calculator to fill
 * deathAngle and moonAngle. onSensorChanged stores the orientation sensor's azimuth, corrected for
 * display rotation, in mValue under mValuesLock. The inner view is its own renderer and reads
 * mValue, deathAngle and moonAngle on the GL thread each frame to rotate the chevrons and the four
 * direction labels. Bitmaps are decoded in init() but uploaded as textures only on the next frame
 * after initialised is cleared.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CompassActivity extends Activity implements SensorEventListener {

    /**
     * Latest azimuth in degrees plus the rotation offset; written on the sensor callback and read
     * by the GL thread, so every access is synchronized on mValuesLock.
     */
    private float mValue;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    Boolean mValuesLock = false;
	private float xScale = 1;
	private float yScale = 1;
	/**
	 * Static, so the last measured display size is shared by every instance; the 240x320 values
	 * only hold until onCreate measures the screen.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private glSurfaceView viewer;
	/**
	 * Orthographic span in GL units that the shorter screen side is mapped to in onSurfaceChanged;
	 * only the height value is read there.
	 */
	final float virtualScreenWidth = 320;
	final float virtualScreenHeight = 320;
	/**
	 * Bearing in degrees from Calculator.getDeathAngle; the red chevron is drawn at mValue minus
	 * this.
	 */
	float deathAngle = 0f;
	float moonAngle = 0f;
	/**
	 * Display rotation in degrees (0, 90, 180 or 270) added to the raw azimuth so headings stay
	 * right when the screen is rotated.
	 */
	protected float orientation = 0f;
	WindowManager mgr = null;
	Time d = null;
	/**
	 * Keeps the parsed "DateTime" extra so onResume can rebuild d from it instead of from the
	 * clock.
	 */
	Time time = null;
	boolean dateSpecified = false;
	GLSurfaceView glView = null;
	glSurfaceView renderer = null;
	GoogleAdMob adMob = null;
	LocationHandlerActivity loc = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.compass_layout);
        
        // Get location
        loc = new LocationHandlerActivity();
        // Location must be requested before the angle block below, which is skipped entirely if
        // locationAvailable() is false.
        loc.getLocation(this);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        // Setup the display
		renderer = new glSurfaceView(this);
       	// viewer and renderer refer to the same view; lifecycle calls go through viewer.
       	viewer = renderer;
       	LinearLayout l = findViewById( R.id.surfaceview );
		l.addView(renderer, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		// Setup the advertising
		adMob = new GoogleAdMob(findViewById(R.id.compass_display_frame), this);
		
		// Setup the screen parameters and orientation
        mgr = (WindowManager)getSystemService(WINDOW_SERVICE);	
        Display display = mgr.getDefaultDisplay();     
        DisplayMetrics outMetrics = new DisplayMetrics(); 
        display.getMetrics(outMetrics);
        CompassActivity.screenWidth = outMetrics.widthPixels;
        CompassActivity.screenHeight = outMetrics.heightPixels;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Seeds the rotation offset before the first sensor event, which recomputes it each time.
        updateOrientation(display.getOrientation());
        
        // Update the sensor of new values
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        
        // Time and location.  Required for angle calculations.
        if (loc.locationAvailable()){
        	d = new Time();

        	// Check and parse data passed in by intent
        	String futureDate = null;
        	Intent i = getIntent();
        	if (i != null){
        		Bundle b = i.getExtras();
	        	if (b != null)
	        		futureDate = b.getString("DateTime");
        	}
	        
	        if (futureDate != null){
	        	// Parses an RFC 3339 string such as "2012-06-01T18:30:00Z", then converts it to
	        	// the device's time zone so Calculator sees local time.
	        	d.parse3339(futureDate);
	        	d.switchTimezone(Time.getCurrentTimezone());
	        	dateSpecified = true;
	        	// A separate copy, because d is replaced on every resume and the specified moment
	        	// has to survive that.
	        	time = new Time();
	        	time.set(d);	        	
	        }
	        else{
	        	d.setToNow();
	        	dateSpecified = false;
	        }
	
	        // Calculate sun and moon angles 
	        Calculator calc = new Calculator();
        	// Sunrise for the chosen day is computed first because getDeathAngle needs it together
        	// with d.
        	Time sunrise = calc.getSunrise(d, loc.getLongitude(), loc.getLatitude());
	        deathAngle = calc.getDeathAngle(d, sunrise);
	        moonAngle = calc.getMoonDirection(d, loc.getLongitude(), loc.getLatitude());
	
        }
    }
    
    @Override
    protected void onDestroy() {
    	if (adMob != null)
    		adMob.CloseAds();
    	super.onDestroy();
    }

    /**
     * Maps a Display rotation code 0–3 to degrees in quarter turns; any other code is treated as
     * portrait (0).
     */
    private void updateOrientation(int rotation){
		switch (rotation){
		case 0: // Portrait
			this.orientation = 0f;
			break;
		case 1: // Landscape
			this.orientation = 90f;
			break;
		case 2: // Inverted portrait
			this.orientation = 180f;
			break;
		case 3: // Inverted landscape
			this.orientation = 270f;
			break;
		default:
			this.orientation = 0f;
			break;
		}    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // Pausing the GL view also recycles its bitmaps, so they are decoded again when it
        // resumes.
        if (viewer != null)
            viewer.onPause();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mSensor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset the scaling.
    	if (viewer != null){
        	xScale = 1f;
        	yScale = 1f;
            // The view's onResume re-runs init(), which decodes the bitmaps again and marks
            // textures for upload on the next frame.
            viewer.onResume();
            
            // Refresh the screen metrics and force the portrait orientation again.
	        mgr = (WindowManager)getSystemService(WINDOW_SERVICE);	
	        Display display = mgr.getDefaultDisplay();     
	        DisplayMetrics outMetrics = new DisplayMetrics(); 
	        display.getMetrics(outMetrics);
	        CompassActivity.screenWidth = outMetrics.widthPixels;
	        CompassActivity.screenHeight = outMetrics.heightPixels;
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        updateOrientation(display.getOrientation());
        		
        }
        // Registers the sensor listener when it gets focus
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }    
        if (viewer != null)
        	viewer.onResume();
        
        Calculator calc = new Calculator();
        // A pinned date gives the same angles on every resume, while the live case recomputes from
        // the current clock, so the bearings follow the time of day.
        if (dateSpecified){
        	d = new Time();
        	d.set(time);
        }
        else{
        	d = new Time();
        	d.setToNow();
        }
    	Time sunrise = calc.getSunrise(d, loc.getLongitude(), loc.getLatitude());
        deathAngle = calc.getDeathAngle(d, sunrise);
        moonAngle = calc.getMoonDirection(d, loc.getLongitude(), loc.getLatitude());
        
        // Forces one frame so the new angles appear before any sensor event arrives.
        viewer.requestRender();	
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Unregister the sensor listener
        mSensorManager.unregisterListener(this);
    }
    
    // Called when the orientation sensor reports new values.
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Retrieve the orientation and store it in the mValue variable
    	Display display = mgr.getDefaultDisplay();     
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        updateOrientation(display.getOrientation());
        
    	// The lock stops the GL thread from reading mValue halfway through an update. Example:
    	// azimuth 350 in landscape (rotation 1) stores 350 + 90 = 440; glRotatef accepts angles
    	// beyond 360 unchanged.
    	synchronized(mValuesLock) {
        	mValue = event.values[0] + orientation;
        }    	
        // If we have a view, render it.
        if (viewer != null){
        	viewer.requestRender();
        	// Raising this frame after each render request keeps it stacked above the GL surface
        	// in the layout.
        	LinearLayout l = findViewById(R.id.compass_display_frame);
        	if (l != null)
        		l.bringToFront();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * A GLSurfaceView that renders itself: every geometry buffer is built in GL units around an
     * origin shifted 40 units up, and scaled by maxRadius at draw time.
     */
    public class glSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    	GLSurfaceView.Renderer renderer = null;
    	// The triangle polygon dimension
    	final float triangleDimension = 25f;
    	final float squareDimension = 20f;
    	/**
    	 * Outer radius of the ring mesh built in init(); onDrawFrame divides by it to scale the
    	 * ring to maxRadius.
    	 */
    	final float radius = 62.5f;
    	
    	// The angled vectored info for the triangle
    	float[] vertices = {0f, 		(xScale * triangleDimension), 0f,
    						(float)Math.cos(7 * Math.PI / 6) * triangleDimension * xScale,
    						(float)Math.sin(7 * Math.PI / 6) * triangleDimension * xScale,
    						0f,
    						0f, 0f, 0f,
    						0f, 0f, 0f, 
    						(float)Math.cos(-Math.PI / 6) * triangleDimension * xScale, 
    						(float)Math.sin(-Math.PI / 6) * triangleDimension * xScale, 
    						0f,
    						0f, (xScale * triangleDimension), 0f};
    	float[] colours = {0f, 0f, 1f, 1f,
    					   0.3f, 0.3f, 0f, 1f, 
    					   0.3f, 0.3f, 0f, 1f}; // per-vertex colours
    	
    	// The angled vectored info for the squares
    	float[] square = null;
    	float[] textures = null;
    	
    	// Buffer to hold vertices
    	FloatBuffer buffer = null;
    	FloatBuffer colourBuffer = null;
    	FloatBuffer squareBuffer = null;
    	FloatBuffer textureBuffer = null;
    	FloatBuffer circularOuterEdge = null;
    	
    	/**
    	 * Slots 0–4 hold north, west, south, east and key textures, in the order onDrawFrame
    	 * uploads them.
    	 */
    	private int[] textureIds=new int[5];
    	Bitmap northTex, eastTex, southTex, westTex, key;
    	/**
    	 * False means the bitmaps are not yet on the GPU; onDrawFrame uploads them on the GL
    	 * thread, since GL calls are not allowed from the UI thread.
    	 */
    	boolean initialised = false;
    	/**
    	 * Divisors for the orthographic bounds; onSurfaceChanged forces whichever belongs to the
    	 * longer side to 1.
    	 */
    	float xaspect = 1;
    	float yaspect = 1;
    	
        public glSurfaceView(Context context) {
            super(context);
    		
    		// Setup the buffered array
            buffer = makeFloatBuffer(vertices);
            colourBuffer = makeFloatBuffer(colours);
            renderer = this;
        	this.setRenderer(renderer);                
        }
        
        public glSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        @Override     
        public void onResume() {
            super.onResume();
            // Clearing the flag before init() makes the next frame re-upload the freshly decoded
            // bitmaps into textures.
            initialised = false;
            this.init();          
        }
        
        @Override
        public void onPause() {
        	super.onPause();
        	// Recycled bitmaps cannot be uploaded again, so init() must decode new ones before
        	// initialised is cleared for the next frame.
        	northTex.recycle();
        	eastTex.recycle();
        	southTex.recycle();
        	westTex.recycle();
        	key.recycle();
        }
        
        /**
         * Ring resolution: 3° per segment gives 360 / 3 = 120 segments, each about 0.05236 radians
         * wide.
         */
        final float step = 3f;
    	final float stepRads = (float)(step*Math.PI/180f);
    	final int steps = (int)(360 / step); 
    	
    	// Some defaults.
    	float maxRadius = 0f;
        
        void init(){               
            // The quad spans ±12.5 units (25 units square); xScale scales both axes so it stays
            // square.
            float halfSquare = 12.5f;
            square = new float[]{-halfSquare * xScale, 	halfSquare * xScale, 	0f, /*--1st Face-------*/
            		 		 -halfSquare * xScale, 	-halfSquare * xScale, 	0f,
            		 		halfSquare * xScale, 	-halfSquare * xScale, 	0f, 
            		 	    halfSquare * xScale, 	-halfSquare * xScale, 	0f, /*--2nd Face-------*/
            		 		 halfSquare * xScale, 	 halfSquare * xScale, 	0f,
            		 		-halfSquare * xScale,  halfSquare * xScale,   0f
            		 		};
            squareBuffer = makeFloatBuffer(square);
            
           // Texture coordinates pair with the square's six vertices: the top-left corner (−h, h)
           // gets (0, 0), so the bitmap's first row runs along the quad's top edge.
           textures = new float[]{0f, 0f, /*--1st Face-------*/
            		0f, 1f,  
            		1f, 1f,  
            		1f, 1f,  /*--2nd Face-------*/
            		1f, 0f,
            		0f, 0f};
           textureBuffer = makeFloatBuffer(textures);
           Resources r = getResources();
           BitmapFactory.Options options = new BitmapFactory.Options();
           options.inPreferredConfig = Bitmap.Config.ARGB_8888;
           northTex = BitmapFactory.decodeResource(r, R.drawable.north0001, options);
           eastTex = BitmapFactory.decodeResource(r, R.drawable.east0001, options);	
           southTex = BitmapFactory.decodeResource(r, R.drawable.south0001, options);
           westTex = BitmapFactory.decodeResource(r, R.drawable.west0001, options);	
           key = BitmapFactory.decodeResource(r, R.drawable.compasskey, options);
           
           // Generate circular edges
           float[] vertices = new float[steps * 18]; // 6 * 3 vertices x, y, z
           float angle = 0f;
           // Together with radius 62.5 this gives a band 1.875 units thick, which becomes about
           // 4.8 units once scaled by 160 / 62.5.
           float innerRadius = 60.625f;
           for(int i = 0; i < steps; i++){
        	   // Segment i is a quad between the outer and inner radius from angle to angle +
        	   // step. Triangle one is outer(a), outer(a+s), inner(a); triangle two is inner(a),
        	   // inner(a+s), outer(a+s). The copies reuse vertices already computed at offsets +6
        	   // and +3.
        	   generateEdge(  angle,         radius * xScale, vertices, i * 18);
        	   generateEdge(  angle + stepRads, radius * xScale, vertices, i * 18 + 3);
        	   generateEdge(  angle,         innerRadius * xScale, vertices, i * 18 + 6);
        	   copyEdge(vertices, i * 18 + 6, i * 18 + 9);
        	   generateEdge(  angle + stepRads, innerRadius * xScale, vertices, i * 18 + 12);
        	   copyEdge(vertices, i * 18 + 3, i * 18 + 15);
        	   angle += stepRads;
           }
           circularOuterEdge = makeFloatBuffer(vertices);
        }
        
        /**
         * Copies one xyz vertex from srcIndex to tgtIndex inside the same array; the indices are
         * float offsets, not vertex numbers.
         */
        void copyEdge(float vertices[], int srcIndex, int tgtIndex){
    	   for (int i = 0; i < 3; i++){
    		   vertices[tgtIndex] = vertices[srcIndex];
    		   vertices[tgtIndex + 1] = vertices[srcIndex + 1];
    		   vertices[tgtIndex + 2] = vertices[srcIndex + 2];
    	   }
        }
        
        /**
         * Writes the point at polar (radius, angle) with z = 0 into three consecutive floats,
         * starting at index; the angle is in radians.
         */
        void generateEdge(float angle, float radius, float vertices[], int index){
        	vertices[index] = (float)(radius * Math.cos(angle));
        	vertices[index + 1] = (float)(radius * Math.sin(angle));
        	vertices[index + 2] = 0; // Z buffer
        }
        
		@Override               
        public void onDrawFrame(GL10 gl) {
			if (!initialised){
				// Initialise
	            initialised = true;
	            
	            // Setup textures for 5 sets
	            gl.glGenTextures(5, textureIds, 0); //Generate texture-ID array for 5 IDs

	            // Load the bitmap into the bound texture.
	             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);   // North texture
	             // Minification uses nearest-neighbour and magnification uses linear filtering. No
	             // mipmaps are generated, and neither filter needs them.
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	             GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, northTex, 0);
	
	             // Bind west texture
	             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	             // This overload takes the internal format from the bitmap, while the north and
	             // key uploads pass GL_RGBA explicitly.
	             GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, westTex, 0);
	
	             // Bind south texture
	             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2]);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	             GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, southTex, 0);
	
	             // Bind east texture
	             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[3]);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	             GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, eastTex, 0);
	             
	             // Bind key texture
	             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[4]);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
	             gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	             GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, key, 0);
			}
			
			// Clear the screen
			gl.glClearColor(0, 0, 0, 1.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            
            // Translate for radius
           	gl.glPushMatrix();            	
            	
           	if (screenWidth < screenHeight)
           		maxRadius = 160f;
           	else
           		maxRadius = 160f;
                    
           	// Lifts the dial 40 units above the viewport centre, leaving room for the key below.
           	gl.glTranslatef(0, 40f, 0);
           	
           	// Draw circle
           	gl.glPushMatrix();
           	// Scales the ring from radius 62.5 to maxRadius: 160 / 62.5 = 2.56, so the outer edge
           	// lands at 160 units.
           	gl.glScalef(maxRadius / radius,maxRadius / radius,1);
           	gl.glColor4f(0.98039f, 0.949f, 0.04706f, 1f);
           	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, circularOuterEdge);
           	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
           	// 120 segments × 6 vertices = 720 vertices.
           	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, steps * 6);
           	gl.glPopMatrix();
           	
           	gl.glPushMatrix();
           	// The same ring at 80%: outer edge 128, inner edge about 124.2.
           	gl.glScalef(0.8f * maxRadius / radius,0.8f * maxRadius / radius,1);
           	gl.glColor4f(0.98039f, 0.949f, 0.04706f, 1f);
           	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, circularOuterEdge);
           	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
           	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, steps * 6);
           	gl.glPopMatrix();
        	
        	// Draw white position chevron
           	gl.glPushMatrix();           	
            gl.glColor4f(1, 1f, 1f, 1f);
            // Not rotated, so the white chevron always points to the top of the screen, marking
            // the way the device faces, 0.45 × 160 = 72 units from the centre.
            gl.glTranslatef(0, maxRadius * 0.45f, 0);
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        	gl.glPopMatrix();

        	// Draw red sun position chevron
        	gl.glPushMatrix();
           	// Rotate the triangle according to azimuth
   	        synchronized(mValuesLock) {
   		        // glRotatef turns counter-clockwise for positive angles, so subtracting the target
   		        // bearing from the heading aims the chevron at that bearing. Example: heading 30
   		        // and angle 90 give −60, a clockwise turn of 60° from straight up.
   		        gl.glRotatef(mValue - deathAngle, 0f, 0f, 1f);
   	        }
            gl.glColor4f(1, 0f, 0f, 1f);
            // Translating after rotating moves the chevron 96 units out along the rotated axis, so
            // it orbits the centre.
            gl.glTranslatef(0, maxRadius * 0.6f, 0);
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        	gl.glPopMatrix();
        	
        	// Draw green moon position chevron
           	gl.glPushMatrix();           	           	
        	// Rotate the triangle according to azimuth
   	        synchronized(mValuesLock) {
   		        gl.glRotatef(mValue - moonAngle, 0f, 0f, 1f);
   	        }
            gl.glColor4f(0, 1f, 0f, 1f);
            // The moon chevron sits on the innermost radius, 48 units, so it does not overlap the
            // red chevron.
            gl.glTranslatef(0, maxRadius * 0.3f, 0);
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);    
        	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        	gl.glPopMatrix();
        	
        	// North
        	renderDirectionChevron(gl, 0f, textureIds[0]);
            // West
        	renderDirectionChevron(gl, 90f, textureIds[1]);
            // South
        	renderDirectionChevron(gl, 180f, textureIds[2]);
            // East
        	renderDirectionChevron(gl, 270f, textureIds[3]);
        	
        	// Draw instruction key
        	gl.glPushMatrix();
        	// Moves the key 120 units down; renderKey adds a further −96, so the key's centre ends
        	// up at 40 − 120 − 96 = −176.
        	gl.glTranslatef(0, -0.75f * maxRadius, 0);
        	renderKey(gl, 0f, textureIds[4]);
        	gl.glPopMatrix();
                        	
           	// Leaves texturing off at the end of the frame so that the untextured ring and
           	// chevrons draw in flat colour on the next frame.
           	gl.glDisable(GL10.GL_TEXTURE_2D);
           	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
           	gl.glPopMatrix();
        }
		
		/**
		 * Draws one 25-unit textured quad at 0.88 × 160 = 140.8 units out along the bearing
		 * heading + direction. It switches texturing on for the draw and off again before
		 * returning.
		 */
		private void renderDirectionChevron(GL10 gl, float direction, int textureId){
           	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
           	gl.glEnable(GL10.GL_TEXTURE_2D);
        	// GL_REPLACE takes the colour straight from the texture, so the black, fully
        	// transparent glColor4f below has no effect on the pixels drawn.
        	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        	gl.glPushMatrix();
        	// Rotate the square according to azimuth
   	        synchronized(mValuesLock) {
   		        gl.glRotatef(mValue + direction, 0f, 0f, 1f);
   	        }

   	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
              
        	// Only texels with alpha above 0.5 are drawn, which cuts the label's transparent
        	// background out of the square.
        	gl.glAlphaFunc(GL10.GL_GREATER, 0.5f);
            gl.glEnable(GL10.GL_ALPHA_TEST);
        	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        	
            gl.glEnable(GL10.GL_BLEND);
            gl.glColor4f(0f, 0f, 0f, 0f);                        
            gl.glTranslatef(0, maxRadius * 0.88f, 0);
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, squareBuffer);    	
           	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        	gl.glDisable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_ALPHA_TEST);
            
            gl.glPopMatrix();
           	gl.glDisable(GL10.GL_TEXTURE_2D);
           	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		/**
		 * Draws the key texture like a direction label but without rotation, stretched 7 × 4 into
		 * a 175 × 100 unit panel. The direction parameter is not read.
		 */
		private void renderKey(GL10 gl, float direction, int textureId){
           	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
           	gl.glEnable(GL10.GL_TEXTURE_2D);
        	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        	gl.glPushMatrix();

   	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
              
        	gl.glAlphaFunc(GL10.GL_GREATER, 0.5f);
            gl.glEnable(GL10.GL_ALPHA_TEST);
        	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        	
            gl.glEnable(GL10.GL_BLEND);
            gl.glColor4f(0f, 0f, 0f, 0f);                        
            gl.glTranslatef(0, -0.6f * maxRadius, 0);
            // Scaling after translating widens the quad only, not the −96 offset.
            gl.glScalef(7f,4f,1f);
        	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, squareBuffer);    	
           	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        	gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        	gl.glDisable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_ALPHA_TEST);
            
            gl.glPopMatrix();
           	gl.glDisable(GL10.GL_TEXTURE_2D); 
           	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
        
        @Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();	        
        	gl.glViewport(0, 0, width, height);  
        	// Re-decodes the bitmaps and clears initialised below, so the textures are uploaded
        	// again for the new surface.
        	init();       	
        
    		// Keeps the shorter screen side at 320 units. Portrait 480 × 800: xaspect = 1 and
    		// yaspect = 0.6, so x spans ±160 and y spans ±266.7. In landscape the roles swap.
    		yaspect = (float)width/height;
    		xaspect = (float)height/width;
    		// Ensure  that the aspect isn't less than one, otherwise I get a stretched screen
			if (width > height)
				this.yaspect = 1;					
			else 
				this.xaspect = 1;
			initialised = false;
			GLU.gluOrtho2D(gl, -virtualScreenHeight / 2/ xaspect , virtualScreenHeight/2/ xaspect, -virtualScreenHeight/2/yaspect, virtualScreenHeight/2/yaspect);
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			// The eye is at z = 1 looking at the origin with +y up, so the z = 0 geometry appears
			// unrotated under the orthographic projection.
			GLU.gluLookAt(
					gl,
					0, 0, 1,
					0, 0, 0,
					0, 1, 0
			);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
        
        /**
         * GL reads client vertex arrays from native memory, so the buffer must be direct and in
         * native byte order, at 4 bytes per float. Resetting the position to 0 makes GL start
         * reading from the first element.
         */
        protected FloatBuffer makeFloatBuffer(float[] arr) {  
            ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);  
            bb.order(ByteOrder.nativeOrder());  
            FloatBuffer fb = bb.asFloatBuffer();  
            fb.put(arr);  
            fb.position(0);  
            return fb;  
        }  
        
    }
}
