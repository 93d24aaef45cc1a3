/*
 * Loads localized user-interface texts and list column widths from the resource bundle
 * "hob.cuc.JSres01" into public static fields, which the rest of the program reads directly. The
 * public init_txt() checks a flag and then runs the private init_txt(Locale), which fetches the
 * bundle once and assigns every field from it by key. Until the public method has completed at
 * least once, the String fields hold null and the int width fields hold 0, so callers must run
 * init_txt() before reading any of them.
 */
package hob.cuc;

import hob.logging.c_logger;
import hob.tools.CHM;

import java.util.Locale;
import java.util.ResourceBundle;

/**
* CUC - a collection of general data containers and utility functions.<br>
* This class contains text constants
*/
public class c_const {

	private static String STR_C ="c_const";

	/** CUC logger */
	public static final c_logger dss_log = c_logger.get_logger("hob.cuc");
	

	/**
	 * Each of these String fields is assigned only in init_txt(Locale), so it stays null until a
	 * load has succeeded.
	 */
	public static String STR_DIRDLG_PATH;
	public static String STR_DIRDLG_ROOT;
	public static String STR_DIRDLG_WINFSROOT;
	public static String STR_DIRDLG_DIR;
	public static String STR_DIALOG_OK;
	public static String STR_DIALOG_CANCEL;
	public static String STR_DIALOG_HELP;
	public static String STR_DIALOG_PRINT;
	public static String STR_SOCKSLOGIN_BRTITLE;
	public static String STR_SOCKSLOGIN_MSG;
	public static String STR_SOCKSLOGIN_USERID;
	public static String STR_SOCKSLOGIN_PASSWORD;
	public static String STR_SOCKSLOGIN_INPUT;
	public static String STR_SOCKSLOGIN_SIGNON;
	public static String STR_SOCKSLOGIN_SELECTSERVER;
	public static String STR_SOCKSLOGIN_CHANGEPWD;
	public static String STR_SOCKSLOGIN_NEWPWD;
	public static String STR_SOCKSLOGIN_CONFIRMPWD;
	public static String STR_SOCKSLOGIN_PWDS_DIFFERENT;
	public static String STR_RDVPN_SELECT;
	public static String STR_RDVPN_CONNECT;
	public static String STR_RDVPN_TIME;
	public static String STR_PRINT_TITLE;
	public static String STR_PRINT_PRINTER;

	public static String STR_WEBRESDLCFG_TITLE;
	
	public static String STR_WEBRESDLCFG_LOADLIB;
	
	public static String STR_WEBRESDLCFG_GBOX_IMPORT_LIB;
	public static String STR_WEBRESDLCFG_GBOX_IMPORT_RES;
	public static String STR_WEBRESDLCFG_GBOX_CREATE_ALIAS;
	
	public static String STR_WEBRESDLCFG_LSTHEADER_OS;
	public static String STR_WEBRESDLCFG_LSTHEADER_SUBOS;
	public static String STR_WEBRESDLCFG_LSTHEADER_ARCH;
	public static String STR_WEBRESDLCFG_LSTHEADER_KEYNAME;
	public static String STR_WEBRESDLCFG_LSTHEADER_ALIAS;
	public static String STR_WEBRESDLCFG_LSTHEADER_FILE;
	public static String STR_WEBRESDLCFG_LSTHEADER_JNILIB;
	public static String STR_WEBRESDLCFG_LSTHEADER_DEPS;
	
	/**
	 * These widths come from bundle entries that must be stored as Integer objects, not as texts,
	 * and they stay 0 until loading.
	 */
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_OS;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_SUBOS;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_ARCH;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_KEYNAME;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_ALIAS;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_FILE;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_JNILIB;
	public static int IM_WEBRESDLCFG_LSTHEADERWIDTH_DEPS;
	
	public static String STR_WEBRESDLCFG_ADD;
	public static String STR_WEBRESDLCFG_UPDATE;
	public static String STR_WEBRESDLCFG_DELETE;
	public static String STR_WEBRESDLCFG_LBLFILE;
	public static String STR_WEBRESDLCFG_LBLRESFILE;
	public static String STR_WEBRESDLCFG_LBLJNILIB;
	public static String STR_WEBRESDLCFG_LBLOS;
	public static String STR_WEBRESDLCFG_LBLSUBOS;
	public static String STR_WEBRESDLCFG_LBLARCH;
	public static String STR_WEBRESDLCFG_LBLDEPS;
	public static String STR_WEBRESDLCFG_LBLKEY;
	public static String STR_WEBRESDLCFG_CREATE;
	public static String STR_WEBRESDLCFG_LBLALIAS;
	public static String STR_WEBRESDLCFG_ERRDESC;
	public static String STR_WEBRESDLCFG_ERR01;
	public static String STR_WEBRESDLCFG_ERR02;
	public static String STR_WEBRESDLCFG_ERR03;
	public static String STR_WEBRESDLCFG_ERR04;
	public static String STR_WEBRESDLCFG_ERR05;
	public static String STR_WEBRESDLCFG_ERR06;
	public static String STR_WEBRESDLCFG_ERR07;
	public static String STR_WSPSOCKS_LANGUAGE;
	
	public static String STR_STARTUP_WIL_DL;
	public static String STR_STARTUP_WIL_READY;
	
	/**
	 * Texts for certificate check results, filled from their own run of bundle keys near the end
	 * of init_txt(Locale).
	 */
	public static String STR_SSLCERT_MSG_UNSPECIFIED;
	public static String STR_SSLCERT_MSG_NO_TRUSTED_ROOT;
	public static String STR_SSLCERT_MSG_END_CERT_REVOKED;
	public static String STR_SSLCERT_MSG_END_CERT_EXPIRED_OR_INVALID;
	public static String STR_SSLCERT_MSG_END_CERT_NOT_YET_VALID;
	public static String STR_SSLCERT_MSG_ROOT_CERT_EXPIRED_OR_INVALID;
	public static String STR_SSLCERT_MSG_ROOT_CERT_NOT_YET_VALID;
	public static String STR_SSLCERT_MSG_CHAIN_CERT_EXPIRED_OR_INVALID;
	public static String STR_SSLCERT_MSG_CHAIN_CERT_NOT_YET_VALID;
	public static String STR_SSLCERT_MSG_CN_INVALID;
	public static String STR_SSLCERT_MSG_PATH_LEN_VIOLATION;
	public static String STR_SSLCERT_MSG_KEY_USAGE_NO_SERVER;
	public static String STR_SSLCERT_MSG_KEY_USAGE_NO_CA;
	public static String STR_SSLCERT_MSG_SIGNATURE_BROKEN;
	public static String STR_SSLCERT_MSG_CHAIN_CERT_REVOKED;
	public static String STR_SSLCERT_MSG_CERT_POLICY_REJECT;
	public static String STR_SSLCERT_MSG_SECURE;
	
	/** flag that indicates that text bundle has been loaded */
	private static boolean bos_initialized = false;


	/**
	* loads CUC text bundle: <code>hob.cuc.JSres01_[LANGUAGE]</code>.
	*
	*/
	public static void init_txt() {

		// A second call returns here without touching the bundle, so later calls cannot change the
		// texts that are already loaded, for example to switch language.
		if (bos_initialized == true) {
			return;
		}
		// The locale is passed as null, and how that is resolved is left to CHM.getResourceBundle.
		init_txt(null);
		// The flag is set only after every lookup has returned; if one lookup throws, the flag
		// stays false and the next call to init_txt() tries the whole load again.
		bos_initialized = true;
	}


	/**
	* loads CUC text bundle: <code>hob.cuc.JSres01_[LANGUAGE]</code>.
	*
	*/
	private static void init_txt(Locale l) {

		// A single bundle object serves every lookup below, and each field is assigned in turn; an
		// exception thrown midway leaves the later fields at their previous values.
		ResourceBundle res = CHM.getResourceBundle("hob.cuc.JSres01",l);
		// ResourceBundle.getString throws MissingResourceException when a key is absent and
		// ClassCastException when the stored value is not a String, so the bundle must supply
		// every key used in this method.
		STR_DIRDLG_PATH = res.getString((String) "\u0100");
		STR_DIRDLG_ROOT = res.getString((String) "\u0102");
		STR_DIRDLG_WINFSROOT = res.getString((String) "\u0103");
		// Fields and keys are not listed in the same order here: this field is assigned after the
		// next two although its key comes before theirs. Check each assignment on its own line and
		// do not assume that neighbouring lines use neighbouring keys.
		STR_DIRDLG_DIR = res.getString((String) "\u0101");
		STR_DIALOG_OK = res.getString((String) "\u0104");
		STR_DIALOG_CANCEL = res.getString((String) "\u0105");
		STR_DIALOG_HELP = res.getString((String) "\u0106");
		STR_DIALOG_PRINT = res.getString((String) "\u0107");
		STR_SOCKSLOGIN_BRTITLE = res.getString((String) "\u0108");
		STR_SOCKSLOGIN_MSG = res.getString((String) "\u0109");
		STR_SOCKSLOGIN_USERID = res.getString((String) "\u0110");
		STR_SOCKSLOGIN_PASSWORD = res.getString((String) "\u0111");
		STR_SOCKSLOGIN_INPUT = res.getString((String) "\u0112");
		STR_SOCKSLOGIN_SIGNON = res.getString((String) "\u0113");
		STR_SOCKSLOGIN_SELECTSERVER = res.getString((String) "\u0114");
		STR_SOCKSLOGIN_CHANGEPWD= res.getString((String) "\u0115");
		STR_SOCKSLOGIN_NEWPWD = res.getString((String) "\u0116");
		STR_SOCKSLOGIN_CONFIRMPWD = res.getString((String) "\u0117");
		// This key is out of sequence with the keys around it, which is one more reason to check
		// each assignment on its own line.
		STR_SOCKSLOGIN_PWDS_DIFFERENT = res.getString((String) "\u011b");
		STR_RDVPN_SELECT = res.getString((String) "\u0118");
		STR_RDVPN_CONNECT = res.getString((String) "\u0119");
		STR_RDVPN_TIME = res.getString((String) "\u011a");
		STR_PRINT_TITLE = res.getString((String) "\u0120");
		STR_PRINT_PRINTER = res.getString((String) "\u0121");

		STR_WEBRESDLCFG_TITLE = res.getString((String) "\u0200");
		STR_WEBRESDLCFG_LOADLIB= res.getString((String) "\u0201");
		STR_WEBRESDLCFG_GBOX_IMPORT_LIB = res.getString((String) "\u0202");
		// These two group box texts use keys from a different run than the group box text just
		// above them.
		STR_WEBRESDLCFG_GBOX_IMPORT_RES = res.getString((String) "\u0270");
		STR_WEBRESDLCFG_GBOX_CREATE_ALIAS = res.getString((String) "\u0271");
		
		STR_WEBRESDLCFG_LSTHEADER_OS= res.getString((String) "\u0203");
		STR_WEBRESDLCFG_LSTHEADER_SUBOS= res.getString((String) "\u0204");
		STR_WEBRESDLCFG_LSTHEADER_ARCH= res.getString((String) "\u0205");
		STR_WEBRESDLCFG_LSTHEADER_KEYNAME= res.getString((String) "\u0206");
		STR_WEBRESDLCFG_LSTHEADER_ALIAS= res.getString((String) "\u0210");
		STR_WEBRESDLCFG_LSTHEADER_FILE= res.getString((String) "\u0207");
		STR_WEBRESDLCFG_LSTHEADER_JNILIB= res.getString((String) "\u0209");
		STR_WEBRESDLCFG_LSTHEADER_DEPS= res.getString((String) "\u0208");
		
		// getObject returns the stored value without conversion; the cast throws
		// ClassCastException if the bundle holds a String such as a number written as text, and
		// intValue() unboxes the result into the static int.
		IM_WEBRESDLCFG_LSTHEADERWIDTH_OS= ((Integer) res.getObject((String) "\u0220")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_SUBOS= ((Integer) res.getObject((String) "\u0221")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_ARCH= ((Integer) res.getObject((String) "\u0222")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_KEYNAME= ((Integer) res.getObject((String) "\u0223")).intValue();
		// As with the header texts, the width for the alias column uses a key placed after the
		// widths that are assigned below it.
		IM_WEBRESDLCFG_LSTHEADERWIDTH_ALIAS= ((Integer) res.getObject((String) "\u0227")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_FILE= ((Integer) res.getObject((String) "\u0224")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_JNILIB= ((Integer) res.getObject((String) "\u0226")).intValue();
		IM_WEBRESDLCFG_LSTHEADERWIDTH_DEPS= ((Integer) res.getObject((String) "\u0225")).intValue();
		
		STR_WEBRESDLCFG_ADD= res.getString((String) "\u0230");
		STR_WEBRESDLCFG_UPDATE= res.getString((String) "\u0231");
		STR_WEBRESDLCFG_DELETE= res.getString((String) "\u0232");
		STR_WEBRESDLCFG_LBLFILE= res.getString((String) "\u0233");
		// The label for the resource file uses a key from a later run than the other labels around
		// it.
		STR_WEBRESDLCFG_LBLRESFILE= res.getString((String) "\u0240");
		STR_WEBRESDLCFG_LBLJNILIB= res.getString((String) "\u0239");
		STR_WEBRESDLCFG_LBLOS= res.getString((String) "\u0234");
		STR_WEBRESDLCFG_LBLSUBOS= res.getString((String) "\u0235");
		STR_WEBRESDLCFG_LBLARCH= res.getString((String) "\u0236");
		STR_WEBRESDLCFG_LBLDEPS= res.getString((String) "\u0237");
		STR_WEBRESDLCFG_LBLKEY= res.getString((String) "\u0238");
		STR_WEBRESDLCFG_CREATE= res.getString((String) "\u0241");
		STR_WEBRESDLCFG_LBLALIAS= res.getString((String) "\u0242");

		STR_WEBRESDLCFG_ERRDESC= res.getString((String) "\u0250");
		STR_WEBRESDLCFG_ERR01= res.getString((String) "\u0251");
		STR_WEBRESDLCFG_ERR02= res.getString((String) "\u0252");
		STR_WEBRESDLCFG_ERR03= res.getString((String) "\u0253");
		STR_WEBRESDLCFG_ERR04= res.getString((String) "\u0254");
		STR_WEBRESDLCFG_ERR05= res.getString((String) "\u0255");
		STR_WEBRESDLCFG_ERR06= res.getString((String) "\u0256");
		STR_WEBRESDLCFG_ERR07= res.getString((String) "\u0257");
		
		// A single text from its own key, assigned on its own between the error texts and the
		// startup texts.
		STR_WSPSOCKS_LANGUAGE= res.getString((String) "\u0260");
		
		// The two startup texts are read from a separate pair of keys just before the certificate
		// message run.
		STR_STARTUP_WIL_DL= res.getString((String) "\u0280");
		STR_STARTUP_WIL_READY= res.getString((String) "\u0281");
		
		// getString is called here without the String cast used above; the lookup and its
		// exceptions are the same.
		STR_SSLCERT_MSG_UNSPECIFIED = res.getString("\u0298");
		STR_SSLCERT_MSG_NO_TRUSTED_ROOT= res.getString("\u0290");
		STR_SSLCERT_MSG_END_CERT_REVOKED= res.getString("\u0291");
		STR_SSLCERT_MSG_END_CERT_EXPIRED_OR_INVALID= res.getString("\u0292");
		STR_SSLCERT_MSG_END_CERT_NOT_YET_VALID= res.getString("\u0293");
		STR_SSLCERT_MSG_ROOT_CERT_EXPIRED_OR_INVALID= res.getString("\u0294");
		STR_SSLCERT_MSG_ROOT_CERT_NOT_YET_VALID= res.getString("\u0295");
		STR_SSLCERT_MSG_CHAIN_CERT_EXPIRED_OR_INVALID= res.getString("\u0296");
		STR_SSLCERT_MSG_CHAIN_CERT_NOT_YET_VALID= res.getString("\u0297");
		// The certificate messages continue in a second run of keys from here to the end of the
		// method.
		STR_SSLCERT_MSG_CN_INVALID= res.getString("\u02a0");
		STR_SSLCERT_MSG_PATH_LEN_VIOLATION= res.getString("\u02a1");
		STR_SSLCERT_MSG_KEY_USAGE_NO_SERVER= res.getString("\u02a2");
		STR_SSLCERT_MSG_KEY_USAGE_NO_CA= res.getString("\u02a3");
		STR_SSLCERT_MSG_SIGNATURE_BROKEN= res.getString("\u02a4");
		STR_SSLCERT_MSG_CHAIN_CERT_REVOKED= res.getString("\u02a5");
		STR_SSLCERT_MSG_CERT_POLICY_REJECT= res.getString("\u02a6");
		STR_SSLCERT_MSG_SECURE= res.getString("\u02a7");
	}

}
