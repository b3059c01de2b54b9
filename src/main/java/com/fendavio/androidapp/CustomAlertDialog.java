/*
 * A list picker run as an activity. Callers store items, header text and a result code through
 * static setData before starting it, and onCreate reads those statics to fill the list and title.
 * Tapping an item finishes with the stored code as the result code and the item index in the
 * "position" extra. The cancel button or back finishes without setting a result.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CustomAlertDialog extends Activity implements View.OnClickListener {
	
	/**
	 * Static and shared by every instance, so the latest setData call decides what the next dialog
	 * shows; it must be called just before each launch.
	 */
	private static String [] mListItems;
	private static int  resultFrom;
	private static String mHeaderText;
	public static final int LOCATIONS=0;
	public static final int CARD_NUMBERS=1;

     public static void setData(String [] items,String header,int resultCode){
    	 mListItems=items;
    	 resultFrom=resultCode;
    	 mHeaderText=header;
     }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
		this.setTheme(R.style.Theme_Translucent);
		LinearLayout l=(LinearLayout) findViewById(R.id.location_list_layout);
		try{
			// The four credit-card pickers hide the cancel button and resize the panel: month and
			// year use the default size, state wraps its width with the state height, and card
			// type uses its own width. A failed dimension lookup is printed and the layout file's
			// size is kept.
			if(resultFrom==CommonConstants.RESULT_FROM_MONTH_LIST||resultFrom==CommonConstants.RESULT_FROM_YEAR_LIST||
					resultFrom==CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST||resultFrom==CommonConstants.RESULT_FROM_STATE_LIST){
				findViewById(R.id.btn_cancel_location).setVisibility(View.GONE);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.state_dialog_width),(int)getResources().getDimension(R.dimen.month_dialog_height));
				if(resultFrom==CommonConstants.RESULT_FROM_STATE_LIST)
					params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)getResources().getDimension(R.dimen.state_dialog_height));
				else if(resultFrom==CommonConstants.RESULT_FROM_TYPE_OF_CREDIT_CARD_LIST)
					params=new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.card_dialog_width),(int)getResources().getDimension(R.dimen.state_dialog_height));
				l.setLayoutParams(params);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		ListView v = (ListView) findViewById(android.R.id.list);
		TextView txt=(TextView) findViewById(R.id.lbl_header);
		txt.setText(mHeaderText);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				Intent intent = getIntent();
				intent.putExtra("position", position);
				// Result code is resultFrom rather than RESULT_OK, and the launching intent is
				// reused as the result data.
				setResult(resultFrom, intent);
				finish();
			}
		});
		v.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mListItems));
		findViewById(R.id.btn_cancel_location).setOnClickListener(this);
		findViewById(R.id.location_list_layout).setVisibility(View.VISIBLE);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		// Returns true for every key, so keys other than back are consumed without effect.
		return true;
	}

	public void onClick(View arg0) {
		finish();
	}

}
