/*
 * Holds the application's configuration as one JSON tree and answers key lookups through static
 * accessors. Startup calls newInstance, which binds the activity and clears the tree, and then
 * init or any accessor, which loads lazily through getInstance. Loading reads a blob from WebCache
 * and checks its leading marker bytes. It then splits out signature, IV and ciphertext, decrypts
 * with an AES key derived from Utils values, verifies an RSA signature over the plaintext, and
 * builds a class-name-to-index map. Failures go to showConfigError, whose static flags allow only
 * one blocking dialog offering exit or a reload that bypasses the cache. While a load runs, the
 * static initializing flag makes get return null and opt return its default.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {

	/**
	 * Cached after its first resolution; reset and close do not clear it.
	 */
	static String INITIAL_URL;
	public static String getInitialUrl(){
		// Only when debug is enabled is the defines.json asset consulted, and any failure there
		// falls through to the built-in default.
		if(INITIAL_URL==null && Utils.isDebugEnabled()) {
			try {
				byte[] data = Utils.readDataFromStream(BaseApp.getInstance().getAssets().open("defines.json"));
				JSONObject json = new JSONObject(data);
				INITIAL_URL = json.getString("url");
			} catch (Exception e) {}
		}
		if(INITIAL_URL==null){
			INITIAL_URL = "http://config.example/fpnb/2.4/config/troposphere";
		}
		return INITIAL_URL;
	}

	public static final int PLATFORM_ID = 14;
	private JSONObject config;
	private static Config instance;
	/**
	 * error and dialog together stop showConfigError from opening a second dialog. reset and close
	 * clear error, but dialog is cleared only by the dialog's buttons.
	 */
	private static boolean error;
    private static boolean initializing;
	private TroposphereActivity mActivity;
	private static boolean dialog;

	protected Config() {}


	/**
	 * Creates the singleton and loads the tree on first use. If loading fails or no activity was
	 * set through newInstance, config stays null and every later call tries init again.
	 */
	private static Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}

		if (instance.config == null) {
			instance.init(false);
		}

		return instance;
	}


	/**
	 * Keeps the singleton and its activity but drops the tree, so the next access reloads it.
	 */
	public static void reset() {
		error = false;
		if (instance != null) {
			instance.config = null;
		}
	}

	public static Config newInstance(TroposphereActivity activity) {
		if (instance == null) {
			instance = new Config();
		}
		reset();
		instance.mActivity = activity;
		return instance;
	}

	/**
	 * Unlike reset, this also discards the activity. A later getInstance builds a Config with no
	 * activity, and its init does nothing.
	 */
	public static void close() {
		error = false;
		instance = null;
        initializing = false;
	}

	/**
	 * Set when a key lookup fails and shown in the dialog when logging is enabled. It is cleared
	 * on load failures so the dialog does not name a key.
	 */
	private static String lastIncorrectKey;

	public static void init() {
        // A call made while a load is running returns at once instead of starting a second load.
        if(initializing){
            return;
        }
		getInstance();
	}

    private void init(boolean nocache) {
		try {
			if(mActivity!=null){
				Config.initializing = true;
				Environment.env.remove("internet_available");
				if (nocache) {
					// The restart path passes nocache true, which deletes the stored entry for the
					// config URL before it is read again.
					WebCache.getInstance().delete(getInitialUrl());
				}
				WebCache.getInstance();
				if (!decodeData(WebCache.getInstance().get(getInitialUrl()).getData())) {
					throw new IllegalStateException("Unable to decode config data");
				}
				// initializing is cleared before firstJump, so accessors called from there read
				// the fresh tree instead of returning null or defaults.
				Config.initializing = false;
				Config.instance.mActivity.firstJump();
			}
		} catch (Exception e) {
			// A load failure is not a missing key, so the dialog shows the generic message.
			lastIncorrectKey = null;
			showConfigError(e);
			TropoLogger.e("config", e, "");
		}
	}


	private boolean decodeData(byte[] data) {
		try {
			// check identifier magic
			if (!(data[0] == 0x25 && data[1] == 0x50 && data[2] == 0x44 && data[3] == 0x46)) {
				return false;
			}
			// read public key
			RSAPublicKey pubKey = getPublicKey();
			// read signature
			int sigLen = pubKey.getModulus().bitLength() / 8;
			byte[] sig = new byte[sigLen];
			System.arraycopy(data, 27, sig, 0, sigLen);
			// read initial vector
			byte[] iv = new byte[16];
			System.arraycopy(data, 27 + sigLen, iv, 0, 16);
			// read encrypted config
			byte[] src = new byte[data.length - 27 - sigLen - 16];
			System.arraycopy(data, 27 + sigLen + 16, src, 0, src.length);
			// decrypt config
			byte[] dst = decrypt(src, iv);
			// check signature
			if (isSignatureValid(pubKey, dst, sig)) {
				config = new JSONObject(new String(dst));
				if(Utils.isLoggingEnabled()) {
					TropoLogger.d("config", "%s", config);
				}
				// Rebuilt right after config is replaced, so getPath indexes match the current
				// tree.
				createControllersMap();
				return true;
			}
		} catch (Exception e) {
			TropoLogger.e("config", e, "Unable to decode config");
		}
		return false;
	}


	private static byte[] decrypt(byte[] src, byte[] iv) throws Exception {
		// The key text joins Utils.getShortName() and Utils.getProjectVersion() with a fixed
		// suffix, so a change in either value changes the key.
		String keyStr = Utils.getShortName() + Utils.getProjectVersion();
        keyStr += "CONFIG_KEY_SALT";
		SecretKeySpec key = new SecretKeySpec(encryptKey(keyStr), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(src);
	}


	/**
	 * SHA-512 yields 64 bytes, and the first 32 are kept, a length SecretKeySpec accepts as an
	 * AES-256 key.
	 */
	private static byte[] encryptKey(String keyStr) {
		MessageDigest digest = null;
		try {
			 digest = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if(digest!=null){
			digest.update(keyStr.getBytes());
			byte[] hash = digest.digest();

			byte[] dst = new byte[hash.length/2];

			System.arraycopy(hash, 0, dst, 0, dst.length);
			return dst;
		}
		return null;
	}

	/**
	 * Returns an empty string for a missing or non-String value. A missing key still raises the
	 * config error through get.
	 */
	public static String getString(String key){
		Object obj = get(key);
		if(obj!=null && obj instanceof String)
			return (String) obj;
		return "";
	}

	/**
	 * Any non-null value, not only a String, is handed to Utils.getAlternativeResourceUrl.
	 */
	public static String getURL(String key) {
		Object obj = get(key);
		if(obj==null){
			return "";
		}else{
			return Utils.getAlternativeResourceUrl(obj);
		}
	}

	public static int getColor(String key){
		return Utils.string2color(getString(key));
	}

	/**
	 * White is the default when the key is absent.
	 */
	public static int optColor(String key){
		return optColor(key, "#ffffff");
	}
	public static int optColor(String key,String defaultColor){
		return Utils.string2color(opt(key, defaultColor));
	}

	public static JSONArray getArray(String key) {
		Object object = get(key);
		if(object!=null && object instanceof JSONArray) return (JSONArray) object;
		return null;
	}

	public static JSONObject getJSONObject(String key) {
		Object object = get(key);
		if(object!=null && object instanceof JSONObject) return (JSONObject) object;
		return null;
	}
	/**
	 * Returns -1 for a missing or non-Integer value.
	 */
	public static int getInt(String key){
		Object object = get(key);
		if(object!=null && object instanceof Integer) return (Integer) object;
		return -1;
	}
	public static boolean getBoolean(String key) {
		Object object = get(key);
		if(object!=null && object instanceof Boolean) return (Boolean) object;
		return false;
	}

	public static int optSize(String key) { return optSize(key, 0); }
	/**
	 * An Integer is treated as dp and converted with dp2px. A String goes through dpxString2px. A
	 * missing key or any other type uses defaultDpSize, so the one-argument form yields dp2px(0).
	 */
	public static int optSize(String key, int defaultDpSize) {
		Object obj = Config.opt(key);
		if(obj==null){
			return Utils.dp2px(defaultDpSize);
		}else if(obj instanceof Integer){
			return Utils.dp2px( (Integer) obj );
		}else if(obj instanceof String){
			return Utils.dpxString2px((String) obj);
		}else{
			return Utils.dp2px(defaultDpSize);
		}

	}

	/**
	 * get reports a missing key as a config error through getLocalObject, while opt never does.
	 */
	public static <T> T get(String key){
        return !initializing?(T) getInstance().getLocalObject(key) : null;
	}
	private Object getLocalObject(String key) {
		if (config == null) {
			return null;
		}
		Object object = Utils.getFromMap(key,config);
		if (object == null) {
			lastIncorrectKey = key;
			showConfigError( new Exception( "Unable to find element key in config: " + key ) );
		}
		return object;
	}
	public static <T> T opt(String key){
		return opt(key, null);
	}
	public static <T> T opt(String key,T defaultValue){
		return !initializing? getInstance().optLocalObject(key, defaultValue) : defaultValue;
	}
	/**
	 * For example, controllers[5].url splits into controllers[5] and url. The first matches the
	 * pattern, so js becomes element 5 of the controllers array, and url is then read from it. Any
	 * missing level throws and yields defaultValue.
	 */
	private <T> T optLocalObject(String key, T defaultValue) {
		try {
			// Structure of key string:
			// ex. opt(controllers[5].url)
			// Split key by dot characters.
			String[] subkeys = key.split("\\.");

			Object obj = null;
			JSONObject js = config;
			if(js==null) return defaultValue;
			Pattern p = Pattern.compile("(.*?)\\[(\\d+)\\]");
			for(int k = 0; k < subkeys.length; k++) {
				String subkey = subkeys[k];
				Matcher m = p.matcher( subkey );
				if( m.matches() ) {
					String arrayKey = m.group( 1 );
					int arrayIndex = Integer.parseInt( m.group( 2 ) );
					if(k==subkeys.length-1){
						obj = js.getJSONArray(arrayKey).get(arrayIndex);
					} else {
						js = js.getJSONArray(arrayKey).getJSONObject(arrayIndex);
					}
				} else if( k == subkeys.length-1 ) {
					obj = js.get(subkey);
					break;
				} else {
					js = js.getJSONObject(subkey);
				}
			}
			// The cast is unchecked, so a value of the wrong type surfaces as ClassCastException
			// at the caller, not here.
			return obj==null? defaultValue : (T) obj;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static boolean isSignatureValid(RSAPublicKey pubKey, byte[] data,
											byte[] sig) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException{
		Signature s = Signature.getInstance("SHA512withRSA");
		s.initVerify(pubKey);
		s.update(data);
		return s.verify(sig);
	}

	private static RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		// The verification key is read from the tropo.android.der asset, DER-encoded in X.509
		// form.
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(openAsset("tropo.android.der"));
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return (RSAPublicKey) kf.generatePublic(publicKeySpec);

	}

	private static byte[] openAsset(String file) throws IOException {
		return Utils.readDataFromStream(BaseApp.getInstance().getAssets().open(file));
	}


	/**
	 * synchronized, so failures from a loading thread and a lookup cannot both pass the
	 * error/dialog check and open two dialogs.
	 */
	public static synchronized void showConfigError(final Exception ex) {
		// The exception is reported before the guard, so each call reports it even when no dialog
		// appears.
		FabricErrorProvider.sendException( ex );

		try {
			if (error || dialog || instance.mActivity == null || instance.mActivity.isFinishing()) {
				return;
			}

			error = true;
			dialog = true;
			final String message = Utils.isLoggingEnabled() && lastIncorrectKey!=null? "Application configuration error.<br>" +lastIncorrectKey  : "Application configuration error.";
			// Posted to the handler because the dialog must be built on the UI thread, while this
			// can run on the reload thread started below.
			TroposphereActivity.handler.post(new Runnable() {

				@Override
				public void run() {
					final AlertDialog alert = new AlertDialog.Builder(instance.mActivity).create();
					alert.setMessage( Html.fromHtml( message ));
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
							Config.dialog = false;
							instance.mActivity.finish();
							// Dropping the singleton means the next access builds a Config without
							// an activity.
							instance = null;
						}
					});

					alert.setButton(AlertDialog.BUTTON_POSITIVE, "Update Config and Restart",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
							Config.dialog = false;
							// The reload runs off the UI thread. reset first clears error, so a
							// new failure during this load can show the dialog again.
							Thread thread = new Thread(){
								@Override
								public void run() {
									reset();

									instance.init(true);
								}

							};
							thread.start();
						}
					});
					alert.setCanceledOnTouchOutside(false);
					// Not cancelable, so the user must pick one of the two buttons.
					alert.setCancelable(false);
					alert.show();
				}
			});
		} finally {
            // initializing is cleared even when no dialog is shown, so a failed load does not
            // leave get returning null and opt returning defaults.
            Config.initializing = false;
		}
	}


	public static JSONObject getAsMap() {
		return getInstance().config;
	}

	public static boolean isError() {
		return error;
	}
	public static boolean isInitialized() {
		// True only with a loaded tree and no load in progress. After a failed load, config stays
		// null and this returns false.
		return instance != null && !initializing && instance.config != null;
	}

	private HashMap<String, Integer> classToControllerPaths = new HashMap<>();

	/**
	 * Entries sharing a class_name overwrite each other, so the last index wins. For example, if
	 * indices 2 and 7 share a name, the map holds 7.
	 */
	private void createControllersMap() {
		classToControllerPaths.clear();
		JSONArray controllers = config.getJSONArray("controllers");
		int length = controllers==null ? 0 : controllers.length();
		for (int i = 0; i < length; i++) {
			JSONObject controller = controllers.optJSONObject(i);
			if (controller != null) {
				String className = controller.getString("class_name");
				classToControllerPaths.put(className, i);
			}
		}
	}

	public static String getPath(String className, String path) {
		// For a class mapped to index 5 and path url, this yields controllers[5].url, the form
		// that optLocalObject parses.
		return Utils.format("controllers[%d].%s", getInstance().classToControllerPaths.get(className), path);
	}

	/**
	 * Replaces any singleton with one holding the given tree and no activity. Because config is
	 * non-null, getInstance never tries to load.
	 */
	public static void mock(JSONObject config) {
		Config instance = new Config();
		instance.config = config;
		Config.instance = instance;
	}
}
