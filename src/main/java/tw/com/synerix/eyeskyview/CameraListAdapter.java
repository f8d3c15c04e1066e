/*
 * Backs the live-view list with rows built once up front. The constructor inflates one row and one
 * ViewHolder for each of MainActivity.CAMERA_MAX_LIMITS slots, and getView returns those same
 * views rather than recycling convertView. Items are channel numbers, and getCount is capped at
 * the number of prebuilt rows. The first time getView sees a row whose holder is unbound, it wires
 * the child views, the channel label, a cached snapshot and the click handlers. On every call it
 * then refreshes the play, audio, resolution and battery state from MainActivity statics, and
 * stops the playing channel's stream if its connection is gone. _PlayingCH is shared between the
 * play handler and that refresh, and _Parent must be assigned before any play, audio or stop path
 * runs.
 */
package tw.com.synerix.eyeskyview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

	class CameraListAdapter extends ArrayAdapter<Integer>
	{
		/**
		 * Indexed by ViewHolder.BatteryStatus, so only values 0 to 3 select an icon; a larger
		 * value throws inside getView and is caught there.
		 */
		private int[] battery_drawble = new int[] {R.drawable.battery_0 , R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3 }; 	
		/**
		 * The same list given to ArrayAdapter, read directly; each element is the channel number
		 * for that row position.
		 */
		private List<Integer> _itemArrays = null;
		/**
		 * _viewArrays and _holderArrays run in parallel: the same index gives a row view and its
		 * holder.
		 */
		private ArrayList<View> _viewArrays = null;
		private ArrayList<ViewHolder> _holderArrays = null;
		private Context _context;
	    /**
	     * -1 means no channel is playing; set by the play click and reset to -1 when the playing
	     * channel loses its connection.
	     */
	    public int _PlayingCH = -1;	    	    	  
	    /**
	     * Assigned from outside; PlayVideo, SetAudio and StopStream are called on it without a
	     * null check.
	     */
	    public LiveFragment _Parent = null;	
	    public ListView _ListView = null;
	    	           

		/**
		 * Per-row state plus view references. It is set as the tag on the row and its buttons, so
		 * each click handler gets the row back from the clicked view instead of a captured
		 * variable.
		 */
		public class ViewHolder
		{
			//View
			public int CH = -1;
			/**
			 * -1 means unknown and keeps the battery icon hidden; 0 to 3 pick from
			 * battery_drawble.
			 */
			public int BatteryStatus = -1;
			public int _VideoWidth = 0;
			public int _VideoHeight = 0;
			/**
			 * Filled once from the stored DeviceInfo snapshots while still null, then reused on
			 * later getView calls.
			 */
			public Bitmap _SnapShot = null;
			public View layoutChannel = null;
			public RelativeLayout layoutRender = null;
			public ImageView ImageBattery = null;
			public TextView TextCH = null;
			public TextView TextResolution = null;
			public ProgressBar WaitingCircle = null;
			public ImageView ImageRender = null;
			public ImageButton btnPlay = null;
			public ImageButton btnAudio = null;
			public ImageButton btnEvent = null;	
			public ImageButton btnArmed = null;	
		}
		
		public CameraListAdapter(Context context, int view, List<Integer> itemlist) {
			super(context, view, itemlist);
			try
			{
				_context = getContext();
				this._itemArrays = itemlist;
				this._viewArrays = new ArrayList<View>();
				this._holderArrays = new ArrayList<ViewHolder>();
				
				//Pair
				for ( int x = 0; x < MainActivity.CAMERA_MAX_LIMITS; x++ )
				{
					//New ViewHolder
					ViewHolder holder = new ViewHolder();
					// Adding at index x while the list has exactly x entries appends, keeping
					// holder x paired with view x.
					this._holderArrays.add(x, holder);
					
					//New Layout LiveStreaming 
					LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout linearLayout = new LinearLayout(_context);
				 	// With attachToRoot true, inflate returns linearLayout itself, so the stored
				 	// row is this wrapper containing the item layout.
				 	View layout = layoutInflater.inflate(R.layout.view_camera_list_item, linearLayout , true);
				 	    
					//set tag
				 	layout.setTag(holder);	
				 	this._viewArrays.add(x, layout);
				}
				Tools.Log.Print(2, "Pair Init _itemArrays.size : " + _itemArrays.size());	
				Tools.Log.Print(2, "_itemArrays : " + this._itemArrays.toString());
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		@Override
		public int getCount(){
			try
			{
				// Count follows the item list, up to the four prebuilt rows.
				return Math.min(this._itemArrays.size(), this._viewArrays.size());
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				return 0;
			}
        }

		@Override
        public Integer getItem(int index) {
			try
			{
	        	// Returns the position, not the stored channel; code that needs the channel reads
	        	// _itemArrays through getChannel.
	        	return index;
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				return null;
			}
        }
	         
        @Override
        public long getItemId(int index)
        {
            return index;
        }  
                
        /**
         * Linear search by channel that returns the first holder whose CH matches, or null.
         * Unbound holders still have CH -1, so a lookup of -1 returns the first unbound one.
         */
        public ViewHolder getHolder(int ch)
        {
        	try
        	{
	        	//Check matched holder
	        	for (int i = 0; i < this._holderArrays.size(); i++)
	        	{
	        		if (this._holderArrays.get(i) == null)
	        			continue;	        	
	
	        		//Check matched holder	        		
	        		if (this._holderArrays.get(i).CH == ch)
	        			return this._holderArrays.get(i);
	        	}	        
	        	
        	}
        	catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
        	
        	return null;                
        }
        
        //get row data view
        @Override
        public View getView(int index, View convertView, ViewGroup parent)
        {        	        
         try
         {        	
        	 //Check passed parameter       	      	 
        	 if (index < 0)
        		 index = 0;
        	 
        	 // Clamps out-of-range positions: with a count of 3, index 5 becomes 2. With a count
        	 // of 0, index becomes -1, the list access throws, and the catch returns null.
        	 if (index >= getCount())
        		 index = getCount() - 1;
        	 
        	 //Get layout for adapter         	 
        	 View view = this._viewArrays.get(index);
        	 if (view == null)
        		 return null;
        	 
        	 //Get Holder
        	 ViewHolder holder = this._holderArrays.get(index);
        		        	 
        	 //NOT yet init holder
        	 if (holder != null && holder.ImageRender == null && this._holderArrays.get(index) != null)
        	 {
        		 //Add Info        		
        		 Tools.Log.Print(2, "Adpater getView Init : " + index);       		        		 
    		     holder.layoutChannel = (LinearLayout)view.findViewById(R.id.livelayout_channel1);
    		     holder.layoutRender = (RelativeLayout)view.findViewById(R.id.renderLayout1);
    		     holder.ImageBattery = (ImageView)view.findViewById(R.id.imageBattery1);
    		     holder.TextCH = (TextView)view.findViewById(R.id.CH1);
               	 holder.TextResolution = (TextView)view.findViewById(R.id.text_Resolution);
    		     holder.ImageRender = (ImageView)view.findViewById(R.id.monitor1);   		    
    		     holder.WaitingCircle = (ProgressBar)view.findViewById(R.id.WaitingCircle);	
    		     holder.btnPlay= (ImageButton)view.findViewById(R.id.playButton1);
    		     holder.btnAudio= (ImageButton)view.findViewById(R.id.aduio_button1);
    		     holder.btnEvent= (ImageButton)view.findViewById(R.id.event_button1);    
    		     holder.btnArmed= (ImageButton)view.findViewById(R.id.Armed_button1);   		          		                		                  	    	    	                		                		               
    		     holder.TextCH = (TextView)view.findViewById(R.id.CH1);
			                		     
    		     holder.ImageBattery.setVisibility(View.INVISIBLE);
    		     holder.TextCH.setTag(holder);
    		     holder.btnPlay.setTag(holder);
    		     holder.btnAudio.setTag(holder);
    		     holder.btnEvent.setTag(holder); 
    		     holder.btnArmed.setTag(holder); 
    		     holder.ImageRender.setTag(holder);    		     
                 holder.ImageRender.setVisibility(View.VISIBLE);
                 holder.btnArmed.setVisibility(View.GONE);
                 
                 holder.WaitingCircle.setVisibility(View.GONE); 				
                 // Tints the spinner's indeterminate drawable with SRC_ATOP so the colour replaces
                 // the drawable's own while keeping its shape.
                 holder.WaitingCircle.getIndeterminateDrawable().setColorFilter(-3407872, PorterDuff.Mode.SRC_ATOP);   		
                 
                 //set channel number   
                 holder.CH = getChannel(index);         
                 // The label is one-based: channel 0 shows the ch string followed by 1.
                 holder.TextCH.setText(_context.getString(R.string.ch) + (holder.CH + 1));
                                                  		                                                                                    
	             //Check snapshot
                 if (holder.CH >= 0 && holder._SnapShot == null)
                 {
	        		 // Looked up by the current device UID and this row's channel; the snapshot
	        		 // array is indexed by channel as well.
	        		 DeviceInfo device = DatabaseManager.Get(MainActivity._Device.UID, holder.CH);   
	        		 if (device != null)
	        			if (device.Snapshots[holder.CH] != null)
	        			{
	    	       		 
		        			Tools.Log.Print(0, "getView SnapShot : " + device.UID + "/" + holder.CH + " --> " + device.Snapshots[holder.CH].getWidth() + "x" + device.Snapshots[holder.CH].getHeight());
		        			holder._SnapShot = device.Snapshots[holder.CH];	        			
	        			}
                 }	                                                                             	               	
                 	             
                 //Init snapshot
         		 DisplayMetrics metrics = new DisplayMetrics();
				 MainActivity._this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				 // Height is width × 9 / 16 with integer division: a 1080 px wide display gives
				 // 9720 / 16 = 607 px.
				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.widthPixels * 9 / 16);						     			
				 holder.ImageRender.setLayoutParams(params);  	            	    
				 holder.ImageRender.setImageBitmap(holder._SnapShot);	
            	            	            	                     	                      	           	    	       
				 //Play Button					 
                 holder.btnPlay.setOnClickListener(new View.OnClickListener() 		//android play button
                 {													                     
					 @Override
                     public void onClick(View view)
					 {
						 try 
						 {		
							// Check Default Password before playing
							 if (MainActivity.CheckDefaultPassword(MainActivity._this, MainActivity._Device))
								 return;							 
							 
        		    		 ViewHolder holder = (ViewHolder)view.getTag();
							 Tools.Log.Print(2, "Live streaming play click : " + holder.CH);									            	            	            	                     	                      	           	    	       
        		    		 holder.btnPlay.setVisibility(View.INVISIBLE);														
        		    		 // Clears the snapshot so the view is empty until video arrives, and
        		    		 // hides play so it cannot be pressed twice.
        		    		 holder.ImageRender.setImageBitmap(null);	//remove snapshot			
                
                             //android play 
                             _Parent.PlayVideo(holder.CH); //play current channel
                             // Recorded so later getView refreshes keep this row's play button
                             // hidden and show its resolution.
                             _PlayingCH = holder.CH;		
						 } 
						 catch (Exception e) 
						 {
							 Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						 } 
					 }
                 });
                 
                 //Audio Button
                 holder.btnAudio.setOnClickListener(new View.OnClickListener() 		//aduio button
                 {													                     
					@Override
                     public void onClick(View view)
					{
						try
						{								
							ViewHolder holder = (ViewHolder)view.getTag();
							
							//Get current audio status and invert
							boolean enable = MainActivity._Client.IsAudioEnable(holder.CH); 
							// Inverts the client's current audio state for this channel and hands
							// the new state to the parent fragment.
							_Parent.SetAudio(holder.CH, !enable);	
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
                 });
                                               
                 //Event 
                 holder.btnEvent.setOnClickListener(new View.OnClickListener() 		//Event button
                 {													                     
					@Override
                     public void onClick(View view)
					{
						try
						{								
							ViewHolder holder = (ViewHolder)view.getTag();
							
							// switch to event tab and list all snapshots of the same channel							
							EventFragment._ChannelIndex = holder.CH;
							MainActivity.GetTabHost().setCurrentTab(1);
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
                 });	                
                       	                
                 holder.btnArmed.setOnClickListener(new View.OnClickListener() 		//Armed button
                 {													                     
					@Override
                    public void onClick(View view)
					{
						try
						{							
							_context.startActivity(new Intent(_context , ArmedActivity.class));	
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
                 });	
                 
                 
                 //Disable display event
                 holder.ImageRender.setOnLongClickListener(new View.OnLongClickListener() 
                 {			
					 @Override
					 public boolean onLongClick(View view)
					 {					              
		                 // Returning false leaves the long press unconsumed.
		                 return false;
					 }					
                 });                           
                 
                 //Delete device
                 holder.TextCH.setOnLongClickListener(new View.OnLongClickListener() 
                 {			
					 @Override
					 public boolean onLongClick(View view)
					 {	
						 try
						 {
							 ViewHolder holder = (ViewHolder)view.getTag();
							 // Deletes the device for this row's channel, then returns false so
							 // the long press is not marked consumed.
							 LiveFragment.DeleteCameraDevice(holder.CH);							
						 }
						 catch(Exception ex)
						 {
							 Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						 }
		                 return false;
					 }					
                 });                                   	                                                                                 
        	 }
        	 
        	 //Check channel valid or not        	 
        	 if (holder != null)
        	 if (holder.CH >= 0)
        	 {
        		 //set holder
        		 holder.ImageRender.setTag(holder);	 

        		 //set play Button
        		 holder.btnPlay.setImageResource(R.drawable.play);
        		 holder.btnPlay.setEnabled(true);
    			 holder.btnPlay.setVisibility(_PlayingCH == holder.CH ? View.INVISIBLE : View.VISIBLE);
    			 
    			 //set audio Button
    			 boolean enable = MainActivity._Client == null ? false : MainActivity._Client.IsAudioEnable(holder.CH);
    			 holder.btnAudio.setImageResource(enable ? R.drawable.speaker_enable : R.drawable.speaker_mute_enable); 

    			 //set resolution display
    			 holder.TextResolution.setText(_PlayingCH == holder.CH ? holder._VideoWidth + "x" + holder._VideoHeight : "");

	        	 //Disable displaying battery
                 holder.ImageBattery.setVisibility(View.INVISIBLE);

        		 //Holder is disconnected --> set play button disable
    			 if (!MainActivity._IsDeviceConnected || !MainActivity._Tunnel.IsConnected(holder.CH))
    			 {    				 
        			holder.btnPlay.setImageResource(R.drawable.play_disable);
        			holder.btnPlay.setEnabled(false);
    				holder.btnPlay.setVisibility(View.VISIBLE);  
    				
    				//Show battery
        			if (_PlayingCH == holder.CH)
        			{        					   							
        				if (holder.BatteryStatus >= 0)
        				{
        					//BATTERY
                        	holder.ImageBattery.setVisibility(View.VISIBLE);
                        	holder.ImageBattery.setImageResource(battery_drawble[holder.BatteryStatus]);	
        				}
        				
        				//Stop Stream        				        					        				
        				_PlayingCH = -1;
        				_Parent.StopStream(holder.CH);        				       				        				        				
        			}         				
    			 } 
        	 }	                                    
        	 
	         return this._viewArrays.get(index);
         }
         catch(Exception ex)
	     {
		 	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	     } 
         
         return null;
        }
                             
        private int getChannel(int index)  //channel ex: 1
        {       	
        	// Reads the channel number stored at this position; the position must be within
        	// _itemArrays.
        	return this._itemArrays.get(index);
        }	
		    
	}
