/*
 * Collects request parameters into a string map and serializes the map to JSON with toQueryString.
 * When a caller passes an empty value, the device and locale fields are filled from LocaleInfo
 * instead. Each with method stores one or more keys and returns the same builder, so calls chain,
 * and a later call for the same key replaces the earlier value. withBaseParams and withFullParams
 * are shorthand chains of those methods that also add a fresh a/b/c triple. buildOfferParams and
 * buildExchangeParams do not use the map; they pack protobuf messages into bytes instead.
 */
package com.dratazo.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.device.info.DeviceInfo;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.common.emulator.EmulatorDetector;
import com.dratazo.common.util.AppVersionInfo;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.proto.Params;

import java.util.HashMap;
import java.util.Map;

public class ParamsBuilder {

	/**
	 * Keyed by short wire names such as vc, ov, lc and nt; a repeated put for the same key
	 * overwrites the earlier value.
	 */
	private Map<String, String> params;

	/**
	 * Used for the LocaleInfo lookups, the version code, the system-app check and the battery
	 * broadcast.
	 */
	private Context context;
	public ParamsBuilder(Context context) {
		this.context = context;
		params = new HashMap<String, String>();
	}

	public ParamsBuilder withImei(String imei) {
		// TextUtils.isEmpty treats both null and "" as empty, so passing null asks for the
		// device's own value; the with methods below that take a String follow the same pattern.
		if (TextUtils.isEmpty(imei)) {
			imei = LocaleInfo.getImei(context);
		}

		params.put("imei", imei);
		return this;
	}

	public ParamsBuilder withVersionCode(int versionCode) {
		params.put("vc", String.valueOf(versionCode));
		return this;
	}

	public ParamsBuilder withAnid(String anid) {
		if (TextUtils.isEmpty(anid)) {
			anid = LocaleInfo.getAnid(context);
		}

		params.put("anid", anid);
		return this;
	}

	public ParamsBuilder withDid(String did) {
		if (TextUtils.isEmpty(did)) {
			did = LocaleInfo.getDid(context);
		}

		params.put("did", did);
		return this;
	}

	public ParamsBuilder withGaid(String gaid) {
		if (TextUtils.isEmpty(gaid)) {
			gaid = LocaleInfo.getGaid(context);
		}

		params.put("gaid", gaid);
		return this;
	}

	public ParamsBuilder withOsVersion(String osVersion) {
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = LocaleInfo.getOsVersion();
		}

		params.put("ov", osVersion);
		return this;
	}

	public ParamsBuilder withLocale(String locale) {
		if (TextUtils.isEmpty(locale)) {
			locale = LocaleInfo.getLocale(context);
		}

		params.put("lc", locale);
		return this;
	}

	public ParamsBuilder withMcc(String mcc) {
		if (TextUtils.isEmpty(mcc)) {
			mcc = LocaleInfo.getMcc(context);
		}

		params.put("mcc", mcc);
		return this;
	}

	public ParamsBuilder withNetworkType(String nt) {
		if (TextUtils.isEmpty(nt)) {
			nt = LocaleInfo.getNetworkType(context);
		}

		params.put("nt", nt);
		return this;
	}

	public ParamsBuilder withPlatformMode(int platform) {
		params.put("pm", String.valueOf(platform));
		return this;
	}

	public ParamsBuilder withPage(int page) {
		params.put("page", String.valueOf(page));
		return this;
	}

	public ParamsBuilder withCount(int count) {
		params.put("count", String.valueOf(count));
		return this;
	}

	/**
	 * Stores the value exactly as given, with no fallback, so a null value is stored as null.
	 */
	public ParamsBuilder put(String key, String value) {
		params.put(key, value);
		return this;
	}

	public ParamsBuilder withSignature() {
		// Each call draws a new triple, so calling it twice replaces a, b and c with new values.
		int[] sigArr = randomSignatureParts();
		params.put("a", String.valueOf(sigArr[0]));
		params.put("b", String.valueOf(sigArr[1]));
		params.put("c", String.valueOf(sigArr[2]));
		return this;
	}

	private static int[] randomSignatureParts() {
		// The mask is a positive constant, so the masked value fits in an int and a is never
		// negative after the cast.
		int a = (int) (System.currentTimeMillis() & 268435455L);
		// Math.random returns a value in [0, 1), so b falls in 1..1000 and the modulus below never
		// divides by zero.
		int b = (int) (Math.random() * 1000.0 + 1.0);
		// c ties the three values together; for example, a = 1000 and b = 7 give c = 6.
		int c = a % b;
		return new int[] { a, b, c };
	}

	public ParamsBuilder withBatteryInfo() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver registers nothing and returns the current sticky
		// battery-changed intent, so the values read below are a one-time snapshot.
		Intent battery = context.registerReceiver(null, filter);

		// If an extra is absent, level and plugged default to 0 and status falls back to
		// BATTERY_STATUS_UNKNOWN.
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		// Flags are sent as "1" or "0"; em carries the stored emulator check result converted to a
		// string.
		params.put("sys", DeviceInfo.isSystemApp(context) ? "1" : "0");
		params.put("bs", String.valueOf(status));
		params.put("ps", String.valueOf(plugged));
		params.put("bp", String.valueOf(level));
		params.put("em", String.valueOf(EmulatorDetector.loadCheckResult(context)));

		return this;
	}

	/**
	 * Contains the following parameters imei, anid, vc, a, b, c
	 */
	public ParamsBuilder withBaseParams() {
		// Each null argument makes the corresponding method fetch the device's value; gaid, ov,
		// lc, mcc and nt are not added here.
		return withImei(null).withAnid(null)
				.withVersionCode(AppVersionInfo.getVersionCode(context))
				.withSignature();
	}

	/**
	 * Contains the following parameters imei, anid, did, ov, lc, mcc, nt, vc,
	 * a, b, c
	 */
	public ParamsBuilder withFullParams() {
		return withImei(null).withAnid(null).withDid(null).withOsVersion(null)
				.withLocale(null).withMcc(null).withNetworkType(null)
				.withVersionCode(AppVersionInfo.getVersionCode(context))
				.withSignature();
	}

	/**
	 * The result is JSON produced by JsonUtil, not a URL query; RallaVelApi encrypts this string
	 * before sending it.
	 */
	public String toQueryString() {
		return JsonUtil.mapToJson(params);
	}

	/**
	 * The context parameter shadows the field and is used for every lookup here. Every field is
	 * read fresh from LocaleInfo except gaid, which uses the argument unless it is empty. nt goes
	 * through Integer.valueOf, so the network type must be numeric text.
	 */
	public byte[] buildOfferParams(Context context, String gaid, int offerId,
			int action) {
		Params.OfferParams.Builder builder = Params.OfferParams.newBuilder();

		int[] sigArr = randomSignatureParts();
		builder.setImei(LocaleInfo.getImei(context))
				.setAnid(LocaleInfo.getAnid(context))
				.setDid(LocaleInfo.getDid(context))
				.setGaid(TextUtils.isEmpty(gaid) ? LocaleInfo.getGaid(context)
						: gaid).setOv(LocaleInfo.getOsVersion())
				.setLc(LocaleInfo.getLocale(context))
				.setMcc(LocaleInfo.getMcc(context))
				.setNt(Integer.valueOf(LocaleInfo.getNetworkType(context)))
				.setOfferId(offerId).setA(sigArr[0]).setB(sigArr[1])
				.setC(sigArr[2]).setVc(AppVersionInfo.getVersionCode(context))
				.setAction(action);

		// The local params shadows the map field; the map is left untouched by this method.
		Params.OfferParams params = builder.build();
		return params.toByteArray();
	}

	public byte[] buildExchangeParams(Context context, int et, int amount,
			String ea, String sku) {
		// Unlike the other fields, the country code comes from stored preferences rather than from
		// LocaleInfo.
		AppPreferences appPrefs = new AppPreferences(context);

		Params.ExchangeParams.Builder builder = Params.ExchangeParams.newBuilder();

		int[] sigArr = randomSignatureParts();
		builder.setImei(LocaleInfo.getImei(context))
				.setAnid(LocaleInfo.getAnid(context)).setEt(et)
				.setAmount(amount).setA(sigArr[0]).setB(sigArr[1])
				.setC(sigArr[2]).setVc(AppVersionInfo.getVersionCode(context))
				.setLc(LocaleInfo.getLocale(context)).setEa(ea)
				.setCt(appPrefs.getCountryCode()).setSku(sku);

		Params.ExchangeParams params = builder.build();
		return params.toByteArray();
	}

}
