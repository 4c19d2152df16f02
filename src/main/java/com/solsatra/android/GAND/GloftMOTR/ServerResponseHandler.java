/*
 * Handles Federation request results by request tag. It logs init, stores the marketing site from
 * the eve init JSON, and takes the first data center's name to set the datacenter and rerun
 * Federation.init. It also hands an asset URL to fetchAsset, whose result comes back under tag 5.
 */
package com.solsatra.android.GAND.GloftMOTR;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.federation.Federation;
import com.solsatra.federation.FederationListener;
import org.json.JSONArray;
import org.json.JSONObject;

final class ServerResponseHandler implements FederationListener
{

	@Override
	public final void onResult(int requestTag, String httpResponseBody, int httpResponseCode,
			String httpResponseMessage, Exception httpException) 
	{
		String data;
		// Tags not listed here are ignored.
		switch(requestTag)
		{
		case 3: // federation init
			data = "RequestCompleted: federationInit: response: " 
				 + httpResponseBody
				 + " httpResponseCode " + httpResponseCode
				 + " httpResponseMessage " + httpResponseMessage
				 + " httpException " + httpException;
			break;
		case 1: // eve init
			
			data = "RequestCompleted: eveInit: response: " + httpResponseBody;
			if(httpResponseBody == null)
			{
				// no config: the request's error is what is reported
				AppUtils.log("eveInit failed: " + httpResponseCode + " " + httpResponseMessage + " " + httpException);
				break;
			}
			// read the marketing site from the response
			String marketingSite = null;
			try {
				JSONObject json = new JSONObject(httpResponseBody);
				// A parse error or a missing key is printed and leaves marketingSite null. A null
				// or empty value keeps the previously set site.
				marketingSite = json.getString("marketing_site");		
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			data = "Marketing_site reponse:" + marketingSite;
			if(marketingSite != null && !marketingSite.equals(""))
			{
				DeviceInfo.setMarketingSite(marketingSite);
			}
			break;
			
		case 0: // list of data centers
			data = "RequestCompleted: eveListDataCenters: response: " + httpResponseBody;
			String mainDataCenterName = null;
			try {
				// Only element 0 is used. An empty array, bad JSON or a missing "name" leaves the
				// name null, so init is not rerun and no datacenter loop starts.
				JSONArray dataArray = new JSONArray(httpResponseBody);
				JSONObject dataCenterObject = dataArray.getJSONObject(0);
				mainDataCenterName = dataCenterObject.getString("name");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			if(mainDataCenterName != null && !mainDataCenterName.equals(""))
			{
				Federation.setDatacenter(mainDataCenterName);
				Federation.init();
			}
		    break;
		case 4: // asset url
			data = "RequestCompleted: irisGetAssetUrl: response: " 
					 + httpResponseBody
					 + " httpResponseCode " + httpResponseCode
					 + " httpResponseMessage " + httpResponseMessage
					 + " httpException " + httpException;
			// The response body is passed on as the asset URL whatever the response code was.
			Federation.fetchAsset(httpResponseBody);
			break;
			
		case 5: // asset
			data = "RequestCompleted: irisGetAsset: response: " 
					 + httpResponseBody
					 + " httpResponseCode " + httpResponseCode
					 + " httpResponseMessage " + httpResponseMessage
					 + " httpException " + httpException;
			break;
		}		
	}

}
