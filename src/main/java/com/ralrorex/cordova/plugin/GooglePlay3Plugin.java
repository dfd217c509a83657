/*
 * Bridges a Cordova web app to in-app billing through IabHelper: execute dispatches the purchase,
 * restore, setToken and setHost actions, and purchase and restore keep the caller's callback id in
 * purchaseCallbackId until a billing listener reports back. setContext must run first, because it
 * registers this plugin for activity results and starts IabHelper setup, whose listener sets
 * billingSupported; purchase and restore are refused until then. Each completed purchase is
 * checked by posting its signed JSON and signature to host plus contextPath over HTTPS, with the
 * token set earlier, and only a 201 reply counts as valid. sendResultToClient turns billing
 * response codes into one final OK or error message and clears purchaseCallbackId so the next
 * request can start.
 */
package com.ralrorex.cordova.plugin;

import android.content.Intent;
import android.os.AsyncTask;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlay3Plugin extends Plugin 
{
	private static final Logger log = LoggerFactory.getLogger("GooglePlay3Plugin");

	/**
	 * Public key handed to IabHelper at setup; nothing else in this class reads it.
	 */
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcSzvoPT4ju8AJxC53FC5vB0KCC90XhcFgYr0NgvAf/5VWRbHpo6rgcl9Udd7G7p7HEQ2ROTu76yfldZF/+Gz98ipup+ujJePMqbTuC5i/4/Cn+IICeMkeN5E9ZS9BRU2ft3ZzTonP90OTGVT/ZkDHkooLlkJKBaFAQYRqiFJJmyQPSdpsWl/hJPqDRfqyBEL9kbV8/G0wUOwPzfVnUimyRJPeX/2TvaC7+vYYBoHp4aRhZpqPGWJnvrPKQ1rScy6+m44h9ww+1Q89Fenpg9wsjmBEA5fv1s5jRF8VcBEm0VebJNPnJc/2YnjVjWsB3Z3UPn7n+SiZOaBOgU2scj4wIDAQAB";
	/**
	 * Created in setContext, and disposed and set to null in onDestroy.
	 */
	IabHelper mHelper;	
	public static final String PURCHASE_ACTION = "purchase";
	public static final String SET_TOKEN_ACTION = "setToken";
	public static final String SET_HOST_ACTION = "setHost";
	public static final String RESTORE_ACTION = "restore";
	
	public static final String ERR_SERVICE_UNAVAILABLE = "err_service_unavailable";
	public static final String ERR_NOT_SUPPORTED = "err_not_supported";
	public static final String ERR_CANCELLED = "err_cancelled";
	public static final String ERR_ID = "err_id_missing";
	public static final String ERR_TOKEN = "err_token_missing";
	public static final String ERR_HOST = "err_host_missing";
	public static final String ERR_ITEM_UNAVAILABLE = "err_item_unavailable";
	public static final String ERR_IN_PROGRESS = "err_purchase_in_progress";
	
	/**
	 * Request code passed to launchPurchaseFlow; it comes back through onActivityResult so
	 * mHelper.handleActivityResult can match it.
	 */
	private static final int PURCHASEREQUEST = 1002;
	private static final String TESTPURCHASE = "android.test.purchased";
	/**
	 * Set true only by iabsetuplistener after a successful setup and never reset, so purchase and
	 * restore answer ERR_NOT_SUPPORTED until setup has finished.
	 */
	private boolean billingSupported = false;
	/**
	 * Callback id of the single purchase or restore in flight; while non-null, new requests get
	 * ERR_IN_PROGRESS, and each terminal path sets it back to null.
	 */
	private String purchaseCallbackId = null;
	
	/**
	 * Built lazily by getRestConnection and reused for every validation request.
	 */
	private HttpClient httpClient;
	private String token;
	private String host;
	private String contextPath;

	@Override
	public void setContext (CordovaInterface ctx)
	{
		super.setContext(ctx);
		// Routes onActivityResult to this plugin so the purchase flow's result reaches
		// mHelper.handleActivityResult.
		cordova.setActivityResultCallback(this);

		mHelper = new IabHelper(cordova.getActivity().getApplicationContext(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);		
		// Setup is asynchronous; billingSupported stays false until iabsetuplistener reports
		// success.
		mHelper.startSetup(iabsetuplistener);
	}

	@Override
	public void onDestroy() {
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) 
	{
		log.debug("execute " + action);
		PluginResult result = null;
		try {
			if (PURCHASE_ACTION.equals(action)) {
				// The item id must be the first array element; checks run in this order, so a
				// missing id is reported even while another request is in progress.
				if (data == null || data.length() == 0) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_ID);
				} else if (purchaseCallbackId != null) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_IN_PROGRESS);
				} else if (!billingSupported) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_NOT_SUPPORTED);
				} else {
					// Stored before purchase() starts so the listeners can answer this callback
					// later; NO_RESULT with keepCallback leaves the JavaScript callback open for
					// that message.
					purchaseCallbackId = callbackId;
					String id = data.getString(0);
					purchase(id);
					result = new PluginResult(PluginResult.Status.NO_RESULT);
					result.setKeepCallback(true);
				}
			} else if (RESTORE_ACTION.equals(action)) {
				if (purchaseCallbackId != null) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_IN_PROGRESS);
				} else if (!billingSupported) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_NOT_SUPPORTED);
				} else {
					purchaseCallbackId = callbackId;
					restore();
					result = new PluginResult(PluginResult.Status.NO_RESULT);
					result.setKeepCallback(true);
				}				
			} else if (SET_TOKEN_ACTION.equals(action)) {
				if (data == null || data.length() == 0) {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_TOKEN);
				} else {
					setToken(data.getString(0));
					result = new PluginResult(PluginResult.Status.OK);
				}
			} else if (SET_HOST_ACTION.equals(action)) {
				// Exactly two elements are required, host then contextPath; any other length
				// answers ERR_HOST.
				if (data != null && data.length() == 2) {
					host = data.getString(0);
					contextPath = data.getString(1);
					result = new PluginResult(PluginResult.Status.OK);
				} else {
					result = new PluginResult(PluginResult.Status.ERROR, ERR_HOST);
				}
			} else {
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (JSONException e) {
			// Only data.getString can throw here, and the whole action then answers
			// JSON_EXCEPTION.
			log.error(e.getMessage(), e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return result;
	}

	private void restore() 
	{
		restorePurchases();
	}
	
	
	private String getToken() 
	{
		return token;
	}

	private void setToken(String token) 
	{
		this.token = token;
	}
	
	/**
	 * Sends a success message to the pending purchase or restore callback; with no pending request
	 * it does nothing.
	 */
	private void sendUpdate(JSONObject info, boolean keepCallback) 
	{
		if (purchaseCallbackId != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, info);
			result.setKeepCallback(keepCallback);
			success(result, purchaseCallbackId);
		}
	}

	/**
	 * Always closes the callback with keepCallback false; callers clear purchaseCallbackId
	 * themselves afterwards.
	 */
	private void sendError(String callbackId, String error) 
	{
		if (callbackId != null) {
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
			result.setKeepCallback(false);
			error(result, callbackId);
		}
	}

	private void purchase(final String itemId) 
	{
		log.debug("purchase " + itemId);
		IabHelper.OnIabPurchaseFinishedListener iabl = new IabHelper.OnIabPurchaseFinishedListener() {			
			@Override
			public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
				// Failures other than response 7 go straight to sendResultToClient; response 7
				// continues into validation just like a success.
				if (result.getResponse() != 7 && !result.isSuccess()) {
					log.debug("not success");
					sendResultToClient(result.getResponse());
					return;
				}  

				log.debug("purchase finished");
				// With no Purchase object, the item is looked up in a fresh inventory query and
				// validated from that record instead.
				if (info == null) {
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult queryResult, Inventory inv) {
							Purchase p = inv.getPurchase(itemId);
							log.debug("checking signature");
							// An item missing from the inventory ends the request with
							// ERR_SERVICE_UNAVAILABLE.
							if (p != null) {
								log.debug(p.getSignature());
								boolean valid = validatePayment(p.getOriginalJson(), p.getSignature());
								if (valid) {
									// reports the purchase flow's response, not the inventory query's
									sendResultToClient(result.getResponse());
								} else {
									// A rejected validation ends the request with
									// ERR_NOT_SUPPORTED rather than passing the billing response
									// on.
									sendError(purchaseCallbackId, ERR_NOT_SUPPORTED);
									purchaseCallbackId = null;
								}											
							} else {
								sendError(purchaseCallbackId, ERR_SERVICE_UNAVAILABLE);
								purchaseCallbackId = null;								
							}
						}
					});
				} else {
					// Validates the Purchase delivered by the flow itself; a valid one reports the
					// flow's response code, normally 0.
					boolean valid = validatePayment(info.getOriginalJson(), info.getSignature());
					if (valid) {
						sendResultToClient(result.getResponse());
					} else {
						sendError(purchaseCallbackId, ERR_NOT_SUPPORTED);
						purchaseCallbackId = null;
					}
				}
			}
		};
		// Starts the billing UI; its result arrives through onActivityResult, goes to mHelper, and
		// from there reaches iabl.
		mHelper.launchPurchaseFlow(cordova.getActivity(), itemId, PURCHASEREQUEST, iabl);				
	}
	
	/**
	 * Returns true only when the server answers HTTP 201; a JSON or encoding failure leaves data
	 * null, and a network failure leaves response null, so both yield false.
	 */
	private boolean validatePayment(String signedData, String signature) 
	{
		log.debug("validating payment");
		// The token from setToken goes into the query string as is; a token or host never set
		// becomes the text "null" by string concatenation.
		String url = "https://" + host + contextPath + "payment/create?format=json" + "&token=" + getToken();
		HttpPost post = new HttpPost(url);
		JSONObject json = new JSONObject();
		StringEntity data = null;
		
		try {
			json.put("signedData", signedData);
			json.put("signature", signature);
			String j = json.toString();
			log.debug(j);			
			data = new StringEntity(j);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(data);
    	} catch (JSONException e) {
    		log.debug("error creating json");
    	} catch (UnsupportedEncodingException e) {
    		log.debug("error with data encoding");
    	}

    	if (data != null) {
	    	// The POST runs on an AsyncTask worker, but get() waits for it, so this method blocks
	    	// its caller until the request finishes or the client's timeouts expire.
	    	ValidateTask vt = new ValidateTask();
	    	vt.execute(post);
			HttpResponse response = null;
			try {
				response = vt.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}	    	
	    	if (response != null) {
		    	log.debug("received response: statusline={}, entity={}", response.getStatusLine().getStatusCode(), response.getEntity());		    	
		    	if (response.getStatusLine().getStatusCode() == 201) {
			    	return true;
		    	}
	    	}		    		    	
    	}
    	return false;
	}
	
	/**
	 * Consumes any owned copy of itemId before buying it again, chaining query, then consume, then
	 * purchase listeners; the purchase result goes to sendResultToClient without a server check.
	 */
	private void removeAndPurchase(final String itemId) 
	{
		final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {			
			@Override
			public void onIabPurchaseFinished(IabResult result, final Purchase info) {
				if (result.getResponse() == 7 || result.isSuccess()) {
					if (info != null) {
						log.debug(info.getSignature());
					}
				}  
				log.debug("purchase finished");
				sendResultToClient(result.getResponse());
			}
		};
		
		final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {			
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				log.debug("item consumed");
				mHelper.launchPurchaseFlow(cordova.getActivity(), itemId, PURCHASEREQUEST, purchaseListener);				
			}
		};
		
		final IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				log.debug("erasing purchase");
				Purchase p = inv.getPurchase(itemId);
				if (p != null) {									
					mHelper.consumeAsync(inv.getPurchase(itemId), consumeListener);
				} else {
					mHelper.launchPurchaseFlow(cordova.getActivity(), itemId, PURCHASEREQUEST, purchaseListener);	
				}
			}
		};		
		mHelper.queryInventoryAsync(queryListener);		
	}
	
	/**
	 * Queries inventory including item details for itemId and only logs whether it is owned;
	 * nothing is sent to the client.
	 */
	private void getPurchase(final String itemId) 
	{
		final IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				Purchase p = inv.getPurchase(itemId);
				if (p != null) {									
					log.debug("already purchased");
					log.debug(p.getOriginalJson());					
				} else {
					log.debug("not purchased");
				}
			}
		};		
		List<String> sk = Arrays.asList(itemId);
		mHelper.queryInventoryAsync(true, sk, queryListener);
	}
	
	
	/**
	 * Validates every owned purchase against the server and logs each failure, then reports the
	 * inventory query's response code, which failed validations do not change.
	 */
	private void restorePurchases() 
	{
		final IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				List<Purchase> ps = inv.getAllPurchases();
				if (ps != null && ps.size() > 0) {
					for (Purchase p:ps) {
						log.debug(p.getSignature());
						boolean valid = validatePayment(p.getOriginalJson(), p.getSignature());
						if (!valid) {
							log.debug("invalid purchase (validation failed on server)");							
						}								
					}
				} else {
					log.debug("nothing to restore");									
				}
				log.debug("restore finished");
				sendResultToClient(result.getResponse());			
			}
		};		
		mHelper.queryInventoryAsync(queryListener);
	}	

	/**
	 * Runs once after startSetup; on failure billingSupported stays false and billing actions stay
	 * refused.
	 */
	IabHelper.OnIabSetupFinishedListener iabsetuplistener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
            	log.debug("Problem setting up In-app Billing: " + result);
            } else {
            	log.debug("IAB set up");
            	billingSupported = true;
            }
          }
      };
	
	
	
	/**
	 * Maps a billing response code to one final message, then clears purchaseCallbackId. Codes 0
	 * and 7 send {action:"purchase", status:0}, even for a restore; -1006, 3, 5 and 6 send
	 * ERR_SERVICE_UNAVAILABLE; 4 sends ERR_ITEM_UNAVAILABLE; 1, -1005 and any other code send
	 * ERR_CANCELLED.
	 */
	private void sendResultToClient(int val) 
	{
		switch (val) {
			case 0:
			case 7: 
			{
		    	log.debug("Result ok");
		    	try {
					JSONObject resp = new JSONObject();
					resp.put("action", "purchase");
					resp.put("status", 0);
					// keepCallback false closes the JavaScript callback that execute left open.
					sendUpdate(resp, false);
	          		purchaseCallbackId = null;
				} catch (JSONException e) {
					log.error(e.getMessage(), e);
				}
		    	break;
			}
			case -1006:
			case 3:
			case 5:
			case 6: 			
			{
        		sendError(purchaseCallbackId, ERR_SERVICE_UNAVAILABLE);
          		purchaseCallbackId = null;
		    	break;			
			}			
			case 4: {
	    		sendError(purchaseCallbackId, ERR_ITEM_UNAVAILABLE);
	      		purchaseCallbackId = null;
		    	break;			
			}			
			case -1005: 
			case 1: {
		    	log.debug("RESULT_USER_CANCELED");
        		sendError(purchaseCallbackId, ERR_CANCELLED);
          		purchaseCallbackId = null;
		    	break;
			}
			default: {
		    	log.debug("Other error");
		    	log.debug(Integer.toString(val));
        		sendError(purchaseCallbackId, ERR_CANCELLED);
          		purchaseCallbackId = null;			
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		log.debug("handle purchase");
        // IabHelper takes results that belong to its pending purchase flow; all others go to the
        // base plugin.
        if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
        	super.onActivityResult(requestCode, resultCode, intent);
	    }
	}	
	
	/**
	 * Connect timeout is 15 s and socket read timeout 30 s; stale pooled connections are checked
	 * before reuse and redirects are followed.
	 */
	private HttpClient getRestConnection() 
	{
		if (httpClient == null) {
	        HttpParams httpParameters =  new BasicHttpParams();
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);			
			HttpClientParams.setRedirecting(httpParameters, true);

			httpClient = new DefaultHttpClient(httpParameters);
		}
		return httpClient;
	}
	
	/**
	 * Executes one HttpPost off the calling thread; an empty argument array or an IOException
	 * returns null, which validatePayment treats as invalid.
	 */
	private class ValidateTask extends AsyncTask<HttpPost, Void, HttpResponse> {

		@Override
		protected HttpResponse doInBackground(HttpPost... restposts) {
			if (restposts.length < 1) {
				return null;
			}
			HttpResponse response = null;
			try {
				response = getRestConnection().execute(restposts[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return response;
		}
	}	
}
