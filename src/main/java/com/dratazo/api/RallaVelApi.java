/*
 * A static client for the backend. Each endpoint method builds its parameters with ParamsBuilder,
 * captures the expected ApiResponse payload type with a TypeReference, and hands both to a
 * transport helper. GET requests send the encrypted JSON as query parameter p, while form and
 * multipart POSTs send the encrypted string as header p. Offer and exchange POSTs encrypt a
 * protobuf message, Base64-encode it, and also place it in header p. Each helper returns null
 * without sending anything when encryption fails; otherwise it returns the result of
 * HttpClient.execute, with GsonConverter parsing the body into the given type.
 */
package com.dratazo.api;

import android.content.Context;
import android.text.TextUtils;

import com.dratazo.common.convert.GsonConverter;
import com.dratazo.common.emulator.VpnDetector;
import com.dratazo.common.net.HttpClient.HttpRequest;
import com.dratazo.common.net.HttpClient.HttpRequest.HttpMethod;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.net.HttpClient;
import com.dratazo.common.net.HttpClientFactory;
import com.dratazo.common.util.AesUtil;
import com.dratazo.common.util.Base64Util;
import com.dratazo.common.util.TypeReference;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.model.ActionInfo;
import com.dratazo.model.ApiResponse;
import com.dratazo.model.AppConfig;
import com.dratazo.model.ExchangeGroup;
import com.dratazo.model.ImageFile;
import com.dratazo.model.Income;
import com.dratazo.model.IndexTask;
import com.dratazo.model.InviteInfo;
import com.dratazo.model.NotifyMessage;
import com.dratazo.model.Offer;
import com.dratazo.model.OfferDetail;
import com.dratazo.model.PageResult;
import com.dratazo.model.PriceInfo;
import com.dratazo.model.SelectionConfig;
import com.dratazo.model.TaskProgress;
import com.dratazo.model.TaskRewards;
import com.dratazo.model.UpdateInfo;
import com.dratazo.model.User;
import com.dratazo.model.Withdrawal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class RallaVelApi {

	/**
	 * Both values are read once, from system properties, when the class initializes; setting the
	 * property afterwards has no effect on any URL or key.
	 */
	private static final String APP_SECRET = System.getProperty("rallavel.api.secret", "YOUR_SECRET_KEY");
	private static final String API_ENDPOINT = System.getProperty("rallavel.api.endpoint", "https://api-backend.example");

	// Offer list
	private static final String URL_OFFER_LIST = API_ENDPOINT
			+ "/api/v1/offers";

	public static HttpResponse fetchOffers(Context context, String gaid,
			int platform, int page, int count) {
		// withGaid runs before withFullParams, and withFullParams never sets gaid, so the caller's
		// value (or the device value if it is empty) is kept.
		ParamsBuilder builder = new ParamsBuilder(context).withGaid(gaid)
				.withPlatformMode(platform).withPage(page).withCount(count)
				.withFullParams();
		String queryParams = builder.toQueryString();

		// The anonymous subclass preserves the full generic type, ApiResponse of PageResult of
		// Offer, so GsonConverter can parse nested generics that a plain class literal would
		// erase.
		Type type = new TypeReference<ApiResponse<PageResult<Offer>>>() {
		}.getType();
		return getEncrypted(URL_OFFER_LIST, queryParams, type);
	}

	// Offer detail
	private static final String URL_OFFER_DETAIL = API_ENDPOINT
			+ "/api/v1/offer/%s";

	public static HttpResponse fetchOffer(Context context, int offerId,
			String gaid) {
		// The offer id travels both in the encrypted parameters and in the URL path.
		ParamsBuilder builder = new ParamsBuilder(context).withGaid(gaid)
				.put("offer_id", String.valueOf(offerId)).withFullParams();
		String queryParams = builder.toQueryString();

		// %s formats the int directly, so offerId 42 yields a path ending in /offer/42.
		String url = String.format(URL_OFFER_DETAIL, offerId);
		Type type = new TypeReference<ApiResponse<OfferDetail>>() {
		}.getType();
		return getEncrypted(url, queryParams, type);
	}

	// Screen ads
	private static final String URL_SCREEN_ADS = API_ENDPOINT
			+ "/api/v1/screen_ads";

	public static HttpResponse fetchScreenAds(Context context, int count,
			String gaid) {
		// put("count", ...) stores the same key that withCount would.
		ParamsBuilder builder = new ParamsBuilder(context).withGaid(gaid)
				.put("count", String.valueOf(count)).withFullParams();
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<ArrayList<Offer>>>() {
		}.getType();
		return getEncrypted(URL_SCREEN_ADS, queryParams, type);
	}

	// Offer accept
	private static final String URL_OFFER_ACCEPT = API_ENDPOINT
			+ "/api/v1/offer/%s/accept";

	public static HttpResponse acceptOffer(Context context, int offerId,
			int platform, String gaid) {
		ParamsBuilder builder = new ParamsBuilder(context);
		// The platform argument is passed as buildOfferParams' action parameter, so the protobuf
		// action field carries the platform value.
		byte[] packed = builder.buildOfferParams(context, gaid, offerId,
				platform);

		String url = String.format(URL_OFFER_ACCEPT, offerId);
		Type type = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedBytes(url, packed, type);
	}

	// Offer finish
	private static final String URL_OFFER_FINISH = API_ENDPOINT
			+ "/api/v1/offer/%s/finish";

	public static HttpResponse finishOffer(Context context, int offerId,
			int platform, String gaid) {
		// Builds the same packed body as acceptOffer; only the URL and the expected Income
		// response differ.
		ParamsBuilder builder = new ParamsBuilder(context);
		byte[] packed = builder.buildOfferParams(context, gaid, offerId,
				platform);

		String url = String.format(URL_OFFER_FINISH, offerId);
		Type type = new TypeReference<ApiResponse<Income>>() {
		}.getType();
		return postEncryptedBytes(url, packed, type);
	}

	// Exchange submit
	private static final String URL_EXCHANGE_SUBMIT = API_ENDPOINT
			+ "/api/v1/exchange";

	public static HttpResponse submitExchange(Context context, int exchangeId,
			int amount, String ea, String payment) {
		ParamsBuilder builder = new ParamsBuilder(context);
		// exchangeId fills the protobuf et field, and payment fills the sku field.
		byte[] packed = builder.buildExchangeParams(context, exchangeId,
				amount, ea, payment);

		Type type = new TypeReference<ApiResponse<PriceInfo>>() {
		}.getType();
		return postEncryptedBytes(URL_EXCHANGE_SUBMIT, packed, type);
	}

	// Transactions
	private static final String URL_TRANSACTIONS = API_ENDPOINT
			+ "/api/v1/transactions";

	public static HttpResponse fetchTransactions(Context context, int type,
			int page, int count) {
		// type, page and count are added after the base params; none of them collides with a base
		// key, so nothing is overwritten.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("type", String.valueOf(type)).withPage(page)
				.withCount(count);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<PageResult<Withdrawal>>>() {
		}.getType();
		return getEncrypted(URL_TRANSACTIONS, queryParams, t);
	}

	// Notifications
	private static final String URL_NOTIFICATIONS = API_ENDPOINT
			+ "/api/v1/notifications";

	public static HttpResponse fetchNotifications(Context context, int status,
			int page, int count) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("st", String.valueOf(status)).withPage(page)
				.withCount(count);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<PageResult<NotifyMessage>>>() {
		}.getType();
		return getEncrypted(URL_NOTIFICATIONS, queryParams, t);
	}

	// latest notification
	private static final String URL_NOTIFICATION_NEWEST = API_ENDPOINT
			+ "/api/v1/notification/newest";

	public static HttpResponse fetchNewNotifications(Context context,
			int status, long lastId, int count) {
		// Paging here is by the last seen id, sent as nid, rather than by page number.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("st", String.valueOf(status))
				.put("nid", String.valueOf(lastId)).withCount(count);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<PageResult<NotifyMessage>>>() {
		}.getType();
		return getEncrypted(URL_NOTIFICATION_NEWEST, queryParams, t);
	}

	// mark notification read
	private static final String URL_NOTIFICATION_READ = API_ENDPOINT
			+ "/api/v1/notification/mark_as_read";

	public static HttpResponse markNotificationsRead(Context context,
			List<Long> ids) {
		StringBuilder builder = new StringBuilder();
		// Joins the ids with commas and no trailing comma: the loop stops one short, and the last
		// id is appended separately. For example, [3, 5, 9] becomes "3,5,9". A null or empty list
		// leaves nids as the empty string.
		if (ids != null && ids.size() > 0) {
			for (int i = 0; i < ids.size() - 1; i++) {
				builder.append(String.valueOf(ids.get(i))).append(",");
			}
			builder.append(ids.get(ids.size() - 1));
		}
		ParamsBuilder paramsBuilder = new ParamsBuilder(context).withBaseParams()
				.put("nids", builder.toString());
		String queryParams = paramsBuilder.toQueryString();

		Type t = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_NOTIFICATION_READ, queryParams, t);
	}

	// track inviter
	private static final String URL_TRACK_INVITER = API_ENDPOINT
			+ "/api/v1/inviter/track";

	public static HttpResponse trackInviter(Context context, String uid) {
		// uid is sent next to the base params, and the call is a form POST whose expected payload
		// is Object.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("uid", uid);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_TRACK_INVITER, queryParams, t);
	}

	// inviter info
	private static final String URL_INVITER_INFO = API_ENDPOINT
			+ "/api/v1/inviter/info";

	public static HttpResponse fetchInviterInfo(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams();
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<InviteInfo>>() {
		}.getType();
		return getEncrypted(URL_INVITER_INFO, queryParams, t);
	}

	// newbie status
	private static final String URL_NEWBIE_STATUS = API_ENDPOINT
			+ "/api/v1/newbie/status";

	public static HttpResponse fetchNewbieStatus(Context context) {
		// withFullParams sets no gaid, so the trailing withGaid(null) adds the device's value.
		ParamsBuilder builder = new ParamsBuilder(context).withFullParams()
				.withGaid(null);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<TaskProgress>>() {
		}.getType();
		return getEncrypted(URL_NEWBIE_STATUS, queryParams, t);
	}

	// account register
	private static final String URL_ACCOUNT_REGISTER = API_ENDPOINT
			+ "/api/v2/account/register";

	public static HttpResponse registerAccount(Context context) {
		// Combines base params, battery and emulator fields, and the device gaid, and sends them
		// all as a header POST.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withBatteryInfo().withGaid(null);
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<User>>() {
		}.getType();
		return postEncryptedForm(URL_ACCOUNT_REGISTER, queryParams, t);
	}

	// account info
	private static final String URL_ACCOUNT_INFO = API_ENDPOINT
			+ "/api/v1/account/info";

	public static HttpResponse fetchAccountInfo(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context)
				.withBaseParams()
				.put("vpn",
						String.format("%s", VpnDetector.isVpnActive() ? 1 : 0));
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<User>>() {
		}.getType();
		return getEncrypted(URL_ACCOUNT_INFO, queryParams, t);
	}

	// update field
	public static HttpResponse updateAccountField(Context context, String tag,
			String value) {
		// A null or empty tag returns null without any request, so callers must handle null as
		// well as a response.
		if (TextUtils.isEmpty(tag))
			return null;
		Map<String, String> map = new HashMap<String, String>();
		map.put(tag, value);
		return updateAccount(context, map);
	}

	// update account
	private static final String URL_ACCOUNT_UPDATE = API_ENDPOINT
			+ "/api/v1/account/update";

	public static HttpResponse updateAccount(Context context,
			Map<String, String> map) {
		ParamsBuilder builder = new ParamsBuilder(context);
		// map must be non-null because entrySet is called on it directly.
		Iterator<Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			builder.put(entry.getKey(), entry.getValue());
		}

		// Caller entries are put first, so withBaseParams then overwrites any caller key named
		// imei, anid, vc, a, b or c.
		String queryParams = builder.withBaseParams().toQueryString();

		Type t = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_ACCOUNT_UPDATE, queryParams, t);
	}

	// Exchange types
	private static final String URL_EXCHANGE_TYPES = API_ENDPOINT
			+ "/api/v1/exchange/types";

	public static HttpResponse fetchExchangeTypes(Context context) {
		AppPreferences appPrefs = new AppPreferences(context);
		// The country code comes from preferences, and the locale from LocaleInfo.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withLocale(null).put("ct", appPrefs.getCountryCode());
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<ExchangeGroup>>() {
		}.getType();
		return getEncrypted(URL_EXCHANGE_TYPES, queryParams, t);
	}

	// Inviter QR url
	private static final String URL_INVITER_QR = API_ENDPOINT
			+ "/api/v1/inviter/qr_code";

	public static String buildInviterQrUrl(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams();
		String queryParams = builder.toQueryString();
		// Sends no request and returns a URL string; the encrypted parameters are appended as p
		// exactly as encryptString returns them, and on encryption failure the string "null" is
		// appended.
		return URL_INVITER_QR + "?p=" + encryptString(queryParams);
	}

	// finish guide
	private static final String URL_FINISH_GUIDE = API_ENDPOINT
			+ "/api/v1/newbie/finish_guide";

	public static HttpResponse finishGuide(Context context, int step) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("step", String.valueOf(step));
		String queryParams = builder.toQueryString();

		Type t = new TypeReference<ApiResponse<Income>>() {
		}.getType();
		return postEncryptedForm(URL_FINISH_GUIDE, queryParams, t);
	}

	// index tasks
	private static final String URL_INDEX_TASKS = API_ENDPOINT
			+ "/api/v1/index_tasks";

	public static HttpResponse fetchIndexTasks(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withLocale(null);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<List<IndexTask>>>() {
		}.getType();
		return getEncrypted(URL_INDEX_TASKS, queryParams, type);
	}

	// daily sign
	private static final String URL_DAILY_SIGN = API_ENDPOINT
			+ "/api/v2/task/daily_sign";

	public static HttpResponse submitDailySign(Context context) {
		// Sends the same parameter set as submitDailyShare; only the URL differs.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withBatteryInfo().withGaid(null);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<Income>>() {
		}.getType();
		return postEncryptedForm(URL_DAILY_SIGN, queryParams, type);
	}

	// daily share
	private static final String URL_DAILY_SHARE = API_ENDPOINT
			+ "/api/v2/task/daily_share";

	public static HttpResponse submitDailyShare(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withBatteryInfo().withGaid(null);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<Income>>() {
		}.getType();
		return postEncryptedForm(URL_DAILY_SHARE, queryParams, type);
	}

	// preset
	private static final String URL_PRESET = API_ENDPOINT + "/api/v1/preset";

	public static HttpResponse fetchPreset(Context context, int version) {
		// data_version carries the caller's config version number.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams().put(
				"data_version", String.valueOf(version));
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<AppConfig>>() {
		}.getType();
		return getEncrypted(URL_PRESET, queryParams, type);
	}

	// guide status
	private static final String URL_GUIDE_STATUS = API_ENDPOINT
			+ "/api/v1/newbie/guide_status";

	public static HttpResponse fetchGuideStatus(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams();
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<TaskRewards>>() {
		}.getType();
		return getEncrypted(URL_GUIDE_STATUS, queryParams, type);
	}

	// share url
	private static final String URL_SHARE_REDIRECT = API_ENDPOINT
			+ "/api/v1/share/redirect?invite_id=%s&source=%s";

	/**
	 * Needs no Context and sends no request; inviterId and source are formatted into the query
	 * string without any encoding.
	 */
	public static String buildShareUrl(long inviterId, String source) {
		return String.format(URL_SHARE_REDIRECT, String.valueOf(inviterId),
				source);
	}

	// slide right task
	private static final String URL_SLIDE_RIGHT = API_ENDPOINT
			+ "/api/v1/task/slide_right";

	public static HttpResponse slideRightTask(Context context) {
		// Starts from the full params rather than the base ones, then adds battery data and gaid;
		// the expected payload is an Integer.
		ParamsBuilder builder = new ParamsBuilder(context).withFullParams()
				.withBatteryInfo().withGaid(null);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<Integer>>() {
		}.getType();
		return postEncryptedForm(URL_SLIDE_RIGHT, queryParams, type);
	}

	// support countries
	private static final String URL_SUPPORT_COUNTRIES = API_ENDPOINT
			+ "/api/v1/support_countries";

	public static HttpResponse fetchSupportCountries(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.withLocale(null);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<SelectionConfig>>() {
		}.getType();
		return getEncrypted(URL_SUPPORT_COUNTRIES, queryParams, type);
	}

	// app update
	private static final String URL_APP_UPDATE = API_ENDPOINT
			+ "/api/v1/app_update";

	public static HttpResponse fetchAppUpdate(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context);
		String pkgName = context.getPackageName();
		// The app's own package name is sent as pn.
		String queryParams = builder.withBaseParams().put("pn", pkgName)
				.toQueryString();

		Type type = new TypeReference<ApiResponse<UpdateInfo>>() {
		}.getType();
		return getEncrypted(URL_APP_UPDATE, queryParams, type);
	}

	// facebook login
	private static final String URL_FACEBOOK_LOGIN = API_ENDPOINT
			+ "/api/v1/account/sso_login/facebook";

	public static HttpResponse loginWithFacebook(Context context,
			String userId, String accessToken) {
		// The caller's account id and access token go out as uid and token, inside the encrypted
		// header.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("uid", userId).put("token", accessToken);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_FACEBOOK_LOGIN, queryParams, type);
	}

	// google plus login
	private static final String URL_GOOGLE_PLUS_LOGIN = API_ENDPOINT
			+ "/api/v1/account/sso_login/google_plus";

	public static HttpResponse loginWithGooglePlus(Context context,
			String userId, String accessToken) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("uid", userId).put("token", accessToken);
		String queryParams = builder.toQueryString();

		Type type = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_GOOGLE_PLUS_LOGIN, queryParams, type);
	}

	// send email
	private static final String URL_SEND_EMAIL = API_ENDPOINT
			+ "/api/v1/account/send_verification_email";

	// send verification code to email
	public static HttpResponse sendVerificationEmail(Context context,
			String email) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("email", email);
		String params = builder.toQueryString();
		Type type = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_SEND_EMAIL, params, type);
	}

	// verify email code
	private static final String URL_VERIFY_EMAIL_CODE = API_ENDPOINT
			+ "/api/v1/account/verify_email_code";

	public static HttpResponse verifyEmailCode(Context context, String code,
			String email) {
		// Sends both the code and the email, so the pair is checked together.
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams()
				.put("code", code).put("email", email);
		String params = builder.toQueryString();
		Type type = new TypeReference<ApiResponse<Object>>() {
		}.getType();
		return postEncryptedForm(URL_VERIFY_EMAIL_CODE, params, type);
	}

	// upload avatar
	private static final String URL_UPLOAD_AVATAR = API_ENDPOINT
			+ "/api/v1/account/upload_avatar";

	public static HttpResponse uploadAvatar(Context context, String path) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams();
		String params = builder.toQueryString();
		// A single file part keyed avatar, built from the given file path.
		HashMap<String, ImageFile> files = new HashMap<String, ImageFile>();
		files.put("avatar", new ImageFile(path));
		Type type = new TypeReference<ApiResponse<User>>() {
		}.getType();
		return postEncryptedMultipart(URL_UPLOAD_AVATAR, params, files, type);
	}

	// app banners
	private static final String URL_APP_BANNERS = API_ENDPOINT + "/api/v1/banners";
	public static HttpResponse fetchBanners(Context context) {
		ParamsBuilder builder = new ParamsBuilder(context).withBaseParams();
		String params = builder.toQueryString();
		Type type = new TypeReference<ApiResponse<ArrayList<ActionInfo>>>(){}.getType();
		return getEncrypted(URL_APP_BANNERS, params, type);
	}

	/**
	 * The raw bytes are encrypted and Base64-encoded, then sent only in header p; no query
	 * parameters are added.
	 */
	public static HttpResponse postEncryptedBytes(String url, byte[] data,
			Type type) {
		String encoded = encryptBytes(data);
		if (encoded == null)
			return null;

		HttpRequest request = new HttpRequest();
		request.setUrl(url);
		request.setMethod(HttpMethod.POST);
		request.setCallback(new GsonConverter(type));
		request.addHeader("p", encoded);

		HttpClient httpClient = HttpClientFactory.create();
		return httpClient.execute(request);
	}

	/**
	 * Identical to postEncryptedBytes except that the input is a string encrypted by
	 * encryptString.
	 */
	public static HttpResponse postEncryptedForm(String url, String data,
			Type type) {
		String encoded = encryptString(data);
		if (encoded == null)
			return null;

		HttpRequest request = new HttpRequest();
		request.setUrl(url);
		request.setMethod(HttpMethod.POST);
		request.setCallback(new GsonConverter(type));
		request.addHeader("p", encoded);

		HttpClient httpClient = HttpClientFactory.create();
		return httpClient.execute(request);
	}

	public static HttpResponse postEncryptedMultipart(String url, String data,
			HashMap<String, ImageFile> files, Type type) {
		String encoded = encryptString(data);
		if (encoded == null)
			return null;

		HttpRequest request = new HttpRequest();
		request.setUrl(url);
		request.setMethod(HttpMethod.POST);
		request.setCallback(new GsonConverter(type));
		request.addHeader("p", encoded);
		// The files are added to the same request that carries the encrypted header.
		request.addFiles(files);

		HttpClient httpClient = HttpClientFactory.create();
		return httpClient.execute(request);
	}

	public static HttpResponse getEncrypted(String url, String queryParams,
			Type type) {
		String encoded = encryptString(queryParams);
		if (encoded == null)
			return null;
		HttpRequest request = new HttpRequest();
		request.setUrl(url);
		request.setMethod(HttpMethod.GET);
		request.setCallback(new GsonConverter(type));
		// Only the single p parameter is added, so all parameters reach the server inside the
		// encrypted value.
		request.addQueryParam("p", encoded);

		HttpClient httpClient = HttpClientFactory.create();
		return httpClient.execute(request);
	}

	/**
	 * Any exception from AesUtil is printed and swallowed, and null is returned; each request
	 * helper checks for that null and skips the call.
	 */
	public final static String encryptString(String text) {
		try {
			return AesUtil.encryptHex(text, APP_SECRET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Failure handling is the same as encryptString; on success, the raw encrypted bytes are
	 * Base64-encoded.
	 */
	private static final String encryptBytes(byte[] bytes) {
		try {
			byte[] enc = AesUtil.encrypt(bytes, APP_SECRET);
			return Base64Util.encode(enc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
