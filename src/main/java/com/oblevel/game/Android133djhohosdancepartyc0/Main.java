/*
 * Runs a game page in a fullscreen landscape WebView and turns touches on on-screen buttons into
 * key presses for it. onCreate sends a launch stat, waits until one of two player packages is
 * installed, loads the page, links the ad banner to taps on the web view, starts a looper thread
 * and then sets up the direction, A and help buttons from resource bundle values. The button
 * listeners post presses to that thread's shared handler, and generateKey injects a down and an up
 * event there. onPause and onResume reach WebView methods by reflection, and onDestroy stops the
 * looper. checkFileHash compares an MD5 of a game asset with a stored value.
 */
package com.oblevel.game.Android133djhohosdancepartyc0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblevel.game.NowisAdController.NowisAdView;
import com.oblevel.game.NowisAdController.NowisStat;
import com.oblevel.game.NowisAdController.NowisStringEncoder;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;

public class Main extends Activity {
    TextView mTextView;
	public static final String LOG_TAG  = "Nowis"; 
	WebView mWebView;
	RelativeLayout panel;
	ImageView directionButton;
	ImageView aButton;
	ImageView helpButton;
	ImageView soundButton;
	/**
	 * Set on the key thread started in onCreate, so it stays null until that thread has run; every
	 * button listener posts its presses here.
	 */
	Handler handler;

	/**
	 * Position of the latest down event on the web view, used to move the matching up event back
	 * to where the press began.
	 */
	float touchDownX;
	float touchDownY;
	boolean isSoundOn = true;
	
	NowisAdView nowisAdView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The Android platform requires window features to be requested before setContentView, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the javascript: scrollTo URLs loaded below to run.
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        
        //get stat manager
    	NowisStat.getInstance().init(this.getApplicationContext());
    	//send stat
    	NowisStat.getInstance().sendStat(NowisStat.action_launch);

        //check flash player installation, if not installed, install it from market
    	if(this.isFlashPlayerExist() == false)
    	{
    		//install flash player
    		this.installFlashPlayer();
    		//loop here until the flash player is installed
    		while(this.isFlashPlayerExist() == false)
    		{
    			try {
					// Checks again every five seconds, so onCreate does not go on until a matching
					// package appears.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
    		}
    	}

    	//send stat for game start
    	NowisStat.getInstance().sendStat(NowisStat.action_start_game);
    	// The page address comes from GAME_URL only after it passes through the encoder's pop.
    	mWebView.loadUrl(NowisStringEncoder.getInstance().pop(GAME_URL));
    		
    	nowisAdView = findViewById(R.id.ad_nowis);
    	mWebView.setOnTouchListener(new View.OnTouchListener() {
    		@Override
			public boolean onTouch(View v, MotionEvent event) {
    			// Returning false lets the web view handle the event as well; returning true keeps
    			// it from the web view.
    			boolean consumed = false;

    			// When no ad is due, an up event is moved to the down coordinates before the web
    			// view gets it. For example, a down at (100,50) and an up at (130,60) reach the
    			// page as a press and release both at (100,50).
    			if(event.getAction() == MotionEvent.ACTION_UP)
    	        {
    	        	// When an ad is due, the release is kept from the web view, the banner is
    	        	// pinned to the bottom and the page is scrolled to its end to make room.
    	        	if(nowisAdView.shouldPromptAd(Main.this))
    	        	{
    	        		consumed = true;
    	        		nowisAdView.setVisibility(View.VISIBLE);
    	        			
    	        		RelativeLayout.LayoutParams lp = 
    							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	        		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	        		nowisAdView.setLayoutParams(lp);

    	        		//scroll webview down, let the ad banner show in view
	        			mWebView.loadUrl("javascript:scrollTo(0, document.body.scrollHeight)");
    	        	}
    	        	else
    	        	{
    	        		//simulate a down event
    	        		event.setLocation(touchDownX, touchDownY);
    	        		consumed = false;
    	        	}
    	        }
    	        else if(event.getAction() == MotionEvent.ACTION_DOWN)
    	        {
    	        	//record down x,y
    	        	touchDownX = event.getX();
    	        	touchDownY = event.getY();
    	        	consumed = false;
    	        }
    			return consumed;
    		}
		});
    		
    	// Gives the web view focus so key events sent to this window reach the game.
    	mWebView.requestFocus();
    		
    	nowisAdView.setAdmobOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the ad scrolls the page back to the top and moves the banner below
				// the web view, undoing the bottom pinning done on touch.
				mWebView.loadUrl("javascript:scrollTo(0, 0)");
					
				RelativeLayout.LayoutParams lp = 
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.webview);
				nowisAdView.setLayoutParams(lp);
			}
    	});
    		
		// initialize a handler to do generate key event
		Thread t = new Thread() {
			public void run() {
				Log.d(LOG_TAG, "Creating handler ...");
				// prepare must run before the Handler is built so the handler binds to this
				// thread's looper; loop then blocks until onDestroy quits it.
				Looper.prepare();
				handler = new Handler();
				Looper.loop();
				Log.d(LOG_TAG, "Looper thread ends");
			}
		};
		t.start();
			
    	//load game virtual key
		tmpkey = NowisStat.getInstance().getResourceBundle("NOWIS_KEY_UP");
		Log.d(LOG_TAG, "nowis key up:"+ tmpkey);
		// A null, empty or "NONE" value for NOWIS_KEY_UP hides the whole direction pad, whatever
		// the other three direction keys hold.
		if(tmpkey != null && tmpkey.compareTo("")!= 0 && tmpkey.compareTo("NONE")!=0)
		{
			//has up key, set direction button visible
			directionButton = findViewById(R.id.direction);
			directionButton.setVisibility(View.VISIBLE);
    			
    		directionButton.setOnTouchListener(new View.OnTouchListener() {
    				
            	@Override
    			public boolean onTouch(View v, MotionEvent event) {
            		int keyCode = 0;
            		int x = (int)event.getX();
            		int y = (int)event.getY();
            		// The two diagonals through (35,35) split the pad into four triangles: top is
            		// UP, right is RIGHT, left is LEFT and bottom is DOWN. For example, (60,20)
            		// has x>=y and a sum of 80, so it is RIGHT, and (10,40) has x<y and a sum of
            		// 50, so it is LEFT. The key name is read again on every touch.
            		if(x >= y && x+y < 70)
            		{
            			keyCode = Main.this.stringToKeyCode(NowisStat.getInstance().getResourceBundle("NOWIS_KEY_UP"));
            		}
            		else if(x >= y && x+y >= 70)
            		{
            			keyCode = Main.this.stringToKeyCode(NowisStat.getInstance().getResourceBundle("NOWIS_KEY_RIGHT"));
            		}
            		else if(x < y && x+y < 70)
            		{
            			keyCode = Main.this.stringToKeyCode(NowisStat.getInstance().getResourceBundle("NOWIS_KEY_LEFT"));
            		}
            		else if(x < y && x+y >= 70)
            		{
            			keyCode = Main.this.stringToKeyCode(NowisStat.getInstance().getResourceBundle("NOWIS_KEY_DOWN"));
            		}
            		// A key code of 0 means the key is missing or unmapped, and nothing is sent
            		// for it. Only the down event sends, so a tap is one key press.
            		if(keyCode != 0 && event.getAction() == MotionEvent.ACTION_DOWN)
            		{
            			// The anonymous Runnable can only capture a final variable, and keyCode is
            			// reassigned above.
            			final int keyCodeSent = keyCode;
            			handler.post(new Runnable(){
            				@Override
            				public void run() {
            					generateKey(keyCodeSent);
            				}
            			});
            		}
            		// Every touch event is consumed, including each move.
            		return true;
            	}
    		});
    			
		}
		else
		{
			directionButton = findViewById(R.id.direction);
			directionButton.setVisibility(View.INVISIBLE);
		}
		//load game virtual key
		tmpkey = NowisStat.getInstance().getResourceBundle("NOWIS_KEY_A");
		Log.d(LOG_TAG, "nowis key a:"+ tmpkey);
		// The same null, empty or "NONE" rule decides whether the A button shows.
		if(tmpkey != null && tmpkey.compareTo("")!= 0 && tmpkey.compareTo("NONE")!=0)
		{
			//has key a, set a button visible
			aButton = findViewById(R.id.action_a);
			aButton.setVisibility(View.VISIBLE);
			aButton.setOnTouchListener(new View.OnTouchListener() {
    				
            	@Override

    			public boolean onTouch(View v, MotionEvent event) {
    				// Only the down event sends, so a tap is one key press.
    				if(event.getAction() == MotionEvent.ACTION_DOWN)
    					handler.post(new Runnable(){
    						@Override
    						public void run() {
    							// tmpkey is read when the Runnable runs. Since its last assignment
    							// in onCreate is the NOWIS_KEY_A value, it presses that key.
    							generateKey(stringToKeyCode(tmpkey));
    						}
    					});
            		return true;
            	}
    		});
		}
		else
		{
			aButton = findViewById(R.id.action_a);
			aButton.setVisibility(View.INVISIBLE);
		}
			
		//load help resource
		helpButton = findViewById(R.id.help);
		helpButton.setOnTouchListener(new View.OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dialog opens only on release, and every event is consumed, so down and move
				// events reach nothing else.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					new AlertDialog.Builder(Main.this)
					.setTitle(R.string.help_title)
					.setMessage(R.string.help_text)
					.setPositiveButton(R.string.help_ok, null)
					.show();
				}
				return true;
			}
		});
    }
    @Override
    public void onPause() {
      super.onPause();
      // Errors from the reflective call are printed and ignored, so the lifecycle goes on either
      // way.
      callHiddenWebViewMethod("onPause");
    }
    @Override
    public void onResume() {
      super.onResume();
      callHiddenWebViewMethod("onResume");
    }
    @Override
    public void onDestroy() {
      // If the key thread has not yet set handler, nothing is stopped here.
      super.onDestroy();
      // Ends the key thread started in onCreate.
      if( handler != null ) handler.getLooper().quit();
    }
    /**
     * Looks up a public no-argument WebView method by name and calls it on mWebView. It does
     * nothing when the view is null and only prints a missing method or a failed call.
     */
    private void callHiddenWebViewMethod(String name){
      if( mWebView != null ){
        try {
          Method method = WebView.class.getMethod(name);
          method.invoke(mWebView);
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Each of these four constants is used only after it passes through NowisStringEncoder's pop.
     */
    public static final String GAME_URL = "0b08020c5c4a5c5b0c0f0a1b090c172b0c121d0c124a14150004400112081f";
    public static final String GAME_SWF = "0a00030c48160412";
    public static final String GAME_SWF_HASH = "5905595b5f574a440c055d0f0403114759005b5c570711475b555d5d51014247";
    
	public static final String GAME_FLASH_MARKET_URI = "00001c020311495b42050b1d070c1f0752080a54050a1e5a0c05010b034b15180c1206190a040a111f";
	
	/**
	 * Holds the last key name read in onCreate, which is the NOWIS_KEY_A value once onCreate ends.
	 * The A button's Runnable reads it.
	 */
	String tmpkey;
     
	/**
	 * Turns a key name into an Android key code without regard to case, so "left" becomes "LEFT"
	 * and then KEYCODE_DPAD_LEFT. Single letters, single digits, SPACE and the four directions are
	 * known. Null, empty or any other name, such as "F1", gives 0, which the direction pad treats
	 * as no key.
	 */
	private int stringToKeyCode(String str)
	{
		int keyCode = 0;
		if(str == null)
		{
			keyCode = 0;
		}
		else if(str.compareTo("") == 0)
		{
			keyCode = 0;
		}
		else
		{
			str = str.toUpperCase();

			if(str.compareTo("A") == 0)
				keyCode =  KeyEvent.KEYCODE_A;
			else if(str.compareTo("B") == 0)
				keyCode =  KeyEvent.KEYCODE_B;
			else if(str.compareTo("C") == 0)
				keyCode =  KeyEvent.KEYCODE_C;
			else if(str.compareTo("D") == 0)
				keyCode =  KeyEvent.KEYCODE_D;
			else if(str.compareTo("E") == 0)
				keyCode =  KeyEvent.KEYCODE_E;
			else if(str.compareTo("F") == 0)
				keyCode =  KeyEvent.KEYCODE_F;
			else if(str.compareTo("G") == 0)
				keyCode =  KeyEvent.KEYCODE_G;
			else if(str.compareTo("H") == 0)
				keyCode =  KeyEvent.KEYCODE_H;
			else if(str.compareTo("I") == 0)
				keyCode =  KeyEvent.KEYCODE_I;
			else if(str.compareTo("J") == 0)
				keyCode =  KeyEvent.KEYCODE_J;
			else if(str.compareTo("K") == 0)
				keyCode =  KeyEvent.KEYCODE_K;
			else if(str.compareTo("L") == 0)
				keyCode =  KeyEvent.KEYCODE_L;
			else if(str.compareTo("M") == 0)
				keyCode =  KeyEvent.KEYCODE_M;
			else if(str.compareTo("N") == 0)
				keyCode =  KeyEvent.KEYCODE_N;
			else if(str.compareTo("O") == 0)
				keyCode =  KeyEvent.KEYCODE_O;
			else if(str.compareTo("P") == 0)
				keyCode =  KeyEvent.KEYCODE_P;
			else if(str.compareTo("Q") == 0)
				keyCode =  KeyEvent.KEYCODE_Q;
			else if(str.compareTo("R") == 0)
				keyCode =  KeyEvent.KEYCODE_R;
			else if(str.compareTo("S") == 0)
				keyCode =  KeyEvent.KEYCODE_S;
			else if(str.compareTo("T") == 0)
				keyCode =  KeyEvent.KEYCODE_T;
			else if(str.compareTo("U") == 0)
				keyCode =  KeyEvent.KEYCODE_U;
			else if(str.compareTo("V") == 0)
				keyCode =  KeyEvent.KEYCODE_V;
			else if(str.compareTo("W") == 0)
				keyCode =  KeyEvent.KEYCODE_W;
			else if(str.compareTo("X") == 0)
				keyCode =  KeyEvent.KEYCODE_X;
			else if(str.compareTo("Y") == 0)
				keyCode =  KeyEvent.KEYCODE_Y;
			else if(str.compareTo("Z") == 0)
				keyCode =  KeyEvent.KEYCODE_Z;
			else if(str.compareTo("0") == 0)
				keyCode =  KeyEvent.KEYCODE_0;
			else if(str.compareTo("1") == 0)
				keyCode =  KeyEvent.KEYCODE_1;
			else if(str.compareTo("2") == 0)
				keyCode =  KeyEvent.KEYCODE_2;
			else if(str.compareTo("3") == 0)
				keyCode =  KeyEvent.KEYCODE_3;
			else if(str.compareTo("4") == 0)
				keyCode =  KeyEvent.KEYCODE_4;
			else if(str.compareTo("5") == 0)
				keyCode =  KeyEvent.KEYCODE_5;
			else if(str.compareTo("6") == 0)
				keyCode =  KeyEvent.KEYCODE_6;
			else if(str.compareTo("7") == 0)
				keyCode =  KeyEvent.KEYCODE_7;
			else if(str.compareTo("8") == 0)
				keyCode =  KeyEvent.KEYCODE_8;
			else if(str.compareTo("9") == 0)
				keyCode =  KeyEvent.KEYCODE_9;
			else if(str.compareTo("SPACE") == 0)
				keyCode =  KeyEvent.KEYCODE_SPACE;
			else if(str.compareTo("UP") == 0)
				keyCode =  KeyEvent.KEYCODE_DPAD_UP;
			else if(str.compareTo("DOWN") == 0)
				keyCode =  KeyEvent.KEYCODE_DPAD_DOWN;
			else if(str.compareTo("LEFT") == 0)
				keyCode =  KeyEvent.KEYCODE_DPAD_LEFT;
			else if(str.compareTo("RIGHT") == 0)
				keyCode =  KeyEvent.KEYCODE_DPAD_RIGHT;
			else
				keyCode = 0;
		}
		
		return keyCode;

	}
	/**
	 * This function will check whether the flash player is installed
	 * @return true - means flash player install
	 * false - means flash player not install, we need to install it 
	 */
    private boolean isFlashPlayerExist()
    {
    	// Scans every installed application and returns true at the first package name that
    	// contains either of the two names, so longer names that contain them also match.
    	boolean isFlashPlayerExist = false;

    	PackageManager pm = this.getPackageManager();
    	List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    	for (int i = 0; i < packages.size(); i++) {
    	     ApplicationInfo packageInfo = packages.get(i);
    	     if( packageInfo != null && packageInfo.packageName != null && ( packageInfo.packageName.contains("com.adobe.flashplayer") || packageInfo.packageName.contains("com.htc.flash") ) )
    	     {
    	    	 isFlashPlayerExist = true;
    	    	 break;
    	     }
    	}
    	
    	return isFlashPlayerExist;
    }
    
    
    private boolean installFlashPlayer()
    {
        // Opens a view intent on the URI from GAME_FLASH_MARKET_URI. startActivity returns at
        // once, so this always returns true without waiting for an install.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NowisStringEncoder.getInstance().pop(GAME_FLASH_MARKET_URI)));                      
        startActivity(intent);
        
        return true;
        
    }
    /**
     * This function will check whether the file resource is valid
     * @return true if the game file hash matches the expected one
     */
    public boolean checkFileHash()
    {
    	boolean isFileHashRight = false;
    	String realHash = getFileHash(NowisStringEncoder.getInstance().pop(GAME_SWF));
		String answerHash = NowisStringEncoder.getInstance().pop(GAME_SWF_HASH);
		// realHash is null when getFileHash failed, which counts as a mismatch. Otherwise the
		// pushed digest must equal the popped stored value exactly.
		if(realHash != null && answerHash.compareTo(realHash) == 0)
		{
			Log.d(LOG_TAG, "file hash correct");
			isFileHashRight = true;
		}
		else
		{
			Log.d(LOG_TAG, "file hash incorrect");
			isFileHashRight = false;
		}
		return isFileHashRight;
    }
    /**
     * Reads the asset fully in 4096-byte chunks through a DigestInputStream, which updates the MD5
     * as bytes pass, so the loop body is empty. The digest goes through bscon and then push. Any
     * exception, such as a missing asset, makes the result null.
     */
    public String getFileHash(String filename)
    {
    	String ret = null;
    	try
    	{
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	AssetManager am = this.getResources().getAssets();
        	InputStream inStream = am.open(filename);
        	DigestInputStream dis = new DigestInputStream(inStream, md);
        	//read the whole file through the digest stream
        	byte[] buffer = new byte[4096];
        	while(dis.read(buffer) != -1)
        	{
        	}
        	// digest is taken only after read has returned -1, so it covers the whole file.
        	byte[] digest = md.digest();
        	//byte[] to string
        	String digestStr2 = NowisStringEncoder.getInstance().bscon(digest);
        	ret = NowisStringEncoder.getInstance().push(digestStr2);
        	dis.close();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return ret;
    }
    
	private void generateKey(int keycode)
    {
    	// Instrumentation's sendKeySync must not be called on the main thread, which is why
    	// presses are posted to the key thread. Each call sends a down event and, 20 ms later, an
    	// up event for the same code.
    	Instrumentation inst = new Instrumentation();
        	inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        	try 
    		{Thread.sleep(20);} 
    		catch (InterruptedException e) 
    		{e.printStackTrace();}
        	inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    }
}
