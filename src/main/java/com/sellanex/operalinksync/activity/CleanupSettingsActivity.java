/*
 * Lets the user choose the cleanup directions and opens CleanupPreviewActivity with them as the
 * boolean extras linkToLocal and localToLink. This screen closes only when the preview returns
 * RESULT_OK, so a cancelled or failed cleanup comes back here.
 */
package com.sellanex.operalinksync.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sellanex.operalinksync.R;

public class CleanupSettingsActivity extends Activity 
{
	private static final int REQUESTCODE_PREVIEW = 0;
	
	private Button mPreviewButton;
	private CheckBox mLinkToLocalCheckBox;
	private CheckBox mLocalToLinkCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.cleanupsettings);

	    TextView textView = (TextView)findViewById(R.id.textViewSubTitle);
		textView.setText(getText(R.string.layoutLabelCleanupTitle));
		
	    mPreviewButton = (Button)findViewById(R.id.buttonPreview);
	    mLinkToLocalCheckBox = (CheckBox)findViewById(R.id.checkBoxLinkToLocal);
	    mLocalToLinkCheckBox = (CheckBox)findViewById(R.id.checkBoxLocalToLink);
		
	    mPreviewButton.setOnClickListener(onPreviewClick);
	    mLinkToLocalCheckBox.setOnCheckedChangeListener(onCheckChange);
	    mLocalToLinkCheckBox.setOnCheckedChangeListener(onCheckChange);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    switch (requestCode) {
	        case REQUESTCODE_PREVIEW:
	            // The preview sets RESULT_OK only after ApplyCleanupTask completes. Every other
	            // outcome keeps this screen open.
	            if (resultCode == RESULT_OK)
	            	finish();
	            
	            break;
	    }
	}
	
	private CompoundButton.OnCheckedChangeListener onCheckChange
		= new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// This listener runs only on changes, so the button's initial state comes from the
				// layout. After that it is enabled while at least one direction is ticked.
				mPreviewButton.setEnabled(mLinkToLocalCheckBox.isChecked() || mLocalToLinkCheckBox.isChecked());
			}
		};
		
	private View.OnClickListener onPreviewClick
		= new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	Intent intent = new Intent(v.getContext(), CleanupPreviewActivity.class);
		         
		    	// These extra names must match the ones CleanupPreviewActivity.onCreate reads.
		    	intent.putExtra("linkToLocal", mLinkToLocalCheckBox.isChecked());
		    	intent.putExtra("localToLink", mLocalToLinkCheckBox.isChecked());

		    	startActivityForResult(intent, REQUESTCODE_PREVIEW);
		    }
		};
}
