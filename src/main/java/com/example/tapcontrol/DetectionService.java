/*
 * Turns knocks on the phone into media-key presses while running as a foreground service. The
 * sensor callback timestamps each linear-acceleration or gyroscope reading and puts it on one of
 * two blocking queues. Two consumer threads take from those queues and run peak-detection state
 * machines. A qualifying third tap on the accelerometer x axis or the gyroscope z axis posts
 * sendPlayPause to the UI handler, and one on the accelerometer y axis posts sendNext. Each
 * dispatched command restarts an inactivity timer that ends in checkMusic and lowers a stored
 * remaining-tap count.
 */
package com.example.tapcontrol;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.shane.tapcontrol_lite.R;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class DetectionService extends Service {
	private SensorManager sensorMgr = null;
	
	private Sensor acSensor = null;
	private Sensor gyroSensor = null;
	private AudioManager aMgr = null;
	private PowerManager pMgr = null;
	private PowerManager.WakeLock wakeLock = null;
	public BroadcastReceiver mReceiver = null;
	
	private SensorEventListener sensorListener = null;
	private Handler myHandler = null;
	private Runnable offRunnable = null;
	
	private final static int TIMEOUT_TIME = 1500;	//max time that lockout will be held in place (ms)
	/**
	 * Default window for the second tap: it must come more than 155 ms after the first, and the
	 * sequence is dropped once more than 460 ms pass without it.
	 */
	private final static long DEFAULT_NEXT_TAP_MIN_TIME = 155;
	private final static long DEFAULT_NEXT_TAP_MAX_TIME = 460;
	
	/**
	 * The accel thread reads and rewrites these; the gyro thread keeps its own. They start at
	 * 155..460 ms. After a second tap they are re-centred on the gap between the first two taps,
	 * and resetMinMaxTimes() restores them.
	 */
	private static long NEXT_TAP_MIN_TIME = DEFAULT_NEXT_TAP_MIN_TIME;
	private static long NEXT_TAP_MAX_TIME = DEFAULT_NEXT_TAP_MAX_TIME;
	/**
	 * SENSITIVITY_UP is the jump from the previous sample that marks a candidate peak;
	 * SENSITIVITY_DOWN is the drop after the peak that confirms it. loadSensitivity overwrites
	 * both, and the accel thread reads them on every sample.
	 */
	private static float SENSITIVITY_UP = 2;
	private static float SENSITIVITY_DOWN = 3.1f;
	/**
	 * Margins around the first tap gap that form the third-tap window. For taps at 1000 and 1300
	 * ms the gap is 300, so the third tap must come more than 269 ms and at most 331 ms after the
	 * second.
	 */
	private static int INTERVAL_LOWER = 31;
	private static int INTERVAL_UPPER = 31;
	/**
	 * Set while offRunnable is pending on myHandler, so startTimer and onDestroy know to remove
	 * it; checkMusic clears it when it fires.
	 */
	private static boolean offRunnablePosted = false;
	
	/**
	 * Time of the last accepted accel tap, or the start of the lockout once a command has been
	 * sent.
	 */
	private long startTime;
	
	private Thread accelConsumerThread = null;
	private Thread gyroConsumerThread = null;
	
	/**
	 * Hand readings from the sensor callback to the consumer threads; take() blocks each thread
	 * until a reading arrives.
	 */
	private static LinkedBlockingQueue<snsValsAndTime> accelEventQueue = null;
	private static LinkedBlockingQueue<snsValsAndTime> gyroEventQueue = null;
	
	/**
	 * Set by sendPlayPause when music is active, and kept for the life of the service.
	 */
	private boolean musicSeenPlaying = false;		//no random bleeps (sound effect) unless a track has been started

	Handler uiHandler;
	
	/**
	 * Written by the gyro thread; gyroGotOne is also read by the accel thread, so a pending gyro
	 * tap keeps the y axis from starting a sequence.
	 */
	private boolean gyroLockout = false;
	private boolean gyroGotOne = false;
	
	/**
	 * Each deque holds exactly two samples: getFirst is the one before the previous, getLast is
	 * the previous one. The detectors compare the current sample with both.
	 */
	private ArrayDeque<Float> xAccelHistory = null;
	private ArrayDeque<Float> yAccelHistory = null;
	private ArrayDeque<Float> zGyroHistory = null;
	
	private SoundPool mySoundPool = null;
	private int playPauseSoundId;
	private int nextSoundId;
	
	private NotificationCompat.Builder note = null;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private void registerListener()
	{
		sensorMgr.registerListener(sensorListener, acSensor, SensorManager.SENSOR_DELAY_FASTEST);
		sensorMgr.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	private void unregisterListener()
	{
		sensorMgr.unregisterListener(sensorListener);
	}
	
	private void runOnUiThread(Runnable runnable)
	{
		uiHandler.post(runnable);
	}
	
	@Override
	public void onCreate()
	{
		// Two zeros per deque set up the two-sample size that every loop iteration keeps by
		// removing one entry and adding one.
		xAccelHistory = new ArrayDeque<Float>();
		yAccelHistory = new ArrayDeque<Float>();
		zGyroHistory = new ArrayDeque<Float>();
		xAccelHistory.addLast(0f);
		yAccelHistory.addLast(0f);
		xAccelHistory.addLast(0f);
		yAccelHistory.addLast(0f);
		zGyroHistory.addLast(0f);
		zGyroHistory.addLast(0f);
		
		aMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		acSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		gyroSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		// With either sensor absent, exit() is posted 1500 ms later through a Handler on this
		// thread.
		if(acSensor == null || gyroSensor == null)
		{
			Toast.makeText(DetectionService.this, "Sorry, missing needed sensors.", Toast.LENGTH_LONG).show();
			Runnable runnable = new Runnable() {
				public void run() {
					exit();
				}
			};
			Handler exitHandler = new Handler();
			exitHandler.postDelayed(runnable, TIMEOUT_TIME);
		}
		
		// uiHandler has to exist before startProducerReceiver starts the consumer threads, because
		// they post commands through runOnUiThread.
		uiHandler = new Handler();
		startProducerReceiver();
		
		// At most two streams on the music stream; the two loaded ids are the click sounds played
		// before each media key.
		mySoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		playPauseSoundId = mySoundPool.load(this, R.raw.pop, 1);
		nextSoundId = mySoundPool.load(this, R.raw.pig, 1);
		
		// On each screen-off broadcast, the sensor listener is unregistered and registered again
		// 500 ms later.
		mReceiver = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		        if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
		        {
		            Runnable runnable = new Runnable() {
		                public void run() {
		                	unregisterListener();
		                	registerListener();
		                }
		            };

		            Handler restartHandler = new Handler();
		            restartHandler.postDelayed(runnable, 500);
		        }
		    }
		};
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		pMgr = (PowerManager) getSystemService(POWER_SERVICE);
		if(pMgr != null)
		{
			// A partial wake lock keeps the CPU, and so the consumer threads, running while the
			// screen is off; onDestroy releases it if it is held.
			wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
			wakeLock.acquire();
		}
		
		note = new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.notif_on)
	    .setContentTitle("TapControl Lite Active")
	    .setContentText("Touch to turn TapControl Lite off.")
	    .setContentIntent(TapControlWidgetProvider.buildIntentNotif(getApplicationContext()));
		startForeground(1, note.build());
		
		myHandler = new Handler();
		// Runs when the inactivity timer set by startTimer expires.
		offRunnable = new Runnable() {
            public void run() {
            	checkMusic();
            }
        };
        
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
		loadSensitivity(pref);
		
		Toast.makeText(DetectionService.this, "TapControl Lite On", Toast.LENGTH_SHORT).show();
		// serviceStarted becomes true one second after creation; onDestroy sets it false.
		Runnable runnable = new Runnable() {
            public void run() {
            	TapControlWidgetProvider.serviceStarted = true;
            }
        };
        Handler turnOnHandler = new Handler();
        turnOnHandler.postDelayed(runnable, 1000);
        
		// Arms the first inactivity countdown; each later command restarts it.
		startTimer();
	}
	
	@Override
	public void onDestroy()
	{
		Toast.makeText(DetectionService.this, "TapControl Lite Off", Toast.LENGTH_SHORT).show();
		// Sensor input stops first. Each interrupted consumer thread leaves its loop either at the
		// interrupted() check or through the InterruptedException thrown by take().
		unregisterListener();
		unregisterReceiver(mReceiver);
		stopForeground(true);
		accelConsumerThread.interrupt();
		gyroConsumerThread.interrupt();
		
		if(wakeLock.isHeld())
			wakeLock.release();
		mySoundPool.release();
		
		if(offRunnablePosted)
			myHandler.removeCallbacks(offRunnable);
		
		TapControlWidgetProvider.serviceStarted = false;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service if it kills it.
		return Service.START_STICKY;
	}
	
	@SuppressLint("NewApi")
	public void sendPlayPause()
	{
		// The toast reports the state before the key press: music active gives "Pause", otherwise
		// "Play". If no music has been seen active since the service started, it returns early
		// with no sound, no key, no timer restart and no count change.
		boolean wasPlaying;
		
		if(aMgr.isMusicActive())
		{
			musicSeenPlaying = true;
			wasPlaying = true;
		}
		else
		{
			if(musicSeenPlaying)
				wasPlaying = false;
			else
			{
				Toast.makeText(DetectionService.this, "Oops, start some music first.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		mySoundPool.play(playPauseSoundId, 1, 1, 1, 0, 1);
		// The down event is stamped one millisecond before the up event, so the pair reads as one
		// press.
		long eventtime = SystemClock.uptimeMillis() - 1;
	    KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
	    aMgr.dispatchMediaKeyEvent(downEvent);
	    eventtime++;
	    KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
	    aMgr.dispatchMediaKeyEvent(upEvent);
	    
	    if(wasPlaying)
			Toast.makeText(DetectionService.this, "Pause", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(DetectionService.this, "Play", Toast.LENGTH_SHORT).show();
	    // The timer restart and the count decrement happen only when a key was actually
	    // dispatched.
	    startTimer();
	    updateCount();
	}
	
	@SuppressLint("NewApi")
	public void sendNext()
	{
		// Unlike play/pause, this needs music to be active right now; musicSeenPlaying plays no
		// part.
		if(aMgr.isMusicActive() == false)
		{
			Toast.makeText(DetectionService.this, "Oops, nothing playing to skip.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mySoundPool.play(nextSoundId, 1, 1, 1, 0, 1);
		long eventtime = SystemClock.uptimeMillis() - 1;
	    KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
	    aMgr.dispatchMediaKeyEvent(downEvent);
	    eventtime++;
	    KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
	    aMgr.dispatchMediaKeyEvent(upEvent);
	    Toast.makeText(DetectionService.this, "Next", Toast.LENGTH_SHORT).show();
	    startTimer();
	    updateCount();
	}
	
	public void startTimer()
	{
		// The pending timer is cancelled before the zero check, so a setting of 0 also cancels a
		// countdown already running.
		if(offRunnablePosted)
			myHandler.removeCallbacks(offRunnable);
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
		int time = pref.getInt(Settings.TIME_OFF_VAL, 10);	//minutes
		if(time == 0)
			return;
		
		// For example, the default 10 minutes gives 600000 ms before checkMusic runs.
		time = time*1000*60;	//convert from minutes to milliseconds
		myHandler.postDelayed(offRunnable, time);
		offRunnablePosted = true;
	}
	
	public void startProducerReceiver()
	{
		// The queues are created before the listener can fire and before the threads call take()
		// on them.
		accelEventQueue = new LinkedBlockingQueue<snsValsAndTime>();
		gyroEventQueue = new LinkedBlockingQueue<snsValsAndTime>();
		
		sensorListener = new SensorEventListener()
		{
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				Sensor mySensor = event.sensor;
				if(mySensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
				{
					try {
						// The values are cloned so each queued entry has its own array, apart from
						// the event object. The time is elapsedRealtime in ms at delivery, which
						// the detectors compare with the tap windows.
						accelEventQueue.put(new snsValsAndTime(event.values.clone(), SystemClock.elapsedRealtime()));
					} catch (InterruptedException e) {}
				}
				else if(mySensor.getType() == Sensor.TYPE_GYROSCOPE)
				{
					try {
						gyroEventQueue.put(new snsValsAndTime(event.values.clone(), SystemClock.elapsedRealtime()));	
					} catch (InterruptedException e) {}
				}
			}
		};
	 
		accelConsumerThread = new Thread() {
			public void run() {
		        accelDetectionCalculations();
		   	}
		};
		
		gyroConsumerThread = new Thread()
		{
			public void run()
			{
				gyroDetectionCalculations();
			}
		};
		
		// Each thread is started before its priority is raised to the maximum.
		accelConsumerThread.start();
		accelConsumerThread.setPriority(Thread.MAX_PRIORITY);
		
		gyroConsumerThread.start();
		gyroConsumerThread.setPriority(Thread.MAX_PRIORITY);
	 	
		// Registered last, so every reading finds its queue and its consumer already in place.
		registerListener();
	}
	
	public void accelDetectionCalculations()
	{	 
		boolean xMaybeTap = false;
		boolean yMaybeTap = false;
		boolean xGotOne = false;	//true if x-axis tapped
		boolean yGotOne = false;	//true if y-axis tapped
		boolean xGotTwo = false;
		boolean yGotTwo = false;	//true if second tap registered on one axis
		boolean lockout = false;
		boolean falseTap = false;
		snsValsAndTime event = null;
		
		while(true)
		{
			if (Thread.interrupted()) 
			{
			    break;		//ends thread and exits while loop
			}
			
			try {
				event = accelEventQueue.take();	//grab event from queue
			} catch (InterruptedException e) {
				break;		//interrupted while waiting, ends thread
			}
	  
			// The x axis is tested only while no y candidate or y sequence exists and no lockout
			// is active, so the first axis to register a tap owns the sequence.
			if(yMaybeTap == false && yGotOne == false && lockout == false)
			{
				float xEventAbsVal = Math.abs(event.snsEvent[0]);
				// A candidate needs a jump from the previous sample above SENSITIVITY_UP, with x
				// the largest axis. Example: previous x 0.2, now x 2.5, y 1.0, z 0.4 gives a jump
				// of 2.3 > 2 with x largest, so it is a candidate.
				if(xMaybeTap == false && Math.abs(event.snsEvent[0] - xAccelHistory.getLast()) > SENSITIVITY_UP && xEventAbsVal >= Math.abs(event.snsEvent[1]) && xEventAbsVal >= Math.abs(event.snsEvent[2]))
					xMaybeTap = true;
				else if(xMaybeTap && yMaybeTap == false)	//now falling down from peak
				{
					// The candidate is cleared on the next sample either way. A tap is confirmed
					// if the peak (getLast) reverses past SENSITIVITY_DOWN against the direction
					// it rose from getFirst. Example: 0.2 then 2.5 then -1.0 drops 3.5 > 3.1.
					// Equal first and last samples confirm nothing.
					xMaybeTap = false;
					//SENSITIVITY_DOWN: down from peak falls at least this far?
					if((xAccelHistory.getLast() > xAccelHistory.getFirst() && xAccelHistory.getLast() - event.snsEvent[0] > SENSITIVITY_DOWN)
							|| (xAccelHistory.getLast() < xAccelHistory.getFirst() && xAccelHistory.getLast() - event.snsEvent[0] < -SENSITIVITY_DOWN))
					{
						if(xGotOne == false)	//first tap recorded
						{
							xGotOne = true;
							// The second tap's timing is measured from this timestamp.
							startTime = event.time;
						}
						else if(xGotTwo == false)	//was only first tap recorded?
						{
							// Only the lower bound is checked here; the upper bound
							// NEXT_TAP_MAX_TIME is applied by the timeout check after both axis
							// branches.
							if(event.time - startTime > NEXT_TAP_MIN_TIME)	//check spacing between first and second tap
							{
								xGotTwo = true;		//correct spacing, got two taps
								falseTap = false;
								
								// Re-centres the window on this gap, so the third tap has to match
								// the rhythm of the first two.
								NEXT_TAP_MIN_TIME = event.time - startTime - INTERVAL_LOWER;
								NEXT_TAP_MAX_TIME = event.time - startTime + INTERVAL_UPPER;
								startTime = event.time;
							}
							else	//time between taps too short
							{
								//tolerate one false tap, erase all on the second
								if(falseTap == false)
									falseTap = true;
								else	//two false taps recorded, erase all
								{
									// A second too-early tap drops the sequence; the window is
									// still at its defaults, since no gap has been measured yet.
									xGotOne = false;
									xGotTwo = false;
									falseTap = false;
								}
							}
						}
						else if(event.time - startTime > NEXT_TAP_MIN_TIME && lockout == false)	//triple tap, play/pause
						{
							// During the 1500 ms lockout both axis branches are skipped, so taps
							// after the command are not counted.
							lockout = true;
							startTime = event.time;
							runOnUiThread(
							    new Runnable() {
							        public void run() {
							        	sendPlayPause();
							        }
							    });
						}
						else if(falseTap == false)	//on first false tap
							falseTap = true;
						else	//erase all
						{
							xGotOne = false;
							xGotTwo = false;
							falseTap = false;
							// Also restores the default window, because the second tap had
							// re-centred it.
							resetMinMaxTimes();
						}
					}
				}
			}
			
			// The y axis is also blocked while the gyro holds a first tap. Y must lead x by 0.5: y
			// 2.6 against x 2.3 fails, since 2.6 < 2.8.
			if(xMaybeTap == false && xGotOne == false && lockout == false && gyroGotOne == false)
			{
				float yEventAbsVal = Math.abs(event.snsEvent[1]);
				if(yMaybeTap == false && Math.abs(event.snsEvent[1] - yAccelHistory.getLast()) > SENSITIVITY_UP && yEventAbsVal >= Math.abs(event.snsEvent[0]) + 0.5 && yEventAbsVal >= Math.abs(event.snsEvent[2]))
					yMaybeTap = true;
				else if(yMaybeTap && xMaybeTap == false)
				{
					yMaybeTap = false;
					if((yAccelHistory.getLast() > yAccelHistory.getFirst() && yAccelHistory.getLast() - event.snsEvent[1] > SENSITIVITY_DOWN)
							|| (yAccelHistory.getLast() < yAccelHistory.getFirst() && yAccelHistory.getLast() - event.snsEvent[1] < -SENSITIVITY_DOWN))
					{
						if(yGotOne == false)
						{
							yGotOne = true;
							startTime = event.time;
						}
						else if(yGotTwo == false)
						{
							if(event.time - startTime > NEXT_TAP_MIN_TIME)
							{
								yGotTwo = true;
								falseTap = false;
								NEXT_TAP_MIN_TIME = event.time - startTime - INTERVAL_LOWER;
								NEXT_TAP_MAX_TIME = event.time - startTime + INTERVAL_UPPER;
								startTime = event.time;
							}
							else
							{
								if(falseTap == false)
									falseTap = true;
								else
								{
									yGotOne = false;
									yGotTwo = false;
									falseTap = false;
								}
							}
						}
						else if(event.time - startTime > NEXT_TAP_MIN_TIME)	//triple tap on y-axis, next
						{
							// The y-axis triple tap sends next track instead of play/pause.
							lockout = true;
							startTime = event.time;
							runOnUiThread(
							    new Runnable() {
							        public void run() {
							        	sendNext();
							        }
							    });
						}
						else if(falseTap == false)
							falseTap = true;
						else
						{
							yGotOne = false;
							yGotTwo = false;
							falseTap = false;
							resetMinMaxTimes();
						}
					}
				}
			}	

			//reset the tap state once the lockout or the wait for the next tap has timed out
		    if(lockout == true)
		    {
		    	// Lockout ends 1500 ms after the triggering tap, and the whole sequence then
		    	// starts over.
		    	if(event.time - startTime > TIMEOUT_TIME)
		    	{
		    		lockout = false;
		    		xGotOne = false;
		    		xGotTwo = false;
		    		yGotOne = false;
		    		yGotTwo = false;
		    		falseTap = false;
		    		resetMinMaxTimes();
		    	}
		    }
		    else if(xGotOne == true || yGotOne == true)	//got first (and second) tap
		    {
		    	// Checked on every sample, not just on taps. Example with defaults: a first tap at
		    	// 1000 ms is dropped on the first sample later than 1460 ms if no second tap has
		    	// been accepted.
		    	if(event.time - startTime > NEXT_TAP_MAX_TIME)
		      	{
		      		xGotOne = false;
		      		xGotTwo = false;
		      		yGotOne = false;
		      		yGotTwo = false;
		      		falseTap = false;
		      		resetMinMaxTimes();
		      	}
		    }
		    
		    // The history shift comes after detection, which needs the previous two samples, not
		    // the current one.
		    xAccelHistory.removeFirst();
		    yAccelHistory.removeFirst();
		    xAccelHistory.addLast(event.snsEvent[0]);
		    yAccelHistory.addLast(event.snsEvent[1]);
		}	//end while true
	}
	
	/**
	 * Same scheme as the x axis, with fixed thresholds of 0.55 on rotation rate. It keeps its own
	 * start time and tap time window, apart from the accel thread's.
	 */
	public void gyroDetectionCalculations()	//detects triple taps on the gyroscope z-axis
	{
		boolean zMaybeTap = false;
		boolean zGotTwo = false;
		boolean falseTap = false;
		snsValsAndTime event = null;
		// This local startTime and window shadow the accel thread's, so neither thread disturbs
		// the other's timing.
		long startTime = 0;
		long nextTapMinTime = DEFAULT_NEXT_TAP_MIN_TIME;
		long nextTapMaxTime = DEFAULT_NEXT_TAP_MAX_TIME;
		
		// Local thresholds hide the static sensitivities, so loadSensitivity does not affect the
		// gyro; INTERVAL_LOWER and INTERVAL_UPPER are still the shared static values.
		final double SENSITIVITY_UP = 0.55;
		final double SENSITIVITY_DOWN = 0.55;
		
		while(true)
		{
			if (Thread.interrupted()) 
			{
				break;		//ends thread
			}
			
			try {
				event = gyroEventQueue.take();
			} catch (InterruptedException e) {
				break;		//interrupted while waiting, ends thread
			}
			
			if(gyroLockout == false)
			{
				float zEventAbsVal = Math.abs(event.snsEvent[2]);
				if(zMaybeTap == false && Math.abs(event.snsEvent[2] - zGyroHistory.getLast()) > SENSITIVITY_UP && zEventAbsVal >= Math.abs(event.snsEvent[0]) && zEventAbsVal >= Math.abs(event.snsEvent[1]))
					zMaybeTap = true;
				else if(zMaybeTap)	//now falling down from peak
				{
					//SENSITIVITY_DOWN: down from peak falls at least this far?
					zMaybeTap = false;
					if((zGyroHistory.getLast() > zGyroHistory.getFirst() && zGyroHistory.getLast() - event.snsEvent[2] > SENSITIVITY_DOWN)
							|| (zGyroHistory.getLast() < zGyroHistory.getFirst() && zGyroHistory.getLast() - event.snsEvent[2] < -SENSITIVITY_DOWN))
					{
						// gyroGotOne is a field, not a local, so the accel thread can see that a
						// gyro sequence has started.
						if(gyroGotOne == false)
						{
							gyroGotOne = true;
							startTime = event.time;
						}
						else if(zGotTwo == false)
						{
							if(event.time - startTime > nextTapMinTime)	//check spacing between first and second tap
							{
								zGotTwo = true;
								falseTap = false;
								
								nextTapMinTime = event.time - startTime - INTERVAL_LOWER;
								nextTapMaxTime = event.time - startTime + INTERVAL_UPPER;
								startTime = event.time;
							}
							else
							{
								if(falseTap == false)
									falseTap = true;
								else
								{
									gyroGotOne = false;
									zGotTwo = false;
									falseTap = false;
								}
							}
						}
						else if(event.time - startTime > nextTapMinTime && gyroLockout == false)	//triple tap, play/pause
						{
							// A gyro triple tap also sends play/pause and holds its own 1500 ms
							// lockout.
							gyroLockout = true;
							startTime = event.time;
							runOnUiThread(
								    new Runnable() {
								        public void run() {
								        	sendPlayPause();
								        }
								    });
						}
						else if(falseTap == false)
							falseTap = true;
						else
						{
							gyroGotOne = false;
							zGotTwo = false;
							falseTap = false;
							nextTapMinTime = DEFAULT_NEXT_TAP_MIN_TIME;
							nextTapMaxTime = DEFAULT_NEXT_TAP_MAX_TIME;
						}
					}	
				}
			}
			
			if(gyroLockout == true)
		    {
		    	if(event.time - startTime > TIMEOUT_TIME)
		    	{
		    		gyroLockout = false;
		    		gyroGotOne = false;
		    		zGotTwo = false;
		    		falseTap = false;
		    		nextTapMinTime = DEFAULT_NEXT_TAP_MIN_TIME;
		    		nextTapMaxTime = DEFAULT_NEXT_TAP_MAX_TIME;
		    	}
		    }
		    else if(gyroGotOne == true)	//got first (and second) tap
		    {
		    	if(event.time - startTime > nextTapMaxTime)
		      	{
		      		gyroGotOne = false;
		      		zGotTwo = false;
		      		falseTap = false;
		      		nextTapMinTime = DEFAULT_NEXT_TAP_MIN_TIME;
		      		nextTapMaxTime = DEFAULT_NEXT_TAP_MAX_TIME;
		      	}
		    }
			
			// As with the accel histories, the deque stays at two entries.
			zGyroHistory.removeFirst();
			zGyroHistory.addLast(event.snsEvent[2]);
			
		}	//end while true
	}
	
	/**
	 * Only the accel thread's static window is restored; the gyro thread resets its locals
	 * directly.
	 */
	private void resetMinMaxTimes()
	{
		//DEFAULTS, not changed user settings
		NEXT_TAP_MIN_TIME = DEFAULT_NEXT_TAP_MIN_TIME;
		NEXT_TAP_MAX_TIME = DEFAULT_NEXT_TAP_MAX_TIME;
	}
	
	private void checkMusic()
	{
		// The timer is not re-posted here; only a later startTimer call from a dispatched command
		// arms it again.
		offRunnablePosted = false;
		if(aMgr.isMusicActive() == false)	//will exit after timeout time if no music playing
			exit();
	}
	
	private void exit()
	{
		// The TURN_OFF_ICON broadcast is what HomeScreen listens for to refresh its image.
		TapControlWidgetProvider.updateWidget(getApplicationContext());
		Intent in = new Intent(TapControlWidgetProvider.TURN_OFF_ICON);
        sendBroadcast(in);
	}

	/**
	 * The fields are static, so new values reach the running accel thread on its next sample.
	 */
	public static void loadSensitivity(SharedPreferences pref)	//reloads stored sensitivities
	{
		// Each current value is the fallback, so a missing key keeps the previous setting.
		SENSITIVITY_UP = pref.getFloat(Settings.SENSITIVITY_UP, SENSITIVITY_UP);
		SENSITIVITY_DOWN = pref.getFloat(Settings.SENSITIVITY_DOWN, SENSITIVITY_DOWN);	
		INTERVAL_LOWER = pref.getInt(Settings.INTERVAL_LOWER, INTERVAL_LOWER);
		INTERVAL_UPPER = pref.getInt(Settings.INTERVAL_UPPER, INTERVAL_UPPER);
	}
	
	private void updateCount()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
		int num_taps_left = pref.getInt(Settings.NUM_TAPS_LEFT, TapControlWidgetProvider.NUM_TAPS_ALLOWED);
		// Lowers the stored count by one, with no floor, so it can go below zero. apply() updates
		// the in-memory preferences at once, so receivers of the broadcast read the new value.
		pref.edit().putInt(Settings.NUM_TAPS_LEFT, --num_taps_left).apply();
		
		Intent in = new Intent(TapControlWidgetProvider.UPDATE_COUNT);
        getApplicationContext().sendBroadcast(in);
	}
}
