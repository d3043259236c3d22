/*
 * Builds and edits an FTP or FTPS server entry in a popup form. Both constructors bind the views
 * through initViews, and the editing one then fills them from a ServerConfig. normalizeAddress
 * moves a scheme, path or port typed into the address field into the FTPS switch, the path field
 * and the port field. It runs after construction, whenever the address field loses focus, and at
 * the start of getServerEntry. getServerEntry reverses the split, rebuilding the full address with
 * scheme and port and URL-encoding the path, title, user and password as UTF-8. The character
 * encoding is picked from a list whose labels wrap the encoding name in parentheses, and
 * getEncodingName extracts that name.
 */
package com.peldavo.nplayer.menu.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

public class FtpAddView extends AddServerDialog {
	private EditText addressEdit;
	private TextView encodingText;
	private SwitchCompat passiveSwitch;
	private Button okButton;
	private EditText pathEdit;
	private EditText portEdit;
	private SwitchCompat ftpsSwitch;
	private EditText userEdit;
	private EditText passwordEdit;
	private EditText titleEdit;
	private View userInfoLayout;
	/**
	 * Handler() binds to the looper of the thread that creates the view; initViews uses it to
	 * defer filling the encoding text.
	 */
	private Handler handler = new Handler();
	private SwitchCompat lockPasswordSwitch;
	/**
	 * -1 marks a new entry. The editing constructor sets it from the config's index, and
	 * getServerEntry copies it only when it is not -1.
	 */
	private long editingId = -1;
	/**
	 * Labels have the form "Group (NAME)"; the position picked in the dialog indexes this list.
	 */
	private ArrayAdapter<String> encodingAdapter;
	
	public FtpAddView(Context context, View anchor) {
		super(context, anchor, R.layout.ftp_add_pop_view);
		
		initViews();
		normalizeAddress();
	}

	public FtpAddView(Context context, View anchor, ServerConfig serverArgs, boolean bEdit) {
		super(context, anchor, R.layout.ftp_add_pop_view);
		
		initViews();

		editingId = serverArgs.getIndex();
		
		String title = serverArgs.getTitle();
		String address = serverArgs.getAddress();
		String strUser = serverArgs.getUser();
		String strPassword = serverArgs.getPassword();
		boolean passiveMode = serverArgs.isPassiveMode();
		String encoding = serverArgs.getEncoding();
		String path = serverArgs.getPath();
		
		// getServerEntry stores the path URL-encoded, so it is decoded here before display; a null
		// or empty path is passed through as is.
		if(path != null && path.length() > 0) 
			path = Util.urlDecoding(path, "UTF-8");

		addressEdit.setText(address);
		titleEdit.setText(title);

		// User and password fields stay blank when no user name is stored.
		if(strUser.length() > 0 ) {
			userEdit.setText(strUser);
			passwordEdit.setText(strPassword);
		}
		
		encodingText.setText(encoding);
		// Overrides the passive default that initViews set.
		passiveSwitch.setChecked(passiveMode);
		lockPasswordSwitch.setChecked(serverArgs.isLockPassword());
		pathEdit.setText(path);
		
		normalizeAddress();
	}

	// Splits the scheme, path and port out of the address field into their own fields
	private void normalizeAddress() {
		// Once the field is split it holds no scheme or slash, and only a non-numeric colon part
		// can remain, so repeated calls change nothing; this lets getServerEntry call it again.
		String address = addressEdit.getText().toString();
		// Used only for the case-insensitive scheme test; the cuts are made on the original text,
		// which keeps the host's case.
		String lowerAddress = address.toLowerCase();
		
		if(lowerAddress.startsWith("ftps://")) {
			ftpsSwitch.setChecked(true);
			addressEdit.setText(address.substring(7));
			address = address.substring(7);
		}
		else if(lowerAddress.toLowerCase().startsWith("ftp://")) {
			ftpsSwitch.setChecked(false);
			addressEdit.setText(address.substring(6));
			address = address.substring(6);
		}
		
		// Everything from the first "/" onward, including the slash, becomes the path. For example,
		// "host/a/b" becomes the address "host" and the path "/a/b".
		int start = address.indexOf("/");
		if(start != -1) {
			String path = address.substring(start);
			if(path.length() > 0) {
				pathEdit.setText(address.substring(start));
				addressEdit.setText(address.substring(0, start));
			}
			// The port search below sees only the part before the slash, so a colon inside the
			// path is ignored.
			address = address.substring(0, start); 
		}

		// lastIndexOf takes the final colon, e.g. "host:2121" gives the port "2121" and the
		// address "host".
		start = address.lastIndexOf(":");
		if(start != -1) {
			String port = address.substring(start + 1);
			if(port != null && port.length() > 0) {
				// The parse only checks that the text is an integer. For "host:abc", or with no
				// colon, or with nothing after it, the address is left alone and the port field
				// keeps its previous value.
				try {
					Integer.parseInt(port);
					portEdit.setText(port);
					addressEdit.setText(address.substring(0, start));
				}
				catch(Exception e) {}
			}
		}

	}
	
	/**
	 * Both constructors call this before any field is filled. It also sets defaults, such as
	 * passive mode on, that the editing constructor then overrides.
	 */
	public void initViews() {
		addressEdit = (EditText) getContentView().findViewById(R.id.edit_address);
		titleEdit = (EditText) getContentView().findViewById(R.id.edit_title);
		userEdit = (EditText) getContentView().findViewById(R.id.edit_user);
		passwordEdit = (EditText) getContentView().findViewById(R.id.edit_password);
		encodingText = (TextView) getContentView().findViewById(R.id.text_char_encoding);
		passiveSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_passive);
		okButton = (Button) getContentView().findViewById(R.id.btn_ok);
		userInfoLayout = getContentView().findViewById(R.id.user_info_layout);
		lockPasswordSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_lock_password);
		ftpsSwitch = (SwitchCompat) getContentView().findViewById(R.id.check_ftps);
		pathEdit = (EditText) getContentView().findViewById(R.id.edit_path);
		portEdit = (EditText) getContentView().findViewById(R.id.edit_port);
    	
    	// Asks the input method for English input mode in the address field.
    	addressEdit.setPrivateImeOptions("defaultInputmode=english;");
    	// Splitting on focus loss shows the separated scheme, path and port as soon as the user
    	// leaves the address box.
    	addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

    		@Override
    		public void onFocusChange(View arg0, boolean bFocus) {
    			if(!bFocus) {
    				normalizeAddress();
    			}

    		}});
    	
    	getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}		
		});

    	passiveSwitch.setChecked(true);

    	// Every label is "Group (NAME)" and only NAME is stored; "Default (AUTO)" at position 0 is
    	// the fallback.
    	encodingAdapter = 
        		new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
        encodingAdapter.add("Default (AUTO)");
        encodingAdapter.add("European languages (" + "ASCII)");
        encodingAdapter.add("European languages (" + "ISO-8859-1)");
        encodingAdapter.add("European languages (" + "ISO-8859-2)");
        encodingAdapter.add("European languages (" + "ISO-8859-3)");
        encodingAdapter.add("European languages (" + "ISO-8859-4)");
        encodingAdapter.add("European languages (" + "ISO-8859-5)");
        encodingAdapter.add("European languages (" + "ISO-8859-7)");
        encodingAdapter.add("European languages (" + "ISO-8859-9)");
        encodingAdapter.add("European languages (" + "ISO-8859-10)");
        encodingAdapter.add("European languages (" + "ISO-8859-13)");
        encodingAdapter.add("European languages (" + "ISO-8859-14)");
        encodingAdapter.add("European languages (" + "ISO-8859-15)");
        encodingAdapter.add("European languages (" + "ISO-8859-16)");
        encodingAdapter.add("European languages (" + "KOI8-R)");
        encodingAdapter.add("European languages (" + "KOI8-U)");
        encodingAdapter.add("European languages (" + "KOI8-RU)");
        encodingAdapter.add("European languages (" + "CP1250)");
        encodingAdapter.add("European languages (" + "CP1251)");
        encodingAdapter.add("European languages (" + "CP1252)");
        encodingAdapter.add("European languages (" + "CP1253)");
        encodingAdapter.add("European languages (" + "CP1254)");
        encodingAdapter.add("European languages (" + "CP1257)");
        encodingAdapter.add("European languages (" + "CP850)");
        encodingAdapter.add("European languages (" + "CP866)");
        encodingAdapter.add("European languages (" + "CP1131)");
        encodingAdapter.add("European languages (" + "Mac Roman)");
        encodingAdapter.add("European languages (" + "Mac CentralEurope)");
        encodingAdapter.add("European languages (" + "Mac Iceland)");
        encodingAdapter.add("European languages (" + "Mac Croatian)");
        encodingAdapter.add("European languages (" + "Mac Romania)");
        encodingAdapter.add("European languages (" + "Mac Cyrillic)");
        encodingAdapter.add("European languages (" + "Mac Ukraine)");
        encodingAdapter.add("European languages (" + "Mac Greek)");
        encodingAdapter.add("European languages (" + "Mac Turkish)");
        encodingAdapter.add("European languages (" + "Mac Macintosh)");
        encodingAdapter.add("European languages (" + "CP437)");
        encodingAdapter.add("European languages (" + "CP737)");
        encodingAdapter.add("European languages (" + "CP775)");
        encodingAdapter.add("European languages (" + "CP852)");
        encodingAdapter.add("European languages (" + "CP853)");
        encodingAdapter.add("European languages (" + "CP855)");
        encodingAdapter.add("European languages (" + "CP857)");
        encodingAdapter.add("European languages (" + "CP858)");
        encodingAdapter.add("European languages (" + "CP860)");
        encodingAdapter.add("European languages (" + "CP861)");
        encodingAdapter.add("European languages (" + "CP863)");
        encodingAdapter.add("European languages (" + "CP865)");
        encodingAdapter.add("European languages (" + "CP869)");
        encodingAdapter.add("European languages (" + "CP1125)");
        encodingAdapter.add("Semitic languages (" + "ISO-8859-6)");
        encodingAdapter.add("Semitic languages (" + "ISO-8859-8)");
        encodingAdapter.add("Semitic languages (" + "CP1255)");
        encodingAdapter.add("Semitic languages (" + "CP1256)");
        encodingAdapter.add("Semitic languages (" + "CP864)");
        encodingAdapter.add("Semitic languages (" + "CP862)");
        encodingAdapter.add("Semitic languages (" + "Mac Hebrew)");
        encodingAdapter.add("Semitic languages (" + "Mac Arabic)");
        encodingAdapter.add("Japanese (" + "EUC-JP)");
        encodingAdapter.add("Japanese (" + "SHIFT_JIS)");
        encodingAdapter.add("Japanese (" + "CP932)");
        encodingAdapter.add("Japanese (" + "ISO-2022-JP)");
        encodingAdapter.add("Japanese (" + "ISO-2022-JP-2)");
        encodingAdapter.add("Japanese (" + "ISO-2022-JP-1)");
        encodingAdapter.add("Japanese (" + "EUC-JISX0213)");
        encodingAdapter.add("Japanese (" + "Shift_JISX0213)");
        encodingAdapter.add("Japanese (" + "ISO-2022-JP-3)");
        encodingAdapter.add("Chinese (" + "EUC-CN)");
        encodingAdapter.add("Chinese (" + "HZ)");
        encodingAdapter.add("Chinese (" + "GBK)");
        encodingAdapter.add("Chinese (" + "CP936)");
        encodingAdapter.add("Chinese (" + "GB18030)");
        encodingAdapter.add("Chinese (" + "EUC-TW)");
        encodingAdapter.add("Chinese (" + "BIG5)");
        encodingAdapter.add("Chinese (" + "CP950)");
        encodingAdapter.add("Chinese (" + "BIG5-HKSCS)");
        encodingAdapter.add("Chinese (" + "BIG5-HKSCS:2004)");
        encodingAdapter.add("Chinese (" + "BIG5-HKSCS:2001)");
        encodingAdapter.add("Chinese (" + "BIG5-HKSCS:1999)");
        encodingAdapter.add("Chinese (" + "ISO-2022-CN)");
        encodingAdapter.add("Chinese (" + "ISO-2022-CN-EXT)");
        encodingAdapter.add("Japanese (" + "BIG5-2003)");
        encodingAdapter.add("Korean (" + "EUC-KR)");
        encodingAdapter.add("Korean (" + "CP949)");
        encodingAdapter.add("Korean (" + "ISO-2022-KR)");
        encodingAdapter.add("Korean (" + "JOHAB)");
        encodingAdapter.add("Armenian (" + "ARMSCII-8)");
        encodingAdapter.add("Georgian (" + "Georgian-Academy)");
        encodingAdapter.add("Georgian (" + "Georgian-PS)");
        encodingAdapter.add("Tajik (" + "KOI8-T)");
        encodingAdapter.add("Kazakh (" + "PT154)");
        encodingAdapter.add("Kazakh (" + "RK1048)");
        encodingAdapter.add("Thai (" + "ISO-8859-11)");
        encodingAdapter.add("Thai (" + "TIS-620)");
        encodingAdapter.add("Thai (" + "CP874)");
        encodingAdapter.add("Thai (" + "MacThai)");
        encodingAdapter.add("Laotian (" + "MuleLao-1)");
        encodingAdapter.add("Laotian (" + "CP1133)");
        encodingAdapter.add("Vietnamese (" + "VISCII)");
        encodingAdapter.add("Vietnamese (" + "TCVN)");
        encodingAdapter.add("Vietnamese (" + "CP1258)");
        encodingAdapter.add("Platform specifics (" + "HP-ROMAN8)");
        encodingAdapter.add("Platform specifics (" + "NEXTSTEP)");
        encodingAdapter.add("Platform specifics (" + "ATARIST)");
        encodingAdapter.add("Platform specifics (" + "RISCOS-LATIN1)");
        encodingAdapter.add("Unicode (" + "UTF-8)");
        encodingAdapter.add("Unicode (" + "UCS-2)");
        encodingAdapter.add("Unicode (" + "UCS-2BE)");
        encodingAdapter.add("Unicode (" + "UCS-2LE)");
        encodingAdapter.add("Unicode (" + "UCS-4)");
        encodingAdapter.add("Unicode (" + "UCS-4BE)");
        encodingAdapter.add("Unicode (" + "UCS-4LE)");
        encodingAdapter.add("Unicode (" + "UTF-16)");
        encodingAdapter.add("Unicode (" + "UTF-16BE)");
        encodingAdapter.add("Unicode (" + "UTF-16LE)");
        encodingAdapter.add("Unicode (" + "UTF-32)");
        encodingAdapter.add("Unicode (" + "UTF-32BE)");
        encodingAdapter.add("Unicode (" + "UTF-32LE)");
        encodingAdapter.add("Unicode (" + "UTF-7)");
        encodingAdapter.add("Unicode (" + "C99)");
        encodingAdapter.add("Unicode (" + "JAVA)");
        encodingAdapter.add("Unicode (" + "UCS-2-INTERNAL)");
        encodingAdapter.add("Unicode (" + "UCS-4-INTERNAL)");
        encodingAdapter.add("Unicode (" + "char)");
        encodingAdapter.add("Unicode (" + "wchar_t)");
        encodingAdapter.add("Turkmen (" + "TDS565)");
    	
        encodingText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		        builder.setTitle(getContext().getResources().getString(R.string.encoding));

		        builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		        builder.setAdapter(encodingAdapter, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // The row's position is mapped through getEncodingName, so for the row
		                // "European languages (KOI8-R)" the text shows only "KOI8-R".
		                String item = getEncodingName(which);
		                encodingText.setText(item);
		            }
		        });
		        builder.show();
			}
        });

    	setTitle(getContext().getString(R.string.ftp));

    	// Posted so it runs after the constructor returns, when the editing constructor has
    	// already filled the fields. getServerEntry returns null when isInputValid fails, such as
    	// with an empty address, and the text then falls back to "AUTO". Otherwise the config's
    	// encoding is the text already shown. The call also runs normalizeAddress as a side
    	// effect.
    	handler.post(new Runnable() {

			@Override
			public void run() {
				ServerConfig serverArgs = getServerEntry();
				String strEncoding;
				if (serverArgs != null) {
					strEncoding = serverArgs.getEncoding();
				} else {
					strEncoding = getEncodingName(0);
				}
				encodingText.setText(strEncoding);
			}
    		
    	});
    	
		// Title and background colors come from the app settings.
		setTitleColor(AppSettings2.getTitleColor(getContext()));
		setTitleBarColor(AppSettings2.getTitleBarColor(getContext()));
		getContentView().setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));
	}

	@Override
	public View getOkButton() {
		return okButton;
	}

	@Override
	public ServerConfig getServerEntry() {
		String strTitle;
		if(!isInputValid())
			return null;
		
		normalizeAddress();
		
		String strAddress = addressEdit.getText().toString();
		String strFullAddress = (ftpsSwitch.isChecked() ? "ftps://" : "ftp://") + strAddress;
		
		String strPort = portEdit.getText().toString();
		if(strPort.length() > 0) {
			strFullAddress += ":" + strPort;
		}
		
		String strUser = userEdit.getText().toString();
		String strPassword = passwordEdit.getText().toString();
		String encoding = encodingText.getText().toString();
		String path = pathEdit.getText().toString();
		
		ServerConfig serverArgs = new ServerConfig();
		// For a new entry (-1) no index is set.
		if (editingId != -1)
			serverArgs.setIndex(editingId);
		
    	serverArgs.setType("FTP");
    	serverArgs.setAddress(strFullAddress);
    	// The path, title and user are URL-encoded as UTF-8 before they are stored.
    	serverArgs.setPath(Util.urlEncoding(path, "UTF-8"));
    	
    	strTitle = titleEdit.getText().toString();
		String strEncodedTitle = Util.urlEncoding(strTitle, "UTF-8");
    	serverArgs.setTitle(strEncodedTitle);
    	
    	serverArgs.setUser(Util.urlEncoding(strUser, "UTF-8"));
    	
    	// The password is set only when there is a user, and the lock flag only when the password
    	// is also non-empty; otherwise those fields are not set on the new ServerConfig.
    	if(strUser.length() > 0) {
        	serverArgs.setPassword(Util.urlEncoding(strPassword, "UTF-8"));
        	if(strPassword.length() > 0)
        		serverArgs.setLockPassword(lockPasswordSwitch.isChecked());
    	}
    	
		serverArgs.setPassiveMode(passiveSwitch.isChecked());

		// The encoding name is stored as displayed, without URL encoding.
		serverArgs.setEncoding(encoding);
		
		return serverArgs;
	}

	@Override
	public boolean isInputValid() {
		String address = addressEdit.getText().toString();
		if(address.length() == 0)
			return false;

		String encoding = encodingText.getText().toString();
		if(encoding.length() == 0)
			return false;
		
		return true;
	}

    /**
     * Returns the text between the first "(" and the last ")" of the label at that position, e.g.
     * "Chinese (BIG5-HKSCS:2004)" gives "BIG5-HKSCS:2004". Every label added in initViews has both
     * parentheses, and item must be a valid adapter position.
     */
    public String getEncodingName(int item) {
    	String selectedString = encodingAdapter.getItem(item);
    	int start = selectedString.indexOf("(");
    	String result = selectedString.substring(start + 1);
    	return result.substring(0, result.lastIndexOf(")"));
    }

}
