/*
 * Most methods here turn driver actions (OTP checks, trip start and end, location updates,
 * document uploads) into HTTP calls and return the server's raw response text. Each method reads
 * the process-wide ApiUrls.baseUrl and picks a backend from it. When it matches the vendor base,
 * the body is sent through HttpHelper.postEncryptedText; otherwise it goes as JSON with a bearer
 * token from RequestJson.getToken(). verifyDriverRegistrationOTP rewrites ApiUrls.baseUrl, so
 * every later branch choice depends on whether it has run. The map helpers add a client id to the
 * URL, sign it and parse the JSON reply, and errors are caught and turned into an empty string,
 * null or an error object instead of being thrown.
 */
package com.vallelia.cabhiredriver.serviceimpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.trip.DistanceMatrixResponse;
import com.vallelia.cabhiredriver.service.CabHireDriverService;
import com.vallelia.cabhiredriver.service.ServiceManager;
import com.vallelia.cabhiredriver.service.WebDataService;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.RequestSigner;
import com.vallelia.cabhiredriver.utils.RequestJson;
import com.vallelia.cabhiredriver.utils.HttpHelper;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state besides the application context and a Gson instance, so one instance
 * can serve repeated calls.
 */
public class WebDataServiceImpl extends CabHireDriverService implements WebDataService {
	/**
	 * The application context, not a caller's context, is passed to every HttpHelper call, so
	 * requests do not hold on to an activity.
	 */
	private Context mContext;
	/**
	 * Only getETA reads this, to map a successful distance-matrix reply onto
	 * DistanceMatrixResponse.
	 */
	private Gson gson;

	public WebDataServiceImpl(ServiceManager serviceManager) {
		super(serviceManager);
		this.mContext = serviceManager.getServiceContext().getApplication()
				.getApplicationContext();
		gson = new Gson();
	}

	/**
	 * Builds a form-encoded body in list order, escaping each key and value. For example,
	 * ("appName","my app") and ("platform","A") give "appName=my+app&platform=A", and an empty
	 * list gives "".
	 */
	private String getQuery(List<Pair<String, String>> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		// The flag puts "&" only between pairs, never before the first one or after the last.
		boolean first = true;

		for (Pair<String, String> pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Html.fromHtml parses the markup and toString keeps only the text, so a reply wrapped in tags
	 * comes back as its bare content.
	 */
	private static String stripHtml(String html) {
		return Html.fromHtml(html).toString();
	}
	@Override
	public String fetchTokenFromServerRPool() {
		// An empty string means the request failed, because the exception path resets the value to
		// "".
		String outputString = "";
		try {

			String path = "https://driver-api.example/driver/FetchToken";
			outputString = HttpHelper.fetchUrl(path);
		} catch (Exception e) {
			e.printStackTrace();
			outputString = "";
		}
		return outputString;
	}

	@Override
	public String fetchTokenRPool() {
		// If fetchUrl throws, outputString is never reassigned, so this also returns "" on
		// failure.
		String outputString = "";
		try {

			String path = "https://driver-api.example/driver/FetchToken";
			outputString = HttpHelper.fetchUrl(path);
			Log.e("dkd", "dkd URL=" + "https://driver-api.example/driver/FetchToken");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputString;
	}

	@Override
	public String getAddressFromLatLng(Context mCxt, double lat, double lng,
			String googleAPIKey) {

		// Stays "" on any failure, including a reply whose results array is empty.
		String address = "";
		URL url = null;
		try {
			String urlPath = "https://maps.google.com/maps/api/geocode/json?latlng="
					+ lat + "," + lng + "&sensor=false";
			// The client parameter has to be appended before signing, because the signer receives
			// and signs the complete URL.
			urlPath = urlPath + "&client="
					+ mCxt.getString(R.string.sender_id);
			url = new URL(urlPath);

			RequestSigner signer = new RequestSigner();
			url = new URL(signer.signUrl(mCxt, url));

			String outputString = HttpHelper.getForm(url);

			JSONObject jsonObject = new JSONObject(outputString);

			JSONArray resultJsonObject = jsonObject.getJSONArray("results");

			// Only the first match is used. Calling getJSONObject(0) on an empty array throws,
			// which sends control to the catch block.
			JSONObject jObj = resultJsonObject.getJSONObject(0);
			Log.d("address",outputString);
			address = jObj.getString("formatted_address");

		} catch (Exception e) {
			e.printStackTrace();
			address = "";
		}

		return address;
	}

	/**
	 * Method to fetch app version from server
	 * 
	 * @param appName
	 *            - Name of the app
	 * @return - App version from server
	 */
	@Override
	public String getAppVersion(Context mCxt, String appName) {
		String outputString = "";
		try {
			// Pairs go into the body in insertion order, appName first, then platform.
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair<String, String>("appName", appName));
			params.add(new Pair<String, String>("platform", "A"));
			outputString = HttpHelper
					.postFeedbackVersion(
							mContext,
							"https://mobility-services.example/AppFeedbackService.asmx/GetAppVersion",
							getQuery(params));
		} catch (Exception e) {
			e.printStackTrace();
			outputString = "";
		}
		// This runs on the failure path too, and stripping "" returns "".
		return stripHtml(outputString);
	}

	@Override
	public String getDriverTravelsDetails(String mobileNumber, String token) {
		String outputString = "";
		try {
			// This is a case-sensitive comparison. The vendor branch signs the body with
			// RequestJson.getToken() and ignores the token argument, while the other branch uses
			// the argument both in the body and as the bearer.
			if (ApiUrls.baseUrl.equals("https://carbooking.example/CarHire-Vendor/api/")) {
				String path = ApiUrls.baseUrl
						+ TripConstants.travelDetailsForDriverAction;
				String json = RequestJson.mobileTokenJson(mobileNumber,
						RequestJson.getToken());
				outputString = HttpHelper.postEncryptedText(mContext, path,
						json);
			} else {
				String path = ApiUrls.baseUrl + TripConstants.travelDetailsPath;
				String json = RequestJson.mobileTokenJson(mobileNumber, token);
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						json, token);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return outputString;
	}

	@Override
	public DistanceMatrixResponse getETA(Context mCxt, String originLat,
			String originLng, String destLat, String destLng, String googleAPIKey) {

		String outputString = "";
		URL url = null;
		DistanceMatrixResponse distanceResponseObject = null;

		try {
			// The coordinates are added to the URL as given, without escaping, and distances are
			// requested in imperial units.
			String urlPath = "https://maps.googleapis.com/maps/api/distancematrix/json?units=imperial&origins="
					+ originLat + "," + originLng
					+ "&destinations=" + destLat + "," + destLng;

			urlPath = urlPath
					+ "&client="
					+ mCxt.getString(R.string.sender_id);
			url = new URL(urlPath);

			RequestSigner signer = new RequestSigner();

			url = new URL(signer.signUrl(mCxt, url));

			outputString = HttpHelper.fetchPlain(url);

			JSONObject jsonObject = new JSONObject(outputString);

			String status = jsonObject.getString("status");

			// On "OK" the whole reply is mapped by Gson. Any other status yields an object
			// carrying only error_message, and a missing error_message throws into the catch
			// block, which stores the exception message instead. Callers should therefore check
			// the error field.
			if (status.equalsIgnoreCase("OK")) {
				distanceResponseObject = gson.fromJson(outputString, new TypeToken<DistanceMatrixResponse>() {
				}.getType());

			} else {
				DistanceMatrixResponse distanceErrorObject = new DistanceMatrixResponse();
				distanceErrorObject.setError(jsonObject
						.getString("error_message"));
				return distanceErrorObject;
			}

		} catch (Exception e) {
			e.printStackTrace();
			DistanceMatrixResponse distanceErrorObject = new DistanceMatrixResponse();
			distanceErrorObject.setError(e.getMessage());
			return distanceErrorObject;

		}

		return distanceResponseObject;
	}

	@Override
	public Location getLatLongFromAddress(Context mCxt, String address, String googleAPIKey) {

		URL url = null;
		// Returns null on every failure, unlike the string methods here, which return "".
		Location location = new Location("");
		try {
			// The whole address is escaped, so "&", "#" or "+" in it stay part of the address. A
			// null address fails like any other error below.
			String empQueryAddress = URLEncoder.encode(address, "UTF-8");

			String urlPath = "https://maps.google.com/maps/api/geocode/json?address="
					+ empQueryAddress + "&sensor=false";
			urlPath = urlPath
					+ "&client="
					+ mCxt.getString(R.string.sender_id);

			url = new URL( urlPath);

			RequestSigner signer = new RequestSigner();

			url = new URL(signer.signUrl(mCxt, url));

			String outputString = HttpHelper.getForm(url);
			JSONObject jsonObject = new JSONObject(outputString);
			// Reads results[0].geometry.location. The path is walked twice, once for latitude and
			// once for longitude.
			location.setLatitude(((JSONArray) jsonObject.get("results"))
					.getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lat"));
			location.setLongitude(((JSONArray) jsonObject.get("results"))
					.getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lng"));

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

		return location;
	}

	@Override
	public String getRegistrationDetails(String mobileNumber) {
		String outputString = "";
		try {
			// On the non-vendor backend the OTP request goes to a fixed path that ignores baseUrl
			// and sends no bearer token.
			String jsonText = RequestJson.mobileNumberJson(mobileNumber);
			String path = "";
			if (ApiUrls.baseUrl.equals("https://carbooking.example/CarHire-Vendor/api/")) {
				path = ApiUrls.baseUrl
						+ TripConstants.otpForDriverVerificationAction;

				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				path = "https://driver-api.example/zuulcsp/cpdriver/GenerateOTP";
				outputString = HttpHelper.postJson(mContext, path, jsonText);
			}
			// Both the chosen path and the raw reply go to the error log on every call.
			Log.e("dkd", "dkd URL=" + path);
			Log.e("dkd", "dkd outputString=" + outputString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputString;
	}

	@Override
	public String getStartEndTripOTP(String mobileNumber, String travelID) {
		String outputString = "";

		try {

			// Both backends get the same body. The non-vendor branch replaces the path with
			// resendOtpPath before posting.
			String jsonText = RequestJson.travelIdJson(travelID);

			String path = ApiUrls.baseUrl + TripConstants.startAndEndOtpPath;
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				path = ApiUrls.baseUrl + TripConstants.resendOtpPath;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return outputString;

	}

	@Override
	public void init() {
		// Only delegates to the superclass setup and adds no state of its own.
		super.init();

	}

	@Override
	public String logoutUser(String unused) {
		// The parameter is never read. When baseUrl is not the driver API base, no request is made
		// and "" is returned.
		String outputString = "";
		try {
			String jsonText = RequestJson.mobileNumberBody();
			// Matched ignoring case, then posted to a path built from the literal base rather than
			// from baseUrl.
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://driver-api.example/api/CORP_NC_Driver/1.0.0/")) {
				String path = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/"
						+ TripConstants.logOutPath;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("dkd", "dkd logoutUser outputString-" + outputString);

		return outputString;
	}

	@Override
	public String updateEndJourneyStatus(String travelID, String travelEndLatLong,
			String status, String totalKm) {
		String outputString = "";
		try {

			// The body is built before the branch, so both backends send the same end-journey
			// JSON.
			String jsonText = RequestJson.endJourneyJson(travelID, travelEndLatLong,
					status, totalKm);
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
				String path = ApiUrls.baseUrl + TripConstants.endJourneyAction;
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				String path = ApiUrls.baseUrl + TripConstants.endJourneyPath;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return outputString;
	}

	@Override
	public String updateLocationRPool(String latLong) {
		String outputString = "";
		try {
			// The body embeds the current token and is built even when the branch below skips the
			// request. The target is ApiUrls.currentLocationUrl, not a path under baseUrl.
			String jsonText = RequestJson.endLocationJson(latLong,
					RequestJson.getToken());
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://driver-api.example/api/CORP_NC_Driver/1.0.0/")) {
				String path = ApiUrls.currentLocationUrl;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outputString;
	}

	@Override
	public String updateStartJourneyStatus(String travelID,
			String travelStartLatLong, String status) {
		String outputString = "";

		try {

			// Mirrors updateEndJourneyStatus: the same body is sent to startJourneyAction on the
			// vendor backend or startJourneyPath with a bearer token otherwise.
			String jsonText = RequestJson.startJourneyJson(travelID,
					travelStartLatLong, status);
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
				String path = ApiUrls.baseUrl
						+ TripConstants.startJourneyAction;
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				String path = ApiUrls.baseUrl + TripConstants.startJourneyPath;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return outputString;
	}

	@Override

	public String uploadJourneyDocuments(String tripId, String travelID,
			String data) {
		String outputString = "";

		try {

			// Has no backend branch, so the encrypted-text post is used whatever baseUrl holds.
			String path = ApiUrls.baseUrl + TripConstants.saveDocumentPath;
			String jsonString = RequestJson.uploadJourneyDocJson(tripId,
					travelID, data);

			outputString = HttpHelper
					.postEncryptedText(mContext, path, jsonString);

		} catch (Exception e) {
			e.printStackTrace();

			return "";

		}

		return outputString;
	}

	@Override
	public String uploadJourneyDocumentsRPool(String travelID, String tripId,
			Bitmap image) {
		String outputString = "";

		try {
			// The bitmap is handed to HttpHelper.uploadImage together with travelID and the
			// current token. The tripId argument is not passed on.
			String path = ApiUrls.uploadFileUrl;
			outputString = HttpHelper.uploadImage(mContext, path, image,
					travelID, RequestJson.getToken());

		} catch (Exception e) {
			e.printStackTrace();

			return "";

		}

		return outputString;
	}

	@Override
	public String verifyDriverRegistrationOTP(String mobileNumber, String otp) {
		String outputString = "";
		try {

			// The URL log below prints an empty path because it runs before path is set.
			String jsonText = RequestJson.otpJson(mobileNumber, otp);
			String path = "";
			Log.e("dkd", "dkd URL=" + path);
			// This branch leaves baseUrl as it is. Any other base value is replaced with the
			// driver API base, and the replacement stays even if the post then fails.
			if (ApiUrls.baseUrl.equals("https://carbooking.example/CarHire-Vendor/api/")) {
				ApiUrls.baseUrl = "https://carbooking.example/CarHire-Vendor/api/";
				path = ApiUrls.baseUrl
						+ TripConstants.driverVerificationByOtpPath;
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				// From here on, every baseUrl-based method in this class takes its non-vendor
				// branch.
				ApiUrls.baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
				path = ApiUrls.baseUrl
						+ TripConstants.otpVerificationAction;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
			Log.e("dkd", "dkd outputString=" + outputString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("dkd", "dkd outputString=" + outputString);

		return outputString;
	}

	@Override
	public String verifyEndTripOTP(String travelID, String endOtp,
			String status, String tripEndLatLong, String totalKm) {
		String outputString = "";
		try {

			String jsonText = RequestJson.endTripJson(travelID,
					endOtp, status, tripEndLatLong, totalKm);
			// When the reply fails, outputString is reset to "" and the logging below still runs.
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
				String path = ApiUrls.baseUrl
						+ TripConstants.verifyEndOtpPath;
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				String path = ApiUrls.baseUrl + TripConstants.endOtpPath;
				Log.e("dkd", "dkd verifyEndTripOTP URL-" + path);
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}

		} catch (Exception e) {
			e.printStackTrace();
			outputString = "";

		}
		Log.e("dkd", "dkd verifyEndTripOTP outputString-" + outputString);
		return outputString;

	}

	@Override
	public String verifyStartTripOTP(String travelID, String startOtp,
			String status, String tripStartLatLong) {
		String outputString = "";
		try {
			// Both branches build the same body. The non-vendor branch posts to a fixed driver API
			// base instead of baseUrl.
			if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
				String jsonText = RequestJson.startTripJson(travelID,
						startOtp, status, tripStartLatLong);
				String path = ApiUrls.baseUrl
						+ TripConstants.verifyStartOtpPath;
				outputString = HttpHelper.postEncryptedText(mContext, path,
						jsonText);
			} else {
				String jsonText = RequestJson.startTripJson(travelID,
						startOtp, status, tripStartLatLong);
				String path = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/"
						+ TripConstants.startOtpPath;
				outputString = HttpHelper.postJsonWithBearer(mContext, path,
						jsonText, RequestJson.getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";

		}

		return outputString;
	}
}
