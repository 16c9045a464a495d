/*
 * Plays one audio file with A-B loop practice. A MediaPlayer plays the file, which is picked on
 * another screen and remembered through ConfHelper. Two background threads poll the player and
 * post messages to mediaHandler, which redraws the progress bar and time text on the UI thread and
 * keeps playback inside the loop. The loop points, the loop flag and delayTime are shared by those
 * threads, the click handlers and the handler. Saved loops live in repeatList, are shown through
 * RepeatAdapter, and are written back with NrpFileHelper after every add, delete, rename or star
 * change. A call-state listener pauses playback during phone calls.
 */
package com.rallevio.neoplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.helper.ADHelper;
import com.rallevio.neoplayer.helper.ConfHelper;
import com.rallevio.neoplayer.helper.NrpFileHelper;
import com.rallevio.neoplayer.util.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainAct extends BaseAct implements View.OnTouchListener, View.OnClickListener, MediaPlayer.OnCompletionListener {
	// common
	public static final int CHOICE_MEDIA = 1;
	/**
	 * Fixed id, so posting again replaces the one notification and removeNotification can cancel
	 * it.
	 */
	public static final int NOTIFICATION_ID = 19730403;
	
	// 1 or 2
	public static final int REPEAT_NO = 1; 
	/**
	 * Saved through ConfHelper and applied as MediaPlayer looping: REPEAT_ALL turns looping on,
	 * REPEAT_NO turns it off.
	 */
	public static final int REPEAT_ALL = 2; 
	
	// 1:no delay, 2:5 sec, 3:10 sec, 4:repeat delay
	public static final int DELAY_NO = 1;
	/**
	 * Chooses how long playback pauses after reaching B before the loop plays again;
	 * runMediaThread turns the type into seconds in delayTime.
	 */
	public static final int DELAY_5 = 2;
	public static final int DELAY_10 = 3;
	public static final int DELAY_REPEAT = 4;
	
	public static final int REPEAT_2 = 3;     // 2 times
	public static final int REPEAT_3 = 4;     // 3 times
	
	TextView tvTitle, tvTime;
	ImageView ivA, ivB, ivMove;
	LinearLayout llProgress, llStep;
	ImageView ivConf, ivOpen;
	ImageView ivPrev, ivPlay, ivStop, ivNext;
	ImageView ivSetA, ivSetB, ivSaveAB, ivCancelAB;
	ImageView ivStarAll, ivDelay, ivRepeat;
	ListView lvRepeatData;
	
	TimeFormat timeFormat = new TimeFormat();
	DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	int layoutMode;
	MediaPlayer mediaPlayer;
	Thread mediaThread, delayThread;
	boolean bStopThread = false;
	/**
	 * Seconds left in the pause after B. The value -1 means no pause is pending. delayThread
	 * lowers it once a second and restarts playback when it reaches 0.
	 */
	int delayTime = -1;    // delay time
	/**
	 * True only once a B point has been accepted by setB; loop enforcement and delay timing all
	 * check it first.
	 */
	boolean bRepeatAB = false;
	/**
	 * Loop points in milliseconds of the track; -1 means unset.
	 */
	int repeatA = -1;
	int repeatB = -1;
	/**
	 * When false, the list shows only starred loops.
	 */
	boolean bStarAll = true;
	int repeatType = REPEAT_ALL;
	int delayType = DELAY_NO;
	float touchStartX;
	/**
	 * Playback state recorded before a detour (another screen or a phone call), so playback can
	 * resume afterwards only if it was running.
	 */
	boolean isPlaying = false;
	String audioFilePath;
	
	/**
	 * Every saved loop for the current file; the adapter may hold a filtered copy with the same
	 * RepeatVo objects.
	 */
	ArrayList<RepeatVo> repeatList;
	PhoneStateCheckListener phoneStateCheckListener;
	
	private static final int REQUEST_WRITE_STORAGE = 112;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The request is asynchronous: setup continues now, and onRequestPermissionsResult ends
        // the process if the user refuses.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
        	ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
        
        // Mode 0 selects main and any other value main2; the value is kept so onResume can detect
        // a change made in ConfAct.
        layoutMode = ConfHelper.getLayoutMode(this);
        if(layoutMode == 0) {
        	setContentView(R.layout.main);
        }
        else {
        	setContentView(R.layout.main2);
        }
        
        // create mediaPlayer
        mediaPlayer = new MediaPlayer();
        // MediaPlayer reports completion only when it is not looping, so in practice this fires in
        // REPEAT_NO mode.
        mediaPlayer.setOnCompletionListener(this);
        
        // The threads can start before the views are looked up, because they only post to
        // mediaHandler, which runs on this same main thread after onCreate returns.
        runMediaThread();
        
        // add onClicklisenrer
        tvTitle = findViewById(R.id.tv_title);
        tvTime = findViewById(R.id.tv_time);
        ivA = findViewById(R.id.iv_a);
        ivB = findViewById(R.id.iv_b);
        ivMove = findViewById(R.id.iv_move);
        ivA.setVisibility(View.GONE);
        ivB.setVisibility(View.GONE);
        ivA.setOnTouchListener(this);
        ivB.setOnTouchListener(this);
        ivMove.setOnTouchListener(this);
        
        llProgress = findViewById(R.id.ll_progress);
        llStep = findViewById(R.id.ll_step);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)llStep.getLayoutParams();
        // A zero-width filled part makes the bar start empty.
        llp.width = 0;
        llStep.setLayoutParams(llp);
        
        ivConf = findViewById(R.id.iv_conf);
        ivConf.setOnClickListener(this);
        ivOpen = findViewById(R.id.iv_open);
        ivOpen.setOnClickListener(this);
        ivPrev = findViewById(R.id.iv_prev);
        ivPlay = findViewById(R.id.iv_play);
        ivStop = findViewById(R.id.iv_stop);
        ivNext = findViewById(R.id.iv_next);
        ivPrev.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivStop.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        
        ivSetA = findViewById(R.id.iv_set_a);
        ivSetB = findViewById(R.id.iv_set_b);
        ivSaveAB = findViewById(R.id.iv_save_ab);
        ivCancelAB = findViewById(R.id.iv_cancel_ab);
        ivSaveAB.setOnClickListener(this);
        ivCancelAB.setOnClickListener(this);
        ivSetA.setOnClickListener(this);
        ivSetB.setOnClickListener(this);
        
        ivStarAll = findViewById(R.id.iv_star_all);
        ivDelay = findViewById(R.id.iv_delay);
        ivRepeat = findViewById(R.id.iv_repeat);
        ivStarAll.setOnClickListener(this);
        ivDelay.setOnClickListener(this);
        ivRepeat.setOnClickListener(this);
        
        // Restores the saved delay mode icon; an unknown value leaves the layout's default image.
        delayType = ConfHelper.getDelayType(this);
        if(delayType == DELAY_NO) {
        	ivDelay.setImageResource(R.drawable.delay_no);
        }
        else if(delayType == DELAY_5) {
        	ivDelay.setImageResource(R.drawable.delay_5);
        }
        else if(delayType == DELAY_10) {
        	ivDelay.setImageResource(R.drawable.delay_10);
        }
        else if(delayType == DELAY_REPEAT) {
        	ivDelay.setImageResource(R.drawable.delay_repeat);
        }
        
        repeatType = ConfHelper.getRepeatType(this);
        if(repeatType == REPEAT_ALL) {
        	ivRepeat.setImageResource(R.drawable.repeat);
        }
        else if(repeatType == REPEAT_NO) {
        	ivRepeat.setImageResource(R.drawable.norepeat);
        }
        
        // restert player except error.
        try {
        	// Restores the last file. Any failure, including a missing file, clears the saved
        	// title and path so the next start begins empty.
        	String media_title = ConfHelper.getAudioTitle(this);
        	String media_file_path = ConfHelper.getAudioFilePath(this);
        	
        	File file = new File(media_file_path);
        	
        	// Thrown only to jump to the catch block below.
        	if(!file.exists()) throw new Exception();    // file not exists..
        	
        	mediaPlayer.reset();
            mediaPlayer.setDataSource(media_file_path);
            mediaPlayer.prepare();
            
            if(repeatType == REPEAT_NO) {
            	mediaPlayer.setLooping(false);
            }
            else if(repeatType == REPEAT_ALL) {
            	mediaPlayer.setLooping(true);
            }
            
            tvTitle.setText(media_title);
            setTextTime(mediaPlayer.getDuration(), 0);
        	
        	audioFilePath = media_file_path;
        }
        catch (Exception e) {
        	// Leaves the player idle with no source; audioFilePath stays unset in this case.
        	mediaPlayer.reset();
        	ConfHelper.saveAudioTitle(this, "");
        	ConfHelper.saveAudioFilePath(this, "");
        }
        
        // Loads the saved loops for the restored file, keyed by its path.
        repeatList = NrpFileHelper.readNrp(audioFilePath);
        
        lvRepeatData = findViewById(R.id.lv_repeat_data);
        RepeatAdapter adapter = new RepeatAdapter(this, 0, getRepeatVoList());
        lvRepeatData.setAdapter(adapter);
        lvRepeatData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView adapter, View v,
        			int position, long arg3) {
        		
        		// Reads from the adapter because it may show only starred entries, so position
        		// indexes the visible list, not repeatList.
        		RepeatAdapter repeatAdapter = (RepeatAdapter)lvRepeatData.getAdapter();
        		RepeatVo vo = repeatAdapter.getItem(position);
        		
        		// The flag and both points are set before setA and setB run. setA only redraws B
        		// when B is already known. Setting delayTime to -1 cancels any pause still
        		// counting down from a previous loop.
        		bRepeatAB = true;
        		repeatA = vo.repeatA;
        		repeatB = vo.repeatB;
        		delayTime = -1;
        		
        		setCurrentMediaProgress(true);
        		setA(repeatA);
        		setB(repeatB);
        		// Seeks to A if the current position lies outside the chosen loop.
        		repeat();
        		
        		if(!mediaPlayer.isPlaying()) {
        			mediaPlayer.start();
        			ivPlay.setImageResource(R.drawable.pause);
        		}
        	}
        });
        lvRepeatData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainAct.this);
				
				alertDialogBuilder.setMessage("Delete?");
				alertDialogBuilder.setPositiveButton("Yes",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						RepeatAdapter adapter = (RepeatAdapter) lvRepeatData.getAdapter();
						RepeatVo vo = adapter.getItem(position);
						// The adapter holds its own list, so the entry is removed from both lists
						// by reference before the file is rewritten.
						adapter.items.remove(vo);
						
						repeatList.remove(vo);
        				adapter.notifyDataSetChanged();
        				
        				NrpFileHelper.writeNrp(audioFilePath, repeatList);
					}
				});
				alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
				alertDialogBuilder.show();
				
				return false;
			}
        });
        
        // Posts the ongoing notification with the title restored above.
        buildNotification();
        
        //Create an instance
        phoneStateCheckListener = new PhoneStateCheckListener();

        //Get the telephoney system service
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        //Register the listener
        telephonyManager.listen (phoneStateCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Prepares the ads; the rectangle ad is later shown in the exit dialog.
        ADHelper.settingAd(this);
        ADHelper.initRectangleAd(this);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_WRITE_STORAGE: {
	            // An empty result, as when the request is dismissed, counts as a refusal and also
	            // exits.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// keep going
	            } else {
	            	System.exit(0);
	            }
	            return;
	        }
	    }
	}
	
	@Override
    protected void onResume() {
		// switch main1 , main2
		if(layoutMode != ConfHelper.getLayoutMode(this)) {
			// Rebuilds the whole screen with a new MediaPlayer, so the old threads, player and
			// call listener are released first. The interrupt wakes the threads to see the flag.
			bStopThread = true;
			mediaThread.interrupt();
			delayThread.interrupt();
			try {
				// Waits until both loops have ended, so neither thread polls the old player after
				// it is released.
				mediaThread.join();
				delayThread.join();
			}
			catch (InterruptedException e) {
			}
			// Cleared before onCreate starts new threads; otherwise those threads would see the
			// flag and stop at once.
			bStopThread = false;
			mediaPlayer.release();
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateCheckListener, PhoneStateListener.LISTEN_NONE);
			onCreate(null);
		}
		
		// isPlaying was recorded when ConfAct or MediaListAct opened, so playback resumes only if
		// it was running then. It is used once.
		if(isPlaying) {
			if(!mediaPlayer.isPlaying()) {
				mediaPlayer.start(); 
			}
		}
		isPlaying = false;
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// The exit dialog carries the ad view prepared in onCreate.
		alertDialogBuilder.setView(ADHelper.getRectangleAd(this));
		alertDialogBuilder.setMessage("Exit?");
		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
 
		// set positive button: Yes message
		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// on pressing Yes button
        		if(mediaPlayer.isPlaying()) {
        			mediaPlayer.stop();
                }
				mediaPlayer.release();
				
				// The flag is set only for a live thread, but System.exit below ends the process
				// either way.
				if(mediaThread.isAlive()) {
					bStopThread = true;
				}
				
				removeNotification();
				
				System.exit(0);
			}
		});
 
		// show alert dialog
		alertDialogBuilder.show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on DOWN is what lets this view receive the MOVE events. getX is the touch
		// offset inside the thumb, kept so that later moves place the thumb's left edge rather
		// than its touch point.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
			return true;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// Raw X is in screen coordinates, so subtracting the stored offset gives the thumb's
			// new left edge, which is clamped to 0 through the bar width.
			int touchMoveX = (int)(event.getRawX() - touchStartX);
			
			// get touch position..
			
			if(touchMoveX < 0) {
				touchMoveX = 0;
			}
			else if(touchMoveX > llProgress.getWidth()) {
				touchMoveX = llProgress.getWidth();
			}
			
			if(v.equals(ivMove)) {
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)ivMove.getLayoutParams();
				llp.setMargins(touchMoveX, 0, 0, 0);
	        	ivMove.setLayoutParams(llp);
	        	
	        	LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams)llStep.getLayoutParams();
	        	llp2.width = touchMoveX;
	        	llStep.setLayoutParams(llp2);
				
				// The pixel offset is scaled to a time. With a 600 px bar, a 300000 ms track and
				// an offset of 150, the result is 300000*150/600 = 75000 ms. The long cast keeps a
				// product such as 3600000*1080 from overflowing int.
				int newCurrentTime = (int)((long)mediaPlayer.getDuration() * touchMoveX / llProgress.getWidth());
				mediaPlayer.seekTo(newCurrentTime);
				// Only the time text is refreshed; the bar stays where the finger put it, without
				// rereading the player position.
				setCurrentMediaProgress(false);
			}
			else if(v.equals(ivA)) {
			}
			else if(v.equals(ivB)) {
			}
		}
		else {
			// UP, CANCEL and any other action reset the start point and are not consumed.
			touchStartX = 0;
			return false;
		}
		
		return false;
	}
	
	// pauses playback while a call is ringing or active, resumes when idle
	public class PhoneStateCheckListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Resumes only if playback was recorded as running when the call started; the flag
				// is then cleared so a later idle state does nothing.
				if(isPlaying) mediaPlayer.start();
				isPlaying = false;
			}
			else if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Records the state before pausing, so a call that arrives while paused does not
				// start playback afterwards.
				isPlaying = mediaPlayer.isPlaying();
				mediaPlayer.pause();
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Keeps what RINGING recorded, as the player is already paused by then.
				isPlaying = isPlaying || mediaPlayer.isPlaying();
				mediaPlayer.pause();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(ivConf)) {
			Intent myIntent = new Intent(MainAct.this, ConfAct.class);
    		MainAct.this.setResult(RESULT_OK, myIntent);
    		startActivityForResult(myIntent, CHOICE_MEDIA);
    		
    		// Recorded before pausing; onResume restarts playback from this value when the other
    		// screen closes.
    		isPlaying = mediaPlayer.isPlaying();
    		
    		if(isPlaying) {
    			mediaPlayer.pause();
    		}
		}
		else if(v.equals(ivOpen)) {
			Intent myIntent = new Intent(MainAct.this, MediaListAct.class);
    		MainAct.this.setResult(RESULT_OK, myIntent);
    		startActivityForResult(myIntent, CHOICE_MEDIA);
    		
    		isPlaying = mediaPlayer.isPlaying();
    		
    		if(isPlaying) {
    			mediaPlayer.pause();
    		}
		}
		else if(v.equals(ivPrev)) {
			// Jumps back 5 seconds. While paused, the threads only refresh the text, so the bar is
			// redrawn here once.
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5 * 1000);
			
			if(!mediaPlayer.isPlaying()) {
		    	// 한번 출력
		    	setCurrentMediaProgress(true);
		    }
		}
		else if(v.equals(ivPlay)) {
			// Play starts only when no delay pause is pending. During a pause after B, this button
			// pauses instead. The reset of delayTime below then cancels the countdown, so
			// delayThread will not restart playback on its own.
			if(!mediaPlayer.isPlaying() && delayTime < 0) {
    			mediaPlayer.start();
    			ivPlay.setImageResource(R.drawable.pause);
            }
    		else {
    			mediaPlayer.pause();
    			ivPlay.setImageResource(R.drawable.play);
    		}
			
			delayTime = -1;
		}
		else if(v.equals(ivStop)) {
			if(mediaPlayer.isPlaying()) {
    			mediaPlayer.pause();
            }
			
			ivPlay.setImageResource(R.drawable.play);
			// Returns to the start and clears the A-B loop.
			initMedia();
			
			delayTime = -1;
		}
		else if(v.equals(ivNext)) {
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5 * 1000);
			
			if(!mediaPlayer.isPlaying()) {
		    	// 한번 출력
		    	setCurrentMediaProgress(true);
		    }
		}
		else if(v.equals(ivSetA)) {
			// setA ignores the point if it falls after an existing B.
			setA(mediaPlayer.getCurrentPosition());
		}
		else if(v.equals(ivCancelAB)) {
			cancelRepeat();
			
			// If a pause after B was counting down, playback resumes now instead of waiting.
			if(delayTime > -1) {
				if(!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
                }
			}
			
			delayTime = -1;
		}
		else if(v.equals(ivSetB)) {
			// The same button sets B at the current position when no loop is active, and removes B
			// while a loop is active; A is kept either way.
			if(!bRepeatAB) {
				setB(mediaPlayer.getCurrentPosition());
			}
			else {
				unsetB();
			}
			
			delayTime = -1;
		}
		else if(v.equals(ivSaveAB)) {
			saveRepeat();
		}
		else if(v.equals(ivStarAll)) {
			// Rebuilds the adapter over a fresh list so the star filter takes effect.
			bStarAll = !bStarAll;
			
			// refresh list
			RepeatAdapter adapter = new RepeatAdapter(this, 0, getRepeatVoList());
			lvRepeatData.setAdapter(adapter);
			
			if(bStarAll) {
				ivStarAll.setImageResource(R.drawable.star_all);
			}
			else {
				ivStarAll.setImageResource(R.drawable.star_green);
			}
		}
		else if(v.equals(ivDelay)) {
			// Cycles none → 5 s → 10 s → loop length → none and saves the choice.
			if(delayType == DELAY_NO) {
				delayType = DELAY_5;
				ivDelay.setImageResource(R.drawable.delay_5);
			}
			else if(delayType == DELAY_5) {
				delayType = DELAY_10;
				ivDelay.setImageResource(R.drawable.delay_10);
			}
			else if(delayType == DELAY_10) {
				delayType = DELAY_REPEAT;
				ivDelay.setImageResource(R.drawable.delay_repeat);
			}
			else if(delayType == DELAY_REPEAT) {
				delayType = DELAY_NO;
				ivDelay.setImageResource(R.drawable.delay_no);
			}
			
			ConfHelper.saveDelayType(this, delayType);
		}
		else if(v.equals(ivRepeat)) {
			setNextRepeatType();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOICE_MEDIA) {
            if(resultCode == RESULT_OK) {
            	// Both screens return the file through the same extras: TITLE, DATA with the path,
            	// and DURATION in milliseconds.
            	int id = data.getIntExtra("ID", 0);
            	String title = data.getStringExtra("TITLE");
            	String file_path = data.getStringExtra("DATA");
            	int duration = data.getIntExtra("DURATION", 0);
            	
            	try {
	            	tvTitle.setText(title);
	            	
	            	// The length text is built from the reported duration, before the player has
	            	// prepared the file.
	            	Timestamp endTimeStamp = new Timestamp(duration);
	    	    	tvTime.setText("00:00 / " + timeFormat.format(endTimeStamp));
	    	    	
	    	    	// Loop points belong to the previous file, so they are cleared before the new
	    	    	// one loads.
	    	    	bRepeatAB = false;
	            	repeatA = repeatB = delayTime = -1;
	            	ivA.setVisibility(View.GONE);
	            	ivB.setVisibility(View.GONE);
	            	ivPlay.setImageResource(R.drawable.pause);
	            	
	            	// Reset returns a used player to idle, which setDataSource requires. prepare
	            	// loads the file synchronously before start.
	            	mediaPlayer.reset();
	            	mediaPlayer.setDataSource(file_path);
	            	mediaPlayer.prepare();
	    	    	mediaPlayer.start();
	    	    	
	    	    	if(repeatType == REPEAT_NO) {
	                	mediaPlayer.setLooping(false);
	                }
	                else if(repeatType == REPEAT_ALL) {
	                	mediaPlayer.setLooping(true);
	                }
	            	
	            	// set preference
            		ConfHelper.saveAudioTitle(this, title);
        			ConfHelper.saveAudioFilePath(this, file_path);
        			
        			// Run before readNrp for the newly chosen path.
        			NrpFileHelper.checkNrpFile(file_path);
        			repeatList = NrpFileHelper.readNrp(file_path);
        			
        			// re-create listview
        			RepeatAdapter adapter = new RepeatAdapter(this, 0, getRepeatVoList());
        			lvRepeatData.setAdapter(adapter);
        			
        			audioFilePath = file_path;
        			
        			// Reposted under the same id, so the notification text changes to the new
        			// title.
        			buildNotification();
            	}
            	catch (IllegalArgumentException 
        				| SecurityException 
        				| IllegalStateException 
        				| IOException e) {
            		
            		// By this point the title text and loop state have already been replaced, but
            		// the saved settings and repeatList are unchanged.
            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            		
            		alertDialogBuilder.setMessage("Not support a file.");
            		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog,int id) {
            				dialog.cancel();
            			}
            		});
            		alertDialogBuilder.show();
            		
            		e.printStackTrace();
            	}
            }   
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// 한번 재생 후 모두 초기화
		initMedia();
	}
	
	private void runMediaThread() {
		// 음악이 재생되고 있을때 프로그레시브를 시간에 맞춰준다.
		mediaThread = new Thread() {
			public void run() {
				while(!bStopThread) {
					try {
						if(mediaPlayer.isPlaying()) {
							
							// The end of the loop is reached once the position passes B while A
							// lies before it.
							if(bRepeatAB 
									&& mediaPlayer.getCurrentPosition() >= repeatB 
									&& repeatA < repeatB) {
								
								if(delayType == DELAY_5) {
									delayTime = 5;
								}
								else if(delayType == DELAY_10) {
									delayTime = 10;
								}
								else if(delayType == DELAY_REPEAT) {
									// Pauses for the loop's own length, rounded up by one second:
									// with A=12000 and B=20500, (8500)/1000+1 gives 9 seconds.
									delayTime = (repeatB - repeatA) / 1000 + 1;
								}
								
								// DELAY_NO leaves delayTime unchanged, so no pause message is sent
								// and repeat() simply seeks back to A.
								if(delayTime > 0) {
									Message msg = mediaHandler.obtainMessage();
									msg.what = 2;
									mediaHandler.sendMessage(msg);
								}
							}
							
							Message msg = mediaHandler.obtainMessage();
							msg.what = 1;
							mediaHandler.sendMessage(msg);
						}
						else {
							Message m = mediaHandler.obtainMessage();
							m.what = 4;
							mediaHandler.sendMessage(m);
						}
						
						// An interrupt during the sleep lands in the catch block, and the loop
						// then rechecks bStopThread.
						Thread.sleep(50);
					}
					catch (Exception e) {
					}
				}
			}
		};
		
		mediaThread.start();
		
		// Once a second, drives the pause after B. At 0 it posts message 3 to restart playback.
		// Above 0 it posts message 2 to keep the player paused. Any negative value, or no active
		// loop, resets delayTime to -1. Starting from 5, pause messages go out on five ticks and
		// the restart on the sixth; the value then drops to -1.
		delayThread = new Thread() {
			public void run() {
				while(!bStopThread) {
					try {
						if(bRepeatAB) {
							if(delayTime == 0) {
								Message m = mediaHandler.obtainMessage();
								m.what = 3;
								mediaHandler.sendMessage(m);
							}
							else if(delayTime > 0) {
								Message m = mediaHandler.obtainMessage();
								m.what = 2;
								mediaHandler.sendMessage(m);
							}
							else {
								delayTime = -1;
							}
						}
						else {
							delayTime = -1;
						}
						
						Thread.sleep(1000);
						delayTime--;
					}
					catch (Exception e) {
					}
				}
			}
		};
		
		delayThread.start();
	}
	
	/**
	 * Created on the main thread, so every update the threads request runs there. Codes: 1 redraw
	 * and enforce the loop, 2 hold the pause, 3 resume, 4 refresh the text only.
	 */
	Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	if(msg.what == 1) {
        		setCurrentMediaProgress(true);
        		
        		// A - B repeat
        		repeat();
            }
            else if(msg.what == 2) {
            	if(mediaPlayer.isPlaying()) {
    	    		mediaPlayer.pause();
                }
            	
            	// Redraws the A marker, and through it B, only when A lies after the start of the
            	// track.
            	if(repeatA > 0) {
            		setA(repeatA);
            		setCurrentMediaProgress(true);
            	}
            }
            else if(msg.what == 3) {
            	if(!mediaPlayer.isPlaying()) {
	        		mediaPlayer.start();
	            }
            }
            else if(msg.what == 4) {
            	setCurrentMediaProgress(false);
            }
        }
    };
	
	private void initMedia() {
		// Reached from the stop button and from completion. Always rewinds and clears the loop,
		// then sets the play icon to match the player.
		mediaPlayer.seekTo(0);
		
		bRepeatAB = false;
		repeatA = -1;
		repeatB = -1;
    	ivA.setVisibility(View.GONE);
    	ivB.setVisibility(View.GONE);
    	
    	// The text uses the player's own duration and the position after the seek.
    	setTextTime(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
    	
    	if(mediaPlayer.isPlaying()) {
    		ivPlay.setImageResource(R.drawable.pause);
        }
        else {
        	ivPlay.setImageResource(R.drawable.play);
        }
    	
        // Zero width and zero margin put the bar back at its start.
        setMediaProgress(0);
	}
	
	/**
	 * 음악이 플레이 되고 있을때 프로그레시브를 시간에 맞춰준다.
	 */
	private void setCurrentMediaProgress(boolean bUpdateProgress) {
		try {
			int duration = mediaPlayer.getDuration();
	    	int position = mediaPlayer.getCurrentPosition();
	    	
	    	setTextTime(duration, position);
	    	
	    	if(bUpdateProgress) {
	    		// Position is scaled to pixels: width 600, position 45000 and duration 180000 give
	    		// 150 px. With a duration of 0 the division throws, and the catch below skips the
	    		// update.
	    		int step = (int)((long)llProgress.getWidth() * position / duration);
		    	setMediaProgress(step);
	    	}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setTextTime(int duration, int position) {
		if(duration > 0) {
			Timestamp endTimeStamp = new Timestamp(duration);
			Timestamp nowTimeStamp = new Timestamp(position);
    		
			// While a pause is counting down, the remaining seconds appear in brackets between
			// position and length.
			if(delayTime <= 0) {
				tvTime.setText(timeFormat.format(nowTimeStamp) + " / " + timeFormat.format(endTimeStamp));
			}
			else {
				tvTime.setText(timeFormat.format(nowTimeStamp) + " [" + delayTime + "] / " + timeFormat.format(endTimeStamp));
			}
    	}
    	else {
    		// Shown when no file is loaded and the duration is not positive.
    		tvTime.setText("00:00 / 00:00");
    	}
	}

	private void setMediaProgress(int step) {
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)ivMove.getLayoutParams();
		// The thumb's margin and the filled width use the same step, so the thumb always sits at
		// the end of the filled part.
		llp.setMargins(step, 0, 0, 0);
    	ivMove.setLayoutParams(llp);
    	
    	LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams)llStep.getLayoutParams();
    	llp2.width = step;
    	llStep.setLayoutParams(llp2);
	}
	
	// A, B scale
	private void setA(int newRepeatA) {
		try {
			int duration = mediaPlayer.getDuration();
	    	// Same scaling as the progress bar: width 600, duration 60000 and A=10000 give 100 px.
	    	int step = (int)((long)llProgress.getWidth() * newRepeatA / duration);
	    	
	    	// An A after an existing B is rejected and nothing changes; an A equal to B is still
	    	// accepted.
	    	if(repeatB != -1 && repeatB < newRepeatA) return;
	    	
	    	LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)ivA.getLayoutParams();
	    	llp.setMargins(step, 0, 0, 0);
	    	ivA.setLayoutParams(llp);
	    	
	    	repeatA = newRepeatA;
	    	
	    	// B's marker offset is measured from A, so moving A requires B to be redrawn.
	    	if(repeatB > 0 && repeatB > repeatA) {
	    		setB(repeatB);
	    	}
	    	
        	ivA.setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setB(int newRepeatB) {
		try {
			int duration = mediaPlayer.getDuration();
			// The offset is B−A scaled, not B itself: width 600, duration 60000, A=10000 and
			// B=25000 give 150 px.
			int step = (int)((long)llProgress.getWidth() * (newRepeatB - repeatA) / duration);
			
			// B must lie strictly after A; with A unset (-1), any non-negative B passes.
			if(repeatA >= newRepeatB) return;
        	
        	LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)ivB.getLayoutParams();
        	llp.setMargins(step, 0, 0, 0);
        	ivB.setLayoutParams(llp);
        	
        	repeatB = newRepeatB;
        	bRepeatAB = true;
        	ivB.setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unsetB() {
		try {
			// Stops the loop but keeps A and its marker, so a new B can be set against the same
			// start.
			repeatB = -1;
			bRepeatAB = false;
        	ivB.setVisibility(View.GONE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A-B(repeat)
	 */
	private void repeat() {
		if(!bRepeatAB) return;
		
		// Both points must be set; a position before A or past B jumps back to A. For example,
		// A=10000, B=20000 and position 20050 seek to 10000.
		if(repeatA >= 0 && repeatB >= 0) {
			int position = mediaPlayer.getCurrentPosition();
			
			if(position < repeatA) {
				mediaPlayer.seekTo(repeatA);
			}
			else if(position > repeatB) {
				mediaPlayer.seekTo(repeatA);
			}
		}
	}
	
	/**
	 * Save A-B Repeat 
	 */
	private void saveRepeat() {
		// Saving needs an active loop, meaning a B has been accepted.
		if(!bRepeatAB) return;
		
		final EditText etEdit = new EditText(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setTitle("Edit the title.");
        alertDialogBuilder.setView(etEdit);
		
		alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String title = "";
        		
        		// A blank title is stored as "No Title".
        		if(!"".equals(etEdit.getText().toString())) {
        			title = etEdit.getText().toString();
        		}
        		else {
        			title = "No Title";
        		}
        		
        		// 현재 A-B repeat 을 데이터에 추가
        		RepeatVo vo = new RepeatVo(repeatA, repeatB, title, false);
        		// Added to both repeatList and the adapter's own list, because they are separate
        		// lists that share the entries.
        		repeatList.add(vo);
        		
        		RepeatAdapter adapter = (RepeatAdapter)lvRepeatData.getAdapter();
        		adapter.items.add(vo);
        		adapter.notifyDataSetChanged();
        		
        		lvRepeatData.setSelectionFromTop(repeatList.size() - 1, 0 );
        		
        		// save file..
        		NrpFileHelper.writeNrp(audioFilePath, repeatList);
			}
		});
		
		alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		alertDialogBuilder.show();
	}
	
	/**
	 * Cancel A-B Repeat
	 */
	private void cancelRepeat() {
		// Clears the points and hides both markers; playback position is left as it is.
		bRepeatAB = false;
		repeatA = -1;
		repeatB = -1;
    	ivA.setVisibility(View.GONE);
    	ivB.setVisibility(View.GONE);
	}
	
	/**
	 * Toggle between repeat-all and no-repeat
	 */
	private void setNextRepeatType() {
		// The looping change applies to the current player at once and is saved for the next
		// start.
		if(repeatType == REPEAT_NO) {
			repeatType = REPEAT_ALL;
			ivRepeat.setImageResource(R.drawable.repeat);
			mediaPlayer.setLooping(true);
		}
		else if(repeatType == REPEAT_ALL) {
			repeatType = REPEAT_NO;				
			ivRepeat.setImageResource(R.drawable.norepeat);
			mediaPlayer.setLooping(false);
		}
		
		ConfHelper.saveRepeatType(this, repeatType);
	}
	
	private ArrayList<RepeatVo> getRepeatVoList() {
		// Always a new list holding the same RepeatVo objects. Edits to an entry's title or star
		// are therefore seen in repeatList, but adds and removes must be made to both lists.
		ArrayList<RepeatVo> items = new ArrayList<RepeatVo>();
        
		if(bStarAll) {
			items.addAll(repeatList);
		}
		else {
			for(RepeatVo vo : repeatList) {
        		if(vo.bStar) {
        			items.add(vo);
        		}
        	}	
		}
		
		return items;
	}
	
	/**
	 * Draws saved loops with their time range, title, edit button and star; changes made in a row
	 * are written straight to the file.
	 */
	private class RepeatAdapter extends ArrayAdapter<RepeatVo> {
        /**
         * The same list given to ArrayAdapter, so adding or removing through it changes what the
         * adapter shows.
         */
        private ArrayList<RepeatVo> items;

        public RepeatAdapter(Context context, int textViewResourceId, ArrayList<RepeatVo> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Rows are reused, so every field and listener below is set again for the current
                // entry.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_item_repeat, null);
                }
                
                final RepeatVo vo = items.get(position);
                Timestamp startTimeStamp = new Timestamp(vo.repeatA);
                Timestamp endTimeStamp = new Timestamp(vo.repeatB);
                TextView tvTime = v.findViewById(R.id.tv_time);
                TextView tvTitle = v.findViewById(R.id.tv_title);
                
                // The range is shown from the entry's A and B in milliseconds.
                tvTime.setText(timeFormat.format(startTimeStamp) + " ~ " + timeFormat.format(endTimeStamp));
                tvTitle.setText(vo.title);
                
                ImageView ivEdit = v.findViewById(R.id.iv_edit);
                ivEdit.setOnClickListener(new View.OnClickListener() {
    				
    				public void onClick(View v) {
    					final EditText etEdit = new EditText(MainAct.this);
    					etEdit.setText(vo.title);
    					
    					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainAct.this);
    					
    					alertDialogBuilder.setTitle("Edit the title.");
    					alertDialogBuilder.setView(etEdit);
    					
    					alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int which) {
    							String title = etEdit.getText().toString();
    							
    			        		// An empty title keeps the old one.
    			        		if("".equals(title)) return;
    			        		
    			        		vo.title = title;
    			        		
    			        		// 화면에 반영하고
    			        		RepeatAdapter adapter = (RepeatAdapter)lvRepeatData.getAdapter();
    			        		// The entry is shared with repeatList, so saving that list stores
    			        		// the new title.
    			        		adapter.notifyDataSetChanged();
    			        		
    			        		// save file..
    			        		NrpFileHelper.writeNrp(audioFilePath, repeatList);
    						}
    					});
    					
    					alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int which) {
    							dialog.cancel();
    						}
    					});
    					
    					alertDialogBuilder.show();
    				}
    			});
    			
    			ImageView ivStar = v.findViewById(R.id.iv_star);
    			if(vo.bStar) {
    				ivStar.setImageResource(R.drawable.star_green);
    			}
    			else {
    				ivStar.setImageResource(R.drawable.star_gray);
    			}
    			
    			ivStar.setOnClickListener(new View.OnClickListener() {
    				
    				public void onClick(View v) {
    					// Toggles the shared entry, then redraws the row and saves the whole
    					// repeatList.
    					vo.bStar = !vo.bStar;
    					
    					RepeatAdapter adapter = (RepeatAdapter)lvRepeatData.getAdapter();
    	        		adapter.notifyDataSetChanged();
    	        		
    	        		// save file..
    	        		NrpFileHelper.writeNrp(audioFilePath, repeatList);
    				}
    			});
    			
    			return v;
            }
    }
	
	@SuppressWarnings("deprecation")
	private void buildNotification() {
        // Tapping the notification opens MainAct; FLAG_UPDATE_CURRENT reuses any existing pending
        // intent for it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainAct.class),PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setNumber(10);
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentText(ConfHelper.getAudioTitle(this));
        builder.setContentIntent(contentIntent);
        // Kept after a tap; it is removed only by removeNotification on exit.
        builder.setAutoCancel(false);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification is the deprecated builder call that the suppression above covers.
        notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
	}
	
	
	private void removeNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as buildNotification; called just before the process exits.
        notificationManager.cancel(NOTIFICATION_ID);
	}
}
