/*
 * Lets the user fill in name, place, phone, label, message and token number, and sends them as
 * text frames over a USB serial adapter. onCreate loads the fields from stored preferences, shows
 * the current date and time, and opens the first attached USB device outside the skipped
 * vendor/product IDs, keeping device and connection in fields. Each Write press queues a job on
 * the single sender thread. That job wraps the connection as a 9600-baud 8N1 port, sends either
 * only the date-time frame or every frame with pauses between them, and then saves the fields.
 * Replies from the adapter arrive through mCallback, which sets DB9_CONNECTION.
 */
package lannedor.ubs_serial_token;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ParseException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class MainActivity extends Activity  implements OnClickListener {

	public static final String MyPREFERENCES = "MyPrefs";
	/**
	 * Keys under which the five text fields are stored and restored; each key pairs one preference
	 * with one EditText.
	 */
	public static final String name = "nameKey";
	public static final String phone = "phoneKey";
	public static final String place = "placeKey";
	public static final String label = "labelKey";
	public static final String msg = "msgKey";
		
	/**
	 * The date and time fields are also the source of the date-time frame, so the sending thread
	 * sends whatever they show at that moment.
	 */
	private EditText etWrite_date, etWrite_time, etplace, etphone, etname, etlabel, etmsg;

	private SharedPreferences.Editor editor;
	private SimpleDateFormat format;
	Spinner token_spinner;
	SharedPreferences sharedpreferences;
	Calendar calender;
	private CheckBox checkdatetime;
	
	private Button btClear, btWrite, btExit;
	
	
	UsbManager usbManager;
	UsbDevice device;
	UsbSerialDevice serialPort;
	UsbDeviceConnection connection;
		
	/**
	 * Trimmed copies of the text fields, refilled by each full Write just before their frame is
	 * built.
	 */
	String str_name,str_place,str_phone,str_label,str_msg;
	String data_recived;
	
	/**
	 * Set true when the latest chunk from the adapter starts with "OK", and false for any other
	 * chunk; only mCallback writes it.
	 */
	public boolean DB9_CONNECTION = false;
	// Each Write runs here, after the one before it, so that its pauses don't hold the screen.
	final ExecutorService sender = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().getDecorView().setBackgroundColor(Color.LTGRAY);
		
				
		etname = findViewById(R.id.editText1);
		etplace = findViewById(R.id.editText2);
		etphone = findViewById(R.id.editText3);
		etlabel = findViewById(R.id.editText4);
		etmsg = findViewById(R.id.editText5);
		
		etWrite_date = findViewById(R.id.editText6);
		etWrite_time = findViewById(R.id.editText7);
	
		calender = Calendar.getInstance();
		// Date as dd/MM/yy, eight characters; only onCreate fills this field, while the time field
		// is refreshed before each date-time frame.
		format = new SimpleDateFormat("dd/MM/yy");
		try {
			etWrite_date.setText(format.format(new Date()));
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		calender = Calendar.getInstance();
		format = new SimpleDateFormat("HH:mm:ss");
		try {
			etWrite_time.setText(format.format(new Date()));
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		
		
		token_spinner = findViewById(R.id.spinner1);
			
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.Tokens, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		token_spinner.setAdapter(adapter);
		
		
		// Stored values, if any, replace the defaults below; the defaults show until a full Write
		// has saved the fields.
		sharedpreferences=getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        
        
        etname.setText(sharedpreferences.getString(name,"EXAMPLE INSTRUMENTS"));
        etplace.setText(sharedpreferences.getString(place,"SAMPLETOWN-000000"));
        etphone.setText(sharedpreferences.getString(phone,"PH:0000-0000000"));
        etlabel.setText(sharedpreferences.getString(label,"TOKEN NO-0"));
        etmsg.setText(sharedpreferences.getString(msg,"Have a Good Day"));
        
        
		
        btClear = findViewById(R.id.btnClear);
        btClear.setOnClickListener(this);

        btWrite = findViewById(R.id.btnWrite);
        btWrite.setOnClickListener(this);

        btExit = findViewById(R.id.btnExit);
        btExit.setOnClickListener(this);
        
        checkdatetime=findViewById(R.id.checkBox1);
		

        
		usbManager  = (UsbManager)this.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
	
		if(!usbDevices.isEmpty())
		{
			// Opens the first device the map yields that is not a skipped hub; keep turns false at
			// that point, so the loop stops. HashMap order is unspecified, so with several
			// adapters attached, which one is chosen is not fixed. If every device is skipped,
			// device and connection end up null.
			boolean keep = true;
			for(Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()){
				
		        device = entry.getValue();
		        int deviceVID = device.getVendorId();
		        int devicePID = device.getProductId();
				 				
		        // Skip USB root hubs (vendor 7531, products 1-3)
		        if(!(deviceVID == 7531 && (devicePID == 1 || devicePID == 2 || devicePID == 3)))
		        {
		            // There is a device connected to our Android device. Try to open it as a Serial Port.
		            
		            connection = usbManager.openDevice(device);
		            keep = false;
		        }
		        else
		        {
		            connection = null;
		            device = null;
		        }
	    
		        if(!keep)
		        break;
		    }
		}
		
   
	}
	
	 @Override
	 public void onClick(View v) 
	 {
		switch (v.getId()) {
		
		case R.id.btnWrite:
				// The job runs off the UI thread and jobs queue in press order, so a second press
				// waits until every pause of the first job is done.
				sender.execute(new Runnable() { public void run() {
				// The serial wrapper is created once and reused by later presses, while open and
				// the line settings are repeated on every press.
				if(serialPort == null)
				serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
				if(serialPort != null) 
				{
			    if (serialPort.open()) 
			    {
			       // Set Serial Connection Parameters.
			        serialPort.setBaudRate(9600);
			        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
			        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
			        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
			        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
			        // Replies from the adapter go to mCallback while the port stays open.
			        serialPort.read(mCallback);
					
			        
				// With the box ticked, only the date-time frame is sent and nothing is saved;
				// unticked, all the frames go out and the fields are saved.
				if(checkdatetime.isChecked())
				{
					    	
					   	update_time_info();
					   	
					   	String strDate_Time = etWrite_date.getText().toString().trim();
				    	String strDate_Time2 = etWrite_time.getText().toString();
				    	strDate_Time = strDate_Time+" "+strDate_Time2;
				    	int strLen = strDate_Time.length();
				    	// All frames share one layout: @, two fixed numbers, the text length
				    	// padded to two digits, the text, then $ and CR LF. Date and time give 8 +
				    	// 1 + 8 = 17 characters, so the frame reads @7*1*17*dd/MM/yy HH:mm:ss$
				    	// followed by CR LF. A length over 99 prints as three digits, because %02d
				    	// only pads and never truncates.
				    	String datetime_info = String.format("@7*1*%02d*%s$\r\n", strLen, strDate_Time);
				    	serialPort.write(datetime_info.getBytes());
					    	try 
					    	{
								// Each write is followed by a five-second wait before the next
								// step; an interrupt only cuts that wait short, and the job
								// carries on.
								Thread.sleep(5000);
							}
					    	catch (InterruptedException e) 
					    	{
								e.printStackTrace();
							}
					    			    	
				    	// Toasts must be shown from the UI thread, so the sender thread posts this
				    	// one through runOnUiThread.
				    	runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Date&time updated successfully", Toast.LENGTH_LONG).show(); } });
						

					
				}
				else
				{

				//Set Name information 
				str_name = etname.getText().toString().trim();
				int name_len = str_name.length();
				// With the default name "EXAMPLE INSTRUMENTS" the length is 19, which gives
				// @1*2*19*EXAMPLE INSTRUMENTS$ followed by CR LF.
				String name_info = String.format("@1*2*%02d*%s$\r\n", name_len, str_name);
				
				serialPort.write(name_info.getBytes());
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				// The name frame is written twice, with a pause after each write; the place and
				// phone frames follow the same pattern, while the later frames go once.
				serialPort.write(name_info.getBytes());
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				//set place name 

				str_place = etplace.getText().toString().trim();
				int place_len = str_place.length();
				String place_info = String.format("@2*1*%02d*%s$\r\n", place_len, str_place);
				
				serialPort.write(place_info.getBytes());
				
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				serialPort.write(place_info.getBytes());
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
								
				//set Phone number

				str_phone = etphone.getText().toString().trim();
				int phone_len = str_phone.length();
				String phone_info = String.format("@3*1*%02d*%s$\r\n", phone_len, str_phone);
				
				serialPort.write(phone_info.getBytes());
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				serialPort.write(phone_info.getBytes());
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}				
				
				// set label
				
				 
				str_label = etlabel.getText().toString().trim();
				int lable_len = str_label.length();
				// The label frame is written a single time, unlike the three frames before it.
				String lable_info = String.format("@4*2*%02d*%s$\r\n", lable_len, str_label);
				serialPort.write(lable_info.getBytes());
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}				

								
				//set token length and token
				int tknlen=1; 
				// The token value is the spinner position plus one, so the first entry sends 1 and
				// the frame is @5*0*01*1$ followed by CR LF; the length field is fixed at 01.
				String token_info = String.format("@5*0*%02d*"+(token_spinner.getSelectedItemPosition()+1)+"$\r\n", tknlen);
				
				serialPort.write(token_info.getBytes());
				
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				//set Display message

				str_msg = etmsg.getText().toString().trim();
				int msg_len = str_msg.length();
				String msg_info = String.format("@6*1*%02d*%s$\r\n", msg_len, str_msg);
				
				serialPort.write(msg_info.getBytes());
				
				try 
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				
				// The time field is refreshed just before this frame, so it carries the send time
				// rather than the time the screen opened; nine pauses, about 45 seconds, have
				// passed by this point.
				update_time_info();
				String strDate_Time = etWrite_date.getText().toString().trim();
		    	String strDate_Time2 = etWrite_time.getText().toString();
		    	strDate_Time = strDate_Time+" "+strDate_Time2;
		    	int strLen = strDate_Time.length();
		    	String datetime_info = String.format("@7*1*%02d*%s$\r\n", strLen, strDate_Time);
		    	serialPort.write(datetime_info.getBytes());
			    	try 
			    	{
						Thread.sleep(5000);
					}
			    	catch (InterruptedException e) 
			    	{
						e.printStackTrace();
					}
			    	
				// The fields are saved only after every frame of a full Write has gone out, and
				// the stored values are the untrimmed field text.
				update_token_info();
				runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Token information updated successfully", Toast.LENGTH_LONG).show(); } });
			  
				}
			    }
 			}
				} });
			break;

		// Clears the date, time, name, place and phone fields; label, message, the spinner and
		// stored preferences keep their values.
		case R.id.btnClear:
			
			etWrite_date.setText("");
			etWrite_time.setText("");
			etname.setText("");
			etplace.setText("");
			etphone.setText("");
			break;

		case R.id.btnExit:
			// Ends the whole process at once; the sender thread, and any job still pausing, stop
			// with it.
			System.exit(0);
			break;

		default:
			break;
		}  
	 }

    /**
     * Sets the time field to the current time on the UI thread and blocks the caller until that is
     * done, so a following read of the field sees the new value. Called from the UI thread,
     * runOnUiThread runs the task at once and get returns straight away.
     */
    public void update_time_info() 
    {
    	calender  = Calendar.getInstance();
		format = new SimpleDateFormat("HH:mm:ss");
		// The field is set on the UI thread, and a caller on the sending thread waits for it.
		FutureTask<Void> set_time = new FutureTask<Void>(new Runnable() { public void run() {
		etWrite_time.setText(format.format(new Date()));  
		} }, null);
		runOnUiThread(set_time);
		try 
		{
			set_time.get();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
   }
   
  /**
   * Stores the five text fields under their keys; commit writes before returning, and here it runs
   * on the sender thread.
   */
  public void update_token_info() 
  {       
    	
      	editor.putString(name, etname.getText().toString());
      	editor.putString(place, etplace.getText().toString());
    	editor.putString(phone,etphone.getText().toString());
    	editor.putString(label, etlabel.getText().toString());
    	editor.putString(msg, etmsg.getText().toString());
		editor.commit();
   }
  
  
  private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() 
  {
      @Override
      public void onReceivedData(byte[] received) 
      {
		try 
		{
			// Each chunk is judged alone: an "OK" split across two callbacks, or a reply starting
			// with anything else, leaves DB9_CONNECTION false.
			data_recived = new String(received, "UTF-8");
			char rec_char[]=data_recived.toCharArray();
			if(rec_char.length >= 2 && rec_char[0]=='O' && rec_char[1]=='K')
			{
				DB9_CONNECTION=true;
				
			}
			else
			{
				DB9_CONNECTION=false;
			}
						
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
      }
  };
  
  static StringBuffer inputBuffer = null;
   
}
