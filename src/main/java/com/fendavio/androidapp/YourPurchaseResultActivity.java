/*
 * Shows the thank-you page after an order, inside a DealViewController parent. onCreate takes the
 * current deal from the parent, the quantity and market id from its intent and the account first
 * name from FendaVioProxy. It builds an HTML note from them and loads it into a WebView. The
 * buttons hand navigation back to the parent, except share, which opens ShareDealActivity with the
 * deal's merchant, title and image.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.fendavio.androidapp.model.DealInfo;
import com.fendavio.androidapp.model.MyAccountDetails;

public class YourPurchaseResultActivity extends Activity implements View.OnClickListener {
	private DealInfo mDeal;
	private String title;
	private MyAccountDetails myAccountDtls;
	private String quantity;
	private int marketId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.your_purchase_result);

        
        Intent intent = getIntent();
        // Defaults to 1 when the extra is absent; used only as the market_id extra for sharing.
        marketId = intent.getIntExtra("market_id", 1);
        
        // The deal comes from the parent rather than the intent; its title goes into the note, and
        // its merchant, web site, title and image URL go into the share intent.
        mDeal = ((DealViewController)getParent()).getCurentDeal();
        title = mDeal.dealTitle;
        quantity = intent.getStringExtra("quantity");
        
        Button btn = (Button)findViewById(R.id.back_deal);
        btn.setOnClickListener(this);
        
        myAccountDtls = FendaVioProxy.getMyAccountDetails();
        // The note is built from the account first name, the deal title (both HTML-escaped), the
        // quantity extra and the card number used in YourPurchaseActivity. String concatenation
        // renders a missing quantity as "null".
        String html = "<html><body><font family='Helvetica' color=\"#000000\" size=\"2\" >Hey "+ TextUtils.htmlEncode(myAccountDtls.firstName)
        	+ ",<br><br>Thank you for your order!<br>The Deal: <b>\""
        	+ TextUtils.htmlEncode(title) 
        	+ "\"</b><br>Quantity: <b>"
        	+ quantity
        	+"</b><br><br>Your <b>" 
        	+YourPurchaseActivity.getUsedCreditCardNumber()+"</b> has been authorized but will not be charged until the deal is officially seized." +
        			" When the group has seized the deal, you will get an email with a link to print your voucher." +
        			"You will get an email within 24 hours with the status of the deal." +
        			"<br><br>Congratulations!<br>Your Friends at <a href = \"http://www.bargainhub.example/\">Bargain Hub</a><br></font> </body></html>";
       
        WebView webView = (WebView) findViewById(R.id.purchase_result_view);
       // loadData reads the string as URL data, so the HTML is percent-encoded first. This keeps
       // characters such as '#' and '%' from being read as URL syntax. Uri.encode writes UTF-8,
       // so the MIME type names that charset.
       html = Uri.encode(html);
        webView.loadData(html,"text/html; charset=utf-8","utf-8");
        
        btn = (Button)findViewById(R.id.my_account);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.todays_deal);
        btn.setOnClickListener(this);

        btn = (Button)findViewById(R.id.my_stuff);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.share_deal);
        btn.setOnClickListener(this);
    }


	   @Override
	    public void onStart() 
	    { 
	         super.onStart(); 
	         // An analytics session is started in each onStart and ended in onStop, keeping the
	         // calls paired.
	         FlurryAgent.onStartSession(this, CommonConstants.FLURRY_KEY);
	    }
	    
	    @Override
	    public void onStop() 
	    { 
	         super.onStop(); 
	         FlurryAgent.onEndSession(this); 
	    }

	
	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
        switch (buttonId) {
		
		case R.id.todays_deal:
			((DealViewController)getParent()).onClick(v);
			Log.d("LOGS", " todays deal clicked "); 
			break;
			
		case R.id.my_stuff:
			((DealViewController)getParent()).onClick(v);
			break;
			
		case R.id.my_account:
			((DealViewController)getParent()).onClick(v);
			break;
			
		case R.id.back_deal:
			((DealViewController)getParent()).removePurchaseResultPage();
			break;
		case R.id.share_deal:
		
			// Share is started from this activity rather than through the parent, carrying the
			// market id read in onCreate and the deal's merchant, site, title and image URL.
			Intent intents = new Intent(this, ShareDealActivity.class);
			intents.putExtra("market_id", marketId);
			intents.putExtra("value", 1);
			intents.putExtra("company", mDeal.dealMerchantName);
			intents.putExtra("CompanyUrl", mDeal.dealMerchantWebSite);
			intents.putExtra("Title", mDeal.dealTitle);
			intents.putExtra("ImageUrl", mDeal.dealImageURL);
			startActivity(intents);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	     boolean consumed = false;
	     
	     // Back is consumed and only removes this page through the parent, so the platform never
	     // finishes the child activity by itself.
	     if(keyCode == KeyEvent.KEYCODE_BACK )
	     {	
	    	 ((DealViewController)getParent()).removePurchaseResultPage();
		     consumed = true;
	     }else
	     	consumed = super.onKeyDown(keyCode, event);  
	 
	     return consumed;
	}
}
