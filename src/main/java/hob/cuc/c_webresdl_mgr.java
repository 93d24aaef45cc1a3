/*
 * Finds, downloads, checks and installs platform-specific libraries and resource bundles that a
 * webres XML index describes. The constructor maps the running system onto an os name, an ordered
 * list of sub-os names and an arch name. m_parse_resource_info_xml (or m_load_resource_info_xml,
 * which fetches the index first) and the register methods then fill the shared key table with the
 * best-fitting entry per key, and they reject entries whose dependencies cannot be found.
 * m_install_resource and m_install_jnilib look a key up in that table, fetch its jar from the code
 * base or the web server, and check its size, hash and, when certificates are given, its signer.
 * They extract it under the install directory and, for JNI libraries, load it through system_load.
 * Registration must therefore come before installation, and dependency and alias targets must be
 * registered before the entries that refer to them.
 */
package hob.cuc;

import hob.cuc.sec.c_crypto;
import hob.cuc.sec.i_hashalgorithm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class c_webresdl_mgr
{
    /** the name of this class */
    private static String STR_C = "c_webresdl_mgr";

    /**
     * Gates every debug print and the debug-only buffering of downloaded streams; since it is a
     * private static false value, those branches do nothing unless it is changed here.
     */
    private static boolean BO_DEBUG = false;

    public static final byte[] BYR_WEBRES_HEADER = new byte[] { 
        (byte)0x68, (byte)0x6f, (byte)0x62, (byte)0x77, (byte)0x65, (byte)0x62, (byte)0x72, (byte)0x73
    };

    /**
     * Detected operating-system family, one of the fixed names set in the constructor or
     * "unknown"; an entry matches it by equal text or through its own "any".
     */
    private final String str_map_os;
    /**
     * Sub-os names ordered from most specific to least; an entry's position in this array,
     * doubled, is its preference rank, and the lower rank wins when two entries share a key.
     */
    private final String[] strr_map_subos;
    /**
     * Detected architecture name, compared with each entry's arch in the same equal-or-"any" way
     * as the os.
     */
    private final String str_map_arch;

    /**
     * Directory prefix joined with "/" in front of every fetched key, both for the index file and
     * for the resources/ jars.
     */
    private final String str_webdir;
    /**
     * Base directory for files registered by relative path and for the resources/ extraction area;
     * the constructor substitutes "." when null is passed.
     */
    private final File ds_filinstalldir;
    /**
     * Web server base URL; load_internal falls back to it when the code base has no copy of a
     * resource, and it may be null when only local loading is used.
     */
    private final URL ds_urlwebsrv;
    /**
     * Prototype hash algorithm: each verification calls hash_new() and hashes on that new
     * instance, and its type name selects which hash entries of the index are accepted.
     */
    private final i_hashalgorithm ds_hshalgo;

    /**
     * Maps each key, alias keys included, to its chosen properties object; an alias shares the
     * very object of its target, so load state and installed path are seen under both keys.
     */
    private final Hashtable<String, c_resource_properties> ht_supported; // MAP(name, c_resource_properties)
    /**
     * Every library entry parsed from the index in document order, whether or not
     * register_supported accepted it; version 1 parsing puts resource entries here as well.
     */
    private final ArrayList<c_resource_properties> dsc_veclibs;
    /**
     * Every resource entry of a version 2 index, accepted or not.
     */
    private final ArrayList<c_resource_properties> dsc_vecres;
    /**
     * Every alias parsed from a version 2 index, including those m_register_alias did not apply.
     */
    private final ArrayList<c_resource_alias> dsc_aliases;
    /**
     * Cached library search directories, built once by get_ld_library_paths and reused by all
     * later dependency checks.
     */
    private File[] dsr_libdirs;

    private String[] strr_jarfilter;

    /**
     * Index format version; it starts at 1 and is replaced whenever a parsed root carries a
     * non-empty version attribute, so a later document without one is read with the last version
     * seen.
     */
    private int imc_resource_info_xml_version;

    /**
     * Maps an extra key (strc_value) onto an already registered key (strc_keyname), restricted by
     * os, sub-os and arch like a resource entry.
     */
    public static class c_resource_alias
    {
        public String strc_keyname;
        public String strc_value;
        public String strc_os;
        public String strc_subos;
        public String strc_arch;

        public c_resource_alias(
            String strp_keyname, String strp_value, String strp_os, String strp_subos, String strp_arch)
        {
            this.strc_keyname = strp_keyname;
            this.strc_value = strp_value;
            this.strc_os = strp_os;
            this.strc_subos = strp_subos;
            this.strc_arch = strp_arch;
        }

        /**
         * "any" in the alias matches every system; otherwise the detected name must be equal to
         * the alias's os.
         */
        public boolean match_os(String strp_os)
        {
            return strc_os.equals("any") || strp_os.equals(strc_os);
        }

        public boolean match_arch(String strp_arch)
        {
            return strc_arch.equals("any") || strp_arch.equals(strc_arch);
        }
    }

    /**
     * Describes one library or resource entry: where it applies (os, sub-os, arch), where its file
     * or jar comes from, the expected size and hash, and, once installed, its absolute path and
     * whether it has been loaded.
     */
    public static class c_resource_properties
    {
        public String strc_os;
        public String strc_subos;
        public String strc_arch;

        public String strc_keyname; // the unique key
        public String strc_file; // path to the library file
        public String strc_jnilib; // set if this library resource is a JNI library, "" otherwise
        public String strc_res_zip;
        public String strc_res_name;
        /**
         * Expected hash as a hex string; the version 2 parsers set it only when the index names
         * the same algorithm as the manager uses.
         */
        public String strc_res_hash;
        /**
         * Upper bound for the downloaded byte count and the divisor for progress percentages.
         */
        public int imc_res_size;
        /**
         * Extra qualifier read from a deps element or a deps-typed node; within this class it only
         * feeds get_fqn.
         */
        public String strc_res_depskey; // key to access the res dependencies
        public String strc_res_depsvalue;
        /**
         * Lazy cache for the decoded hash, filled by the first m_get_res_hash call.
         */
        private byte[] byrc_res_hash;

        /**
         * Filled after registering a file on disk or after installation: for a resource the
         * extraction directory, for a JNI library the library file; null means not installed yet.
         */
        public String strc_abspath; // absolute path

        /**
         * Set after a successful load so m_load_jnilib returns early the next time;
         * m_is_already_loaded reports it.
         */
        public boolean boc_loaded;

        /**
         * Leaves file, zip name, hash and size empty; the parsers and register methods fill them
         * after construction.
         */
        public c_resource_properties(
            String strp_keyname, String strp_os, String strp_subos, String strp_arch, String strp_libdeps)
        {
            this.strc_os = strp_os;
            this.strc_subos = strp_subos;
            this.strc_arch = strp_arch;

            this.strc_keyname = strp_keyname;
            this.strc_file = null;
            this.strc_jnilib = null;
            this.strc_res_zip = null;
            this.strc_res_name = null;
            this.strc_res_hash = null;
            this.imc_res_size = 0;
            this.strc_res_depskey = null;
            this.strc_res_depsvalue = strp_libdeps;
            this.byrc_res_hash = null;
        }

        /**
         * Copies the descriptive fields and the loaded flag; the decoded hash cache and
         * strc_abspath are not copied, so a copy starts as not installed and decodes its hash
         * again when asked. parse_elem relies on this so each child inherits its parent's settings
         * without changing its siblings.
         */
        public c_resource_properties m_clone()
        {
            final c_resource_properties dsl_copy = new c_resource_properties(
                this.strc_keyname, this.strc_os, this.strc_subos, this.strc_arch, this.strc_res_depsvalue);
            dsl_copy.strc_file = this.strc_file;
            dsl_copy.strc_jnilib = this.strc_jnilib;
            dsl_copy.strc_res_zip = this.strc_res_zip;
            dsl_copy.strc_res_name = this.strc_res_name;
            dsl_copy.strc_res_hash = this.strc_res_hash;
            dsl_copy.imc_res_size = this.imc_res_size;
            dsl_copy.strc_res_depskey = this.strc_res_depskey;
            dsl_copy.boc_loaded = this.boc_loaded;
            return dsl_copy;
        }

        public boolean match_os(String strp_os)
        {
            return strc_os.equals("any") || strp_os.equals(strc_os);
        }

        public boolean match_arch(String strp_arch)
        {
            return strc_arch.equals("any") || strp_arch.equals(strc_arch);
        }

        /**
         * Joins path segments with single slashes: a null value leaves the name unchanged, and no
         * slash is put before the first segment or after one that already ends in "/". Example:
         * "linux" plus "x64" gives "linux/x64".
         */
        private static String append_fqn(String strp_fqn, String strp_value)
        {
            if (strp_value == null)
            {
                return strp_fqn;
            }
            /* */
            String str_fqn = strp_fqn;
            final int iml_len = str_fqn.length();
            if (iml_len > 0 && !str_fqn.endsWith("/"))
            {
                str_fqn += "/";
            }
            /* */
            str_fqn += strp_value;
            return str_fqn;
        }

        /**
         * Builds a readable name for messages; key "ssl" with os "linux", sub-os "linux26", arch
         * "x64" and no depskey gives "ssl(linux/linux26/x64)".
         */
        public String get_fqn()
        {
            String str_fqn = "";
            str_fqn = append_fqn(str_fqn, this.strc_os);
            str_fqn = append_fqn(str_fqn, this.strc_subos);
            str_fqn = append_fqn(str_fqn, this.strc_arch);
            str_fqn = append_fqn(str_fqn, this.strc_res_depskey);
            /* */
            str_fqn = this.strc_keyname + "(" + str_fqn + ")";
            return str_fqn;
        }

        /**
         * Decodes on first use and then returns the same array, so a later change to strc_res_hash
         * is not reflected; callers compare lengths before comparing contents.
         */
        public final byte[] m_get_res_hash()
        {
            if (this.byrc_res_hash != null)
            {
                return this.byrc_res_hash;
            }
            /* */
            this.byrc_res_hash = c_datahelper.read_hexstring(this.strc_res_hash);
            return this.byrc_res_hash;
        }
    }

    /**
     * Callbacks for one download, called by m_download_resource in this order: m_initiate_download
     * (a null result aborts), m_start, m_progress after every read, and m_finished only after size
     * and hash have passed. The objp_arg given to m_initiate_download is the array
     * m_cancel_download expects.
     */
    public static interface i_download_controller
    {
        /** return opaque == null for cancel! */
        public Object m_initiate_download(
            String strp_keyname, Object objp_arg);
        public void m_start(
            Object objp_opaque);
        /** called before download returns, max perc==100! */
        public void m_progress(
            Object objp_opaque, int imp_perc);
        public void m_finished(
            Object objp_opaque);
    }

    /**
     * Accepted signing certificates; when the list is empty, extraction makes no signature check,
     * otherwise the first certificate of every extracted entry must equal one of these.
     */
    private final ArrayList<Certificate> dsc_signing_certs = new ArrayList<Certificate>();

    /**
     * Recognises the link error raised when the same native library file is already bound to
     * another class loader by searching its message text; m_install_jnilib answers it by loading a
     * renamed copy.
     */
    private final static boolean is_already_loaded(UnsatisfiedLinkError dsp_link)
    {
        if (dsp_link.getMessage().indexOf("already loaded in another classloader") >= 0)
            return true;
        return false;
    }

    /**
     * Loads a native library by absolute path. On FreeBSD a file named lib<name>.so is loaded
     * through System.loadLibrary after its directory has been put on java.library.path; every
     * other case uses System.load with the given path.
     */
    public static void system_load(String strp_libpath)
    {
        if (c_system.is_os_freebsd()) 
        {
            File dsl_libfile = new File(strp_libpath);

            // obtain directory of library
            File dsl_libdir = c_iotools.get_tools().get_canonical_or_absolute_file(new File(c_iotools.get_parent_path(strp_libpath, ".")));

            // get current java.library.path
            String strl_javalibpath = System.getProperty("java.library.path");

            // check current java.library.path
            boolean bol_dir_in_java_library_path = false;
            // is_existing_dir makes each listed directory canonical before the comparison, so a
            // path written differently but naming the same directory counts as already present.
            if (strl_javalibpath != null)
            {
                StringTokenizer dsl_tok = new StringTokenizer(strl_javalibpath, ":");
                while (dsl_tok.hasMoreTokens())
                {
                    File dsl_dir = is_existing_dir(dsl_tok.nextToken());
                    if (dsl_dir != null)
                    {
                        if (dsl_libdir.equals(dsl_dir))
                        {
                            bol_dir_in_java_library_path = true;
                            break;
                        }
                    }
                }
            }

            // if library directory not on java.library.path: add it
            if (!bol_dir_in_java_library_path)
            {
                // The library directory goes in front, so it is searched before the directories
                // already listed.
                strl_javalibpath = dsl_libdir.getPath() + ":" + strl_javalibpath;
                c_system.set_system_property("java.library.path", strl_javalibpath);
                // reset the cached search paths of the ClassLoader so that the new java.library.path is read again
                try
                {
                    Field dsl_field = ClassLoader.class.getDeclaredField("sys_paths");
                    dsl_field.setAccessible(true);
                    Object objl_value = dsl_field.get(null);
                    // The cached field is cleared only when it currently holds a String[]; if the
                    // field is missing or access is denied, the failure is logged and loading
                    // still goes on.
                    if (objl_value instanceof java.lang.String[])
                    {
                        dsl_field.set(null, null);
                    }
                }
                catch (Exception dsp_exception)
                {
                    if (c_const.dss_log.is_error_enabled())
                        c_const.dss_log.error(STR_C, "system_load", "failed to add library path to ClassLoader", dsp_exception);
                }
            }
            /* */
            String str_libname = dsl_libfile.getName();
            // Example: "/usr/local/lib/libfoo.so" becomes "foo.so" once the prefix is cut and
            // "foo" once the suffix is cut, and loadLibrary maps that name back to libfoo.so in
            // the search path.
            if (str_libname.startsWith("lib") && str_libname.endsWith(".so"))
            {
                str_libname = str_libname.substring(3);
                // library name without suffix and prefix
                str_libname = str_libname.substring(0, str_libname.length() - 3);
                // try to load library
                System.loadLibrary(str_libname);
                return;
            }
        }
        // if os is not FreeBSD or library name is not of the form lib*.so
        System.load(strp_libpath);
    }

    /**
     * Stores the configuration and derives the platform mapping once; the sub-os arrays chosen
     * here fix the preference order for every later registration.
     */
    public c_webresdl_mgr(URL ds_url, String strp_webdir, File ds_installdir,
            i_hashalgorithm ds_hshalgo, Collection<Certificate> dsp_signing_certs)
    {
        if (ds_installdir == null)
        {
            ds_installdir = new File(".");
        }
        this.ds_filinstalldir = ds_installdir;
        this.ds_urlwebsrv = ds_url;
        this.str_webdir = strp_webdir;
        this.ds_hshalgo = ds_hshalgo;
        this.dsc_veclibs = new ArrayList<c_resource_properties>();
        this.dsc_vecres = new ArrayList<c_resource_properties>();
        this.dsc_aliases = new ArrayList<c_resource_alias>();
        this.ht_supported = new Hashtable<String, c_resource_properties>();
        this.imc_resource_info_xml_version = 1; // default
        // The certificates are added to the manager's own list, so later changes to the caller's
        // collection do not alter the check.
        if (dsp_signing_certs != null && !dsp_signing_certs.isEmpty())
        {
            this.dsc_signing_certs.addAll(dsp_signing_certs);
        }
        // Set map to missing os, subos and arch
        String os = "unknown";
        String subos = "unknown";
        String arch = "unknown";
        // os.version is lower-cased and turned into a number by c_system.version_string2int for
        // the threshold comparisons below.
        final String str_ver = System.getProperty("os.version");
        final String str_lowver = c_datahelper.to_lower(str_ver);
        /* */
        String[] strr_subos = new String[] { subos }; // default
        /* */
        if (c_system.is_os_windows())
        {
            // Each sub-os list holds the current family first, older accepted families after it,
            // and "any" last; an entry built for "winnt" is therefore accepted on a Vista-based
            // system but ranks below one built for "winvista".
            os = "win";
            // Map subos
            if (c_system.is_os_windows_vista_based())
            {
                strr_subos = new String[] { "winvista", "winnt", "win9x", "any" };
            }
            else if (c_system.is_os_windows_nt_based())
            {
                strr_subos = new String[] { "winnt", "win9x", "any" };
            }
            else if (c_system.is_os_windows_9x())
            {
                strr_subos = new String[] { "win9x", "any" };
            }
        }
        else if (c_system.is_os_linux())
        {
            os = "linux";
            // E.g.: 2.6.18-53.1.21.el5
            // Android: 3.0.8-gefe2b72
            // Analyse version: This string gets analyized at the beginning. Split it at the .'s to seperate into packs of 8 bit size
            int iml_ver = c_system.version_string2int(str_lowver);
            // Map subos
            if (iml_ver >= 0x02060000) // 2.6
            {
                // Versions at or above the 0x02060000 threshold get linux26 first and also accept
                // linux24 entries; versions below 0x02040000 keep the single "unknown" sub-os.
                strr_subos = new String[] { "linux26", "linux24", "any" };
            }
            else if (iml_ver >= 0x02040000) // 2.4
            {
                strr_subos = new String[] { "linux24", "any" };
            }
        }
        else if (c_system.is_os_mac())
        {
            os = "mac";
            // Analyse version: This string gets analyized at the beginning. Split it at the .'s to seperate into packs of 8 bit size
            int iml_ver = c_system.version_string2int(str_lowver);
            // Map subos
            if (iml_ver >= 0x0A000000) // 10.0
            {
                strr_subos = new String[] { "macos10", "macos9", "any" };
            }
            else if (iml_ver >= 0x09000000) // 9.0
            {
                strr_subos = new String[] { "macos9", "any" };
            }
        }
        else if (c_system.is_os_aix())
        {
            os = "aix";
        }
        else if (c_system.is_os_solaris())
        {
            os = "solaris";
            // Analyse version: This string gets analyized at the beginning. Split it at the .'s to seperate into packs of 8 bit size
            int iml_ver = c_system.version_string2int(str_lowver);
            // Map subos
            if (iml_ver >= 0x050A0000) // 5.10
            {
                strr_subos = new String[] { "solaris10", "solaris9", "any" };
            }
            else if (iml_ver >= 0x05090000) // 5.9
            {
                strr_subos = new String[] { "solaris9", "any" };
            }
        }
        else if (c_system.is_os_hpux())
        {
            os = "hpux";
        }
        else if (c_system.is_os_freebsd())
        {
            os = "freebsd";
        }
        else if (c_system.is_os_android())
        {
            os = "android";
        }
        /* */
        if (c_system.is_arch_x86())
        {
            // The architecture checks run in this order and the first that reports true sets the
            // name; if none does, "unknown" stays and only entries with arch "any" or "unknown"
            // match.
            arch = "x86";
        }
        else if (c_system.is_arch_x64())
        {
            arch = "x64";
        }
        else if (c_system.is_arch_ia64())
        {
            arch = "ia64";
        }
        else if (c_system.is_arch_sparc())
        {
            arch = "sparc";
        }
        else if (c_system.is_arch_sparc64())
        {
            arch = "sparc64";
        }
        else if (c_system.is_arch_ppc())
        {
            arch = "ppc";
        }
        else if (c_system.is_arch_ppc64())
        {
            arch = "ppc64";
        }
        else if (c_system.is_arch_parisc())
        {
            arch = "parisc";
        }
        else if (c_system.is_arch_parisc64())
        {
            arch = "parisc64";
        }
        else if (c_system.is_arch_arm())
        {
            arch = "arm_v5te";
        }
        else if (c_system.is_arch_armv7())
        {
            arch = "arm_v7a";
        }
        else if (c_system.is_arch_arm64v8())
        {
            arch = "arm64_v8a";
        }
        else if (c_system.is_arch_mips())
        {
            arch = "mips32";
        }
        else if (c_system.is_arch_mips64())
        {
            arch = "mips64";
        }

        // These three values are final, so a manager always describes the system it was
        // constructed on.
        this.str_map_os = os;
        this.strr_map_subos = strr_subos;
        this.str_map_arch = arch;
    } // c_webresdl_mgr()

    public void set_jarfile_filter(String[] strrp_jarfilter)
    {
        this.strr_jarfilter = strrp_jarfilter;
    } // set_jarfile_filter()

    /**
     * Opens a stream for a key. When the base is null or equals the configured server URL, a run
     * outside Web Start first tries the key as an absolute code-base resource and goes to the
     * server only if that fails, while Web Start always uses the server. Any other base is used
     * directly.
     */
    private InputStream load_internal(URL dsp_urlbase, String strp_reskey, boolean bop_allow_caches)
            throws IOException
    {
        //#debug
        if (BO_DEBUG) System.out.println("load_internal: ds_urlbase=" + dsp_urlbase + " str_resource=" + strp_reskey);
        //#debug
        if (BO_DEBUG) System.out.println("load_internal: this.ds_urlwebsrv=" + this.ds_urlwebsrv);
        //#debug
        if (BO_DEBUG) System.out.println("load_internal: c_system.is_webstart()=" + c_system.is_webstart());
        /* */
        if (dsp_urlbase == null || dsp_urlbase.equals(this.ds_urlwebsrv))
        {
            //#debug
            if (BO_DEBUG) System.out.println("load_internal: load resource as stream!");
            /* */
            //#debug
            if (BO_DEBUG)
            {
                if (c_system.is_os_android())
                {
                    System.out.println(
                        STR_C + ": load_internal(" + dsp_urlbase + ", " + strp_reskey + ")");
                    System.out.println(
                        STR_C + ": load_internal(): c_system.get_application_home() = " + c_system.get_application_home());
                    System.out.println(
                        STR_C + ": load_internal(): c_system.get_real_user_home() = " + c_system.get_real_user_home());
                    System.out.println(
                        STR_C + ": load_internal(): c_system.get_user_home() = " + c_system.get_user_home());
                }
            }
            /* */
            if (!c_system.is_webstart())
            {
                /* attempt to load the resource as stream from the CodeBase */
                InputStream dsl_stream = c_datahelper_sys.m_get_resource_as_stream(getClass(), "/" + strp_reskey);
                // When the code-base copy is found it is returned and the server is not contacted.
                if (dsl_stream != null)
                {
                    return dsl_stream;
                }
                // Without a server URL there is nothing to fall back on, so the lookup ends here.
                if (this.ds_urlwebsrv == null)
                {
                    throw new FileNotFoundException("failed to load resource /" + strp_reskey);
                }
            }
            else if (this.ds_urlwebsrv == null)
            {
                throw new IOException("JWS without URL, failed to load resource /" + strp_reskey);
            }
            // From here on the server URL is the base, and create_url combines it with the key.
            dsp_urlbase = this.ds_urlwebsrv;
        }
        /* */
        final URL dsl_url = c_iotools.get_tools().create_url(dsp_urlbase, strp_reskey);
        //#debug
        if (BO_DEBUG) System.out.println("load_internal: ds_url=" + dsl_url + " bop_allow_caches=" + bop_allow_caches);
        try
        {
            URLConnection dsl_con = dsl_url.openConnection();
            // Caches are used only when both the connection default and the caller allow them;
            // resource jars are fetched with false so that a cached copy is not reused.
            dsl_con.setUseCaches(dsl_con.getDefaultUseCaches() && bop_allow_caches);
            dsl_con.connect();
            InputStream dsl_stream = dsl_con.getInputStream();
            //#debug
            if (BO_DEBUG)
            {
                // Debug only: the whole body is read, its first 32 bytes are dumped, and a fresh
                // in-memory stream replaces the consumed one.
                byte[] byrl_content = c_iotools.read_complete(dsl_stream);
                System.out.println("load_internal: content.length=" + byrl_content.length);
                c_datahelper.dump(byrl_content, 0, Math.min(byrl_content.length, 32));
                dsl_stream = new ByteArrayInputStream(byrl_content);
            }
            return dsl_stream;
        }
        catch (IOException e)
        {
            // Every connection failure surfaces as FileNotFoundException, carrying the original
            // message or "invalid URL" when there is none.
            String str_error = e.getMessage();
            if (str_error == null)
            {
                str_error = "invalid URL";
            }
            throw new FileNotFoundException(str_error);
        }
    } // load_internal()

    /**
     * Public entry for fetching with an explicit base; failures propagate as IOException.
     */
    public InputStream m_fetch_resource_as_stream(
        URL dsp_urlbase, String strp_reskey, boolean bop_allow_caches)
            throws IOException
    {
        return load_internal(dsp_urlbase, strp_reskey, bop_allow_caches);
    }

    /**
     * Same with no base, so the code base is tried before the server.
     */
    public InputStream m_fetch_resource_as_stream(
        String strp_reskey, boolean bop_allow_caches)
            throws IOException
    {
        return m_fetch_resource_as_stream(null, strp_reskey, bop_allow_caches);
    }

    /**
     * Variant that hides failures: any exception is logged and gives null, which callers treat as
     * "not available".
     */
    private InputStream m_fetch_resource(final String strp_resource, boolean bop_allow_caches)
    {
        try
        {
            return m_fetch_resource_as_stream(strp_resource, bop_allow_caches);
        }
        catch (Exception dsp_exception)
        {
            if (c_const.dss_log.is_error_enabled())
            {
                c_const.dss_log.error(STR_C, "load_resource", "failed to load resource " + strp_resource, dsp_exception);
            }
            return null;
        }
    } // m_fetch_resource()

    /**
     * Cancels a running download, given the Object[] handed to m_initiate_download: slot 0 holds
     * the source stream and slot 1 a one-element Boolean flag. Setting the flag and closing the
     * stream lets the flag checks in m_download_resource return null.
     */
    public final static boolean m_cancel_download(Object objp_arg)
    {
        final Object[] objrl_args = (Object[]) objp_arg;
        final InputStream dsl_stream = (InputStream) objrl_args[0];
        // Slot 0 is cleared once a download has finished, so a late cancel returns false without
        // touching anything.
        if (dsl_stream == null)
        {
            return false;
        }
        final Boolean[] dsrl_cancel = (Boolean[]) objrl_args[1];
        /* */
        dsrl_cancel[0] = true;
        try
        {
            dsl_stream.close();
        }
        catch (IOException e)
        {
            // A failed close is reported as false although the flag is already set, so the
            // download is still treated as cancelled at its next flag check.
            return false;
        }
        //#debug
        if (BO_DEBUG) System.out.println("#canceled download");
        return true;
    }

    /**
     * Loads the index from <webdir>/<name> with caches allowed, then parses it; an unavailable
     * file becomes FileNotFoundException.
     */
    public void m_load_resource_info_xml(String strp_resource)
            throws Exception
    {
        InputStream l_ds_inpstr = m_fetch_resource(this.str_webdir + "/" + strp_resource, true);
        if (l_ds_inpstr == null)
        {
            throw new FileNotFoundException("Could not load XML file '" + strp_resource + "'");
        }
        m_parse_resource_info_xml(l_ds_inpstr);
    } // m_load_resource_info_xml()

    /**
     * Registers a file that already exists below the install directory. Unlike register_lib, it
     * keeps the relative path in strc_file and decides through m_is_resource_supported, which only
     * checks, so this method writes the table entry itself.
     */
    public boolean m_register_resource(String strp_reskey,
            String strp_relativepath, String strp_os, String strp_subos, String strp_arch, String strp_deps)
    {
        // Keys use "/" as separator; converting it makes the relative path valid where the
        // platform separator differs.
        strp_relativepath = strp_relativepath.replace('/', File.separatorChar);
        File dsl_namefile = new File(this.ds_filinstalldir, strp_relativepath);
        if (! dsl_namefile.exists())
        {
            return false;
        }
        final String strl_abspath = dsl_namefile.getAbsolutePath();
        c_resource_properties dsl_props = new c_resource_properties(
            strp_reskey, strp_os, strp_subos, strp_arch, strp_deps);
        dsl_props.strc_file = strp_relativepath;
        // Rejection happens if os, sub-os or arch do not fit, a dependency is missing, or an entry
        // with a better sub-os rank is already registered under this key.
        if (! m_is_resource_supported(dsl_props, false))
        {
            return false;
        }
        if (strp_deps != null)
        {
            System.out.println("All dependencies are available for resource " + strp_reskey);
        }
        dsl_props.strc_abspath = strl_abspath;
        this.ht_supported.put(strp_reskey, dsl_props);
        return true;
    } // m_register_resource()

    /**
     * Converts "/" to the platform separator before delegating; the six-argument form does no
     * conversion.
     */
    public boolean register_lib(String strp_key, String strp_file,
            String strp_os, String strp_subos, String strp_arch)
    {
        strp_file = strp_file.replace('/', File.separatorChar);
        return register_lib(strp_key, strp_file, strp_os, strp_subos, strp_arch, null);
    }

    /**
     * Registers a library file that already exists below the install directory; its absolute path
     * goes into both strc_file and strc_abspath, so m_install_jnilib later returns or loads it
     * directly instead of downloading.
     */
    public boolean register_lib(String strp_key, String strp_file, 
            String strp_os, String strp_subos, String strp_arch, String strp_libdeps)
    {
        File dsl_namefile = new File(this.ds_filinstalldir, strp_file);
        if (! dsl_namefile.exists())
        {
            return false;
        }
        final String strl_abspath = dsl_namefile.getAbsolutePath();
        c_resource_properties dsl_props = new c_resource_properties(
            strp_key, strp_os, strp_subos, strp_arch, strp_libdeps);
        dsl_props.strc_file = strl_abspath;
        dsl_props.strc_abspath = strl_abspath;
        // register_supported both checks the entry and, on success, stores it in the table.
        if (! register_supported(dsl_props, false))
        {
            return false;
        }
        if (strp_libdeps != null)
        {
            System.out.println("All dependencies are available for library " + strp_file);
        }
        return true;
    } // register_lib()

    /** returns the absolute path or null */
    public String m_install_resource(String strp_reskey,
            final i_download_controller dsp_controller)
                throws IOException, GeneralSecurityException
    {
        // Only keys accepted into the table can be installed; unknown or rejected keys give null
        // without any download.
        final c_resource_properties dsl_props = this.ht_supported.get(strp_reskey);
        if (dsl_props == null)
        {
            return null;
        }
        else
        {
            return m_install_resource(dsl_props, dsp_controller);
        }
    } // m_install_resource()

    /**
     * Downloads the resource and extracts it into INSTALLDIR/resources/hexhash/
     *
     * @return the absolute path of the extraction directory
     */
    private String m_install_resource(final c_resource_properties dsp_props, final i_download_controller dsp_controller) 
            throws IOException, GeneralSecurityException
    {
        // Example: install directory "/opt/app" and hash "ab12" give extraction directory
        // "/opt/app/resources/ab12" and jar "/opt/app/resources/ab12.jar", so jars with different
        // contents get different directories.
        final File dsl_dir = new File(this.ds_filinstalldir + File.separator + "resources", dsp_props.strc_res_hash);
        final String strl_abspath = dsl_dir.getAbsolutePath();
        File dsl_jar = new File(strl_abspath + ".jar");
        // Records every directory and file this call creates or rewrites, so on failure they are
        // deleted newest first, files before the directories that hold them.
        Stack dsl_stack = new Stack();
        // Becomes true only after all entries have been extracted and checked; the outer finally
        // uses it to decide whether to roll back.
        boolean bol_ok = false;
        try
        {

            byte[] byrl_jar = null;
            JarInputStream dsl_jarstream = null;
            /* */
            if (dsl_jar.exists())
            {
                // create directory
                if (dsl_dir.mkdirs())
                {
                    dsl_stack.push(dsl_dir);
                }
                //#debug
                if (BO_DEBUG) System.out.println("#jar already exists on disk");
                /* */
                c_bytearrayoutputstream dsl_baos = new c_bytearrayoutputstream(dsp_props.imc_res_size);
                // A jar left by an earlier run is read back and hashed; only a matching hash lets
                // it be reused, otherwise it is downloaded again and overwritten.
                c_iotools.copy_to_and_close(new FileInputStream(dsl_jar), dsl_baos);
                byrl_jar = dsl_baos.get_buffer();
                final int imc_jarsize = dsl_baos.get_size();
                /* */
                i_hashalgorithm dsl_hshalgo = this.ds_hshalgo.hash_new();
                dsl_hshalgo.hash_init();
                dsl_hshalgo.hash_update(byrl_jar, 0, imc_jarsize);
                byte[] byrl_fingerprint = dsl_hshalgo.hash_final();
                // The code treats a result of -1 from c_datahelper.compare as equal contents, so
                // any other result or a length difference counts as a mismatch.
                if (byrl_fingerprint.length != dsp_props.m_get_res_hash().length
                        || -1 != c_datahelper.compare(byrl_fingerprint, 0, dsp_props.m_get_res_hash(), 0,
                            byrl_fingerprint.length))
                {
                    //#debug
                    if (BO_DEBUG) System.out.println("#jar exists but hash is wrong");
                }
                else
                {
                    dsl_jarstream = new JarInputStream(new ByteArrayInputStream(byrl_jar, 0, imc_jarsize));
                }
            }
            /* */
            if (dsl_jarstream == null)
            {
                //#debug
                if (BO_DEBUG) System.out.println("#need downloading");
                /* download special resource */
                c_bytearrayoutputstream dsl_baos = m_download_resource(dsp_props, dsp_controller);
                // Null covers a missing zip name, a failed fetch, cancellation, an oversized body
                // and a wrong hash, because m_download_resource logs its IOExceptions and returns
                // null.
                if (dsl_baos == null)
                {
                    throw new IOException("downloading " + dsp_props.strc_keyname + " failed");
                }
                /* */
                //#debug
                if (BO_DEBUG) System.out.println("#writing jar to disk");
                // create directory
                if (dsl_dir.mkdirs())
                {
                    dsl_stack.push(dsl_dir);
                }
                // write jar file
                c_iotools.copy_to(dsl_baos.get_buffer(), 0, dsl_baos.size(), dsl_jar);
                if (! dsl_jar.exists())
                {
                    throw new IOException("downloaded jar file does not exist");
                }
                // Pushed after the write, so a later extraction or certificate failure also
                // removes the downloaded jar; a jar reused from an earlier run is not pushed and
                // survives a failure.
                dsl_stack.push(dsl_jar);
                /* */
                dsl_jarstream = new JarInputStream(new ByteArrayInputStream(dsl_baos.get_buffer(), 0, dsl_baos.size()));
            }
            /* extract jar contents */
            try
            {
                JarEntry dsl_entry = null;
                // Entries come from the in-memory jar bytes rather than the file, so what is
                // extracted is exactly what was hashed.
                while ((dsl_entry = dsl_jarstream.getNextJarEntry()) != null)
                {
                    final String strl_jarentryname = dsl_entry.getName();
                    // Manifest and signature entries under META-INF are not extracted;
                    // JarInputStream still uses them to verify signed entries.
                    if (strl_jarentryname.equals("META-INF") ||
                        strl_jarentryname.equals("META-INF/MANIFEST.MF") ||
                        strl_jarentryname.startsWith("META-INF/"))
                        /* ignore meta information */
                    {
                        continue;
                    }
                    /* */
                    String strl_relpath = strl_jarentryname.replace('/', File.separatorChar);
                    final String strl_extractpath = strl_abspath + File.separator + strl_relpath;
                    File dsl_ex = new File(strl_extractpath);
                    // Entry names such as "../x" resolve outside the extraction directory; such a
                    // jar is rejected before anything is written for that entry.
                    if (! m_is_inside(dsl_dir, dsl_ex))
                    {
                        throw new IOException("jar entry '" + strl_jarentryname + "' lies outside of the extraction directory");
                    }
                    /* */
                    if (dsl_entry.isDirectory())
                    {
                        // mkdirs returns true only when it created something, so only new
                        // directories are recorded for rollback.
                        if (dsl_ex.mkdirs())
                        {
                            dsl_stack.push(dsl_ex);
                        }
                        continue;
                    }
                    /* */
                    if (dsl_ex.exists())
                    {
                        /* we need to verify the contents of the files first */
                        //#debug
                        if (BO_DEBUG) System.out.println("#read existing file to memory");
                        /* */
                        c_bytearrayoutputstream dsl_fbuffer = new c_bytearrayoutputstream((int) dsl_ex.length());
                        // An existing file is compared with the entry's bytes and rewritten only
                        // when they differ; an unchanged file is neither rewritten nor recorded,
                        // while a rewritten one is recorded and would be deleted by a later
                        // failure.
                        c_iotools.copy_to_and_close(new FileInputStream(dsl_ex), dsl_fbuffer);
                        //#debug
                        if (BO_DEBUG) System.out.println("#decompress file in memory");
                        // getSize gives -1 when the jar does not state the entry size, and then
                        // 4096 is passed as the buffer size instead.
                        int iml_astream_size = (int)dsl_entry.getSize();
                        if (iml_astream_size == -1)
                            iml_astream_size = 4 * 1024;
                        c_bytearrayoutputstream dsl_ebuffer = new c_bytearrayoutputstream(iml_astream_size);
                        try
                        {
                            // Copying reads the entry to its end, which is also what lets
                            // JarInputStream verify it and report its certificates further down.
                            c_iotools.copy_to(dsl_jarstream, dsl_ebuffer);                          
                        }
                        finally
                        {
                            dsl_ebuffer.close();
                        }
                        /* */
                        if (-1 != c_datahelper.compare(dsl_fbuffer.get_buffer(), 0, dsl_fbuffer.get_size(),
                            dsl_ebuffer.get_buffer(), 0, dsl_ebuffer.get_size()))
                        {
                            //#debug
                            if (BO_DEBUG) System.out.println("#write decompressed data to disk");
                            c_iotools.copy_to(dsl_ebuffer.get_buffer(), 0, dsl_ebuffer.get_size(), dsl_ex);
                            dsl_stack.push(dsl_ex);
                        }
                        else
                        {
                            //#debug
                            if (BO_DEBUG) System.out.println("#file content ok");
                        }
                    }
                    else
                    {
                        // New parent directories are recorded before the file, so rollback deletes
                        // the file first and then the directory it leaves empty.
                        if (dsl_ex.getParentFile().mkdirs())
                        {
                            dsl_stack.push(dsl_ex.getParentFile());
                        }
                        /***** decompress file to disk *****/
                        //#debug
                        if (BO_DEBUG) System.out.println("#file did not exist before");
                        c_iotools.copy_to(dsl_jarstream, dsl_ex);
                        dsl_stack.push(dsl_ex);
                    }
                    /* */
                    if (!this.dsc_signing_certs.isEmpty())
                    {
                        // JarEntry.getCertificates is meaningful only after the entry data has
                        // been read completely, which is why this check follows the copy; a
                        // failure here throws and rolls back everything written so far.
                        Certificate[] drrl_certs = dsl_entry.getCertificates();
                        if (drrl_certs == null || drrl_certs.length == 0)
                        {
                            throw new CertificateException("jar file does not contain a certificate");
                        }
                        /* */
                        Certificate dsl_jarcert = drrl_certs[0];
                        // Only the first certificate of the entry is compared, by equals, with
                        // each accepted certificate.
                        boolean bol_certsok = false;
                        /* */
                        for (Certificate dsl_cert : this.dsc_signing_certs)
                        {
                            //#debug
                            if (BO_DEBUG)
                                c_const.dss_log.debug(STR_C, "Certificates", "checking code signing cert: " + dsl_cert);
                            /* */
                            if (dsl_jarcert.equals(dsl_cert))
                            {
                                bol_certsok = true;
                                break;
                            }
                        }
                        /* */
                        if (!bol_certsok)
                        {
                            c_const.dss_log.debug(STR_C, "m_install_resource", "try installing "
                                + dsp_props.strc_keyname + ": signature is not ok: certs=" + drrl_certs);
                            throw new CertificateException(
                                "certificate of jar file does not match any " +
                                "of the given certificates");
                        }
                    }
                    /* */
                    dsl_jarstream.closeEntry();
                } // while Jar
                /* */
                bol_ok = true;
            }
            finally
            {
                // Closes the jar stream on success and on failure alike; it reads from memory, so
                // no file handle stays open.
                dsl_jarstream.close();
            }
        }
        finally
        {
            // On any exception or error before bol_ok is set, every recorded path is deleted;
            // failed deletions are ignored.
            if (! bol_ok)
            {
                /* delete all files just created */
                while (!dsl_stack.empty())
                {
                    File dsl_file = (File)dsl_stack.pop();
                    /* no need to empty directory: all new files are on stack and have been deleted */
                    dsl_file.delete();
                }
            }
        } // finally
        /* */
        dsp_props.strc_abspath = strl_abspath;
        // strc_abspath now records the extraction directory; m_install_jnilib replaces it with the
        // library path afterwards.
        return strl_abspath;
    } // m_install_resource()

    /**
     * Compares canonical paths, so ".." segments are resolved before the test. The separator is
     * appended to the base so that "/opt/r/ab12x/f" is not taken as inside "/opt/r/ab12", while
     * "/opt/r/ab12/f" is.
     */
    private static boolean m_is_inside(File dsp_base, File dsp_file) throws IOException
    {
        String strl_base = dsp_base.getCanonicalPath();
        final String strl_file = dsp_file.getCanonicalPath();
        if (strl_file.equals(strl_base))
        {
            return true;
        }
        if (! strl_base.endsWith(File.separator))
        {
            strl_base += File.separator;
        }
        return strl_file.startsWith(strl_base);
    }

    /**
     * Fetches the resource. WARNING: this may throw an exception!
     */
    private c_bytearrayoutputstream m_download_resource(
        final c_resource_properties dsp_props, i_download_controller dsp_controller)
            throws IOException
    {
        /* Download the resource */
        String strl_resreskey = dsp_props.strc_res_zip;
        // Downloads <webdir>/resources/<zip> into memory without caches, hashing it as it reads
        // and stopping once the byte count exceeds the declared size. The buffer is returned only
        // if the hash matches and nothing was cancelled; a missing zip name, a failed fetch, a
        // cancel or an oversized body gives null, and IOExceptions, including a hash mismatch, are
        // logged and also give null.
        if (strl_resreskey == null || strl_resreskey.equals(""))
        {
            return null;
        }
        /* */
        InputStream dsl_fstream = m_fetch_resource(this.str_webdir + "/" + "resources" + "/" + strl_resreskey, false);
        if (dsl_fstream == null)
        {
            //#debug
            if (BO_DEBUG) System.out.println("m_download_resource: m_fetch_resource failed");
            return null;
        }
        try
        {
            Object objl_opaque = null;
            final Object[] objrl_args;
            // A one-element array, so the cancel callback can set the flag in place and this
            // method sees it at each of its checks.
            final Boolean[] dsrl_cancel = new Boolean[1];
            dsrl_cancel[0] = false;
            if (dsp_controller != null)
            {
                objrl_args = new Object[2];
                objrl_args[0] = dsl_fstream;
                objrl_args[1] = dsrl_cancel;
                /*
                 * Notify the download controller that we want to initiate
                 * this download
                 */
                objl_opaque = dsp_controller.m_initiate_download(dsp_props.strc_keyname, objrl_args);
                // A null handle from the controller means the download was declined, so nothing is
                // read.
                if (objl_opaque == null)
                {
                    //#debug
                    if (BO_DEBUG) System.out.println("m_download_resource: m_initiate_download canceled");
                    return null;
                }
            }
            else
            {
                objrl_args = null;
            }
            c_bytearrayoutputstream dsl_baos = new c_bytearrayoutputstream();
            i_hashalgorithm dsl_hshalgo = this.ds_hshalgo.hash_new();
            try
            {
                dsl_hshalgo.hash_init();
                int iml_read = 0;
                int iml_read_total = 0;
                // First check: a cancel made during m_initiate_download takes effect before any
                // byte is read.
                if (dsrl_cancel[0])
                {
                    //#debug
                    if (BO_DEBUG) System.out.println("m_download_resource: canceled");
                    return null;
                }
                /* */
                final byte[] byrl_buffer = new byte[1024];
                if (dsp_controller != null)
                {
                    dsp_controller.m_start(objl_opaque);
                }
                // Reads in 1024-byte blocks until the stream reports its end; after
                // m_cancel_download has closed the stream, the later flag checks return null
                // however the loop ended.
                while ((iml_read = dsl_fstream.read(byrl_buffer, 0, byrl_buffer.length)) >= 0)
                {
                    if (iml_read > 0)
                    {
                        // The running total is checked against the declared size, so a body larger
                        // than announced is dropped before its excess is hashed or buffered.
                        iml_read_total += iml_read;
                        /* */
                        if (iml_read_total > dsp_props.imc_res_size)
                        {
                            //#debug
                            if (BO_DEBUG) System.out.println(
                                "m_download_resource: bad size iml_read_total=" + iml_read_total +
                                " dsl_props.imc_res_size=" + dsp_props.imc_res_size);
                            return null;
                        }
                        /* */
                        dsl_hshalgo.hash_update(byrl_buffer, 0, iml_read);
                    }
                    /* */
                    if (dsp_controller != null)
                    {
                        // Example: 512 of a declared 2048 bytes gives 25; since the total never
                        // exceeds the size, the value stays at most 100. Progress is also reported
                        // after a zero-byte read.
                        int imp_perc = 100 * iml_read_total / dsp_props.imc_res_size;
                        dsp_controller.m_progress(objl_opaque, imp_perc);
                    }
                    /* */
                    dsl_baos.write(byrl_buffer, 0, iml_read);
                }
            }
            finally
            {
                dsl_baos.close();
            }
            // Second check: a cancel during reading discards the data even if the read loop ended
            // normally.
            if (dsrl_cancel[0])
            {
                //#debug
                if (BO_DEBUG) System.out.println("m_download_resource: canceled-2");
                return null;
            }
            /* */
            byte[] byrl_fingerprint = dsl_hshalgo.hash_final();
            if (byrl_fingerprint.length != dsp_props.m_get_res_hash().length)
            {
                throw new IOException("the hashes have a different length");
            }
            /* */
            if (-1 != c_datahelper.compare(byrl_fingerprint, 0, dsp_props.m_get_res_hash(), 0, byrl_fingerprint.length))
            {
                throw new IOException("wrong hash");
            }
            /* */
            if (dsrl_cancel[0])
            {
                //#debug
                if (BO_DEBUG) System.out.println("m_download_resource: canceled-3");
                return null;
            }
            // Slot 0 is cleared before m_finished, so a call to m_cancel_download from the finish
            // callback or later returns false.
            if (dsp_controller != null && objrl_args != null)
            {
                /* clear the stream reference so that a later cancel does nothing */
                objrl_args[0] = null;
                dsp_controller.m_finished(objl_opaque);
            }
            return dsl_baos;
        }
        catch (IOException e)
        {
            //#debug
            if (BO_DEBUG) e.printStackTrace();
            if (c_const.dss_log.is_error_enabled())
            {
                c_const.dss_log.error(STR_C, "install_resource",
                    "download of resource '" + strl_resreskey + "' failed", e);
            }
        }
        finally
        {
            // The source stream is closed on every path, including the early null returns inside
            // the try.
            dsl_fstream.close();
        }
        // Reached only after a logged IOException.
        return null;
    } // m_download_resource()

    /**
     * Returns the recorded strc_abspath without installing anything; null for an unknown key or
     * for one neither installed nor registered from disk.
     */
    public final String m_get_installed_jnilib(String strp_key)
    {
        final c_resource_properties dsl_props = this.ht_supported.get(strp_key);
        if (dsl_props == null)
        {
            return null;
        }
        return dsl_props.strc_abspath;
    }

    /**
     * Reads the same field as m_get_installed_jnilib; whether it holds a directory or a file path
     * depends on how the key was registered or installed.
     */
    public final String m_get_installed_resource_dir(String strp_key)
    {
        final c_resource_properties dsl_props = this.ht_supported.get(strp_key);
        if (dsl_props == null)
        {
            return null;
        }
        return dsl_props.strc_abspath;
    }

    /**
     * Loads through system_load at most once per properties object; an UnsatisfiedLinkError leaves
     * boc_loaded false, so a later call tries again.
     */
    private final static void m_load_jnilib(c_resource_properties dsp_props)
    {
        String strl_libfile = dsp_props.strc_abspath;
        /* */
        if (dsp_props.boc_loaded)
        {
            return;
        }
        /* may throw a UnsatisfiedLinkError */
        system_load(strl_libfile);
        /* */
        dsp_props.boc_loaded = true;
    }

    /**
     * @return 1 if already loaded, 0 if not yet loaded, -1 if not supported/no such lib
     */
    public int m_is_already_loaded(String strp_key)
    {
        final c_resource_properties dsl_props = this.ht_supported.get(strp_key);
        /* */
        if (dsl_props == null)
        {
            return -1;
        }
        // Alias keys share the properties object, so a library loaded under one key reports 1
        // under its alias as well.
        if (dsl_props.boc_loaded)
        {
            return 1;
        }
        /* */
        return 0;
    } // m_is_already_loaded()

    /**
     * Wraps m_install_jnilib, which installs without loading, and turns I/O, security and general
     * security failures into a logged null.
     */
    public String m_install_jnilib_nothrow(String strp_key, 
            i_download_controller dsp_controller, boolean bop_allow_copy)
    {
        try
        {
            return m_install_jnilib(strp_key, dsp_controller, bop_allow_copy);
        }
        catch (IOException e)
        {
            if (c_const.dss_log.is_error_enabled())
            {
                c_const.dss_log.error(STR_C, "install_lib",
                    "failed to install library (key=" + strp_key + ")", e);
            }
            return null;
        }
        catch (SecurityException dsp_se)
        {
            if (c_const.dss_log.is_error_enabled())
            {
                c_const.dss_log.error(STR_C, "install_lib",
                    "failed to install library (key=" + strp_key + ")", dsp_se);
            }
            return null;
        }
        catch (GeneralSecurityException dsp_gse)
        {
            if (c_const.dss_log.is_error_enabled())
            {
                c_const.dss_log.error(STR_C, "install_lib",
                    "failed to install library (key=" + strp_key + ")", dsp_gse);
            }
            return null;
        }
    } // m_install_jnilib_nothrow()

    /**
     * Installs only; the library is not loaded, and a key that already has a path returns it at
     * once.
     */
    public String m_install_jnilib(String strp_key, 
            i_download_controller dsp_controller, boolean bop_allow_copy)
                throws IOException, GeneralSecurityException
    {
        return m_install_jnilib(strp_key, dsp_controller, bop_allow_copy, false);
    } // m_install_jnilib()

    private boolean m_install_dependencies(final c_resource_properties dsp_props, 
            final i_download_controller dsp_controller)
                throws IOException, GeneralSecurityException
    {
        final String strl_deps = dsp_props.strc_res_depsvalue;
        if (strl_deps == null)
        {
            return true;
        }
        String[] strrl_libdeps = c_datahelper.split_string(strl_deps, ',');
        for (int iml_i = 0; iml_i < strrl_libdeps.length; iml_i++)
        {
            final String strl_tok = strrl_libdeps[iml_i].trim();
            if (strl_tok.length() == 0)
            {
                continue;
            }
            if (!strl_tok.startsWith("@"))
            {
                continue;
            }
            final String strl_reskey = strl_tok.substring(1);
            // m_install_resource does not consult strc_abspath, so a dependency is extracted again
            // on every call; files whose contents already match are left as they are.
            final String strl_abspath = m_install_resource(strl_reskey, dsp_controller);
            if (strl_abspath == null)
            {
                /* the dependency is not a supported resource */
                return false;
            }
            System.out.println("installed dependency for " + dsp_props.strc_keyname + ": " + strl_tok);
        }
        return true;
    }

    /** do actual loading */
    private String m_install_jnilib(String strp_key, 
            i_download_controller dsp_controller, boolean bop_allow_copy, boolean bop_load)
                throws IOException, GeneralSecurityException
    {
        // Shared path for installing and loading: an entry that already has a path is returned or
        // loaded directly; otherwise its dependencies are installed, its jar is extracted and the
        // library is looked up in the extraction directory under strc_jnilib.
        final c_resource_properties dsl_props = this.ht_supported.get(strp_key);
        if (dsl_props == null)
        {
            return null;
        }
        /* */
        String strl_libabspath = dsl_props.strc_abspath;
        // A path exists after register_lib or after an earlier successful install, so no download
        // happens again.
        if (strl_libabspath != null)
        {
            if (! bop_load)
            {
                return strl_libabspath;
            }
            /* ask for load */
            m_load_jnilib(dsl_props);
            return strl_libabspath;
        }
        /* */
        if (! m_install_dependencies(dsl_props, dsp_controller))
        {
            /* a dependency could not be installed */
            return null;
        }
        /* */
        String strl_installdir = m_install_resource(dsl_props, dsp_controller);
        /* */
        String strl_libname = strl_installdir + File.separator + dsl_props.strc_jnilib;
        // Example: extraction directory "/opt/app/resources/ab12" and jnilib "libfoo.so" give
        // "/opt/app/resources/ab12/libfoo.so".
        File dsl_libfile = new File(strl_libname);
        if (! dsl_libfile.exists())
        {
            // m_install_resource stored the directory in strc_abspath; resetting it keeps a later
            // call from returning a directory as the library path, and that call installs again.
            dsl_props.strc_abspath = null;
            return null;
        }
        /* */
        if (! bop_load)
        {
            strl_libabspath = strl_libname;
            dsl_props.strc_abspath = strl_libabspath;
            return strl_libabspath;
        }
        /* */
        try
        {
            // boc_loaded and the path are recorded only after the load has succeeded.
            system_load(dsl_libfile.getAbsolutePath());
            dsl_props.boc_loaded = true;
            /* */
            strl_libabspath = strl_libname;
            dsl_props.strc_abspath = strl_libabspath;
            return strl_libabspath;
        }
        catch (UnsatisfiedLinkError dsp_link)
        {
            // Any other link failure is passed on unchanged.
            if (! is_already_loaded(dsp_link))
            {
                throw dsp_link;
            }
            /* library is loaded by another classloader: create a copy of the library now */
            String strl_libfilename = dsl_libfile.getName();
            // The copy name puts a counter before the last dot: "libfoo.so" becomes "libfoo1.so",
            // "libfoo2.so" and so on; a name without a dot gets the counter at the end, "foo"
            // becoming "foo1".
            int iml_offs = strl_libfilename.lastIndexOf(".");
            if (iml_offs < 0)
            {
                iml_offs = strl_libfilename.length();
            }
            /* */
            String strl_base = strl_libfilename.substring(0, iml_offs);
            String strl_ext = strl_libfilename.substring(iml_offs);
            /* */
            int iml_cnt = 1;
            // Tries copies 1 to 11: after a failed attempt the counter is checked before it is
            // raised, so the attempt with 11 is the last and its error is rethrown.
            while (true)
            {
                // Copies are placed next to the original library, inside the extraction directory.
                File dsl_libfile_copy = new File(dsl_libfile.getParentFile(), strl_base + iml_cnt + strl_ext);
                /* if file already exists, try to load the existing copy */
                if (! dsl_libfile_copy.exists())
                {
                    // A copy left by an earlier run is reused without copying; when none exists
                    // and copying is not allowed, the method gives up with null.
                    if (! bop_allow_copy)
                    {
                        return null;
                    }
                    /* */
                    c_iotools.copy_to(dsl_libfile, dsl_libfile_copy);
                }
                /* now try to load this library copy */
                try
                {
                    strl_libabspath = dsl_libfile_copy.getAbsolutePath();
                    system_load(strl_libabspath);
                    dsl_props.boc_loaded = true;
                    /* */
                    dsl_props.strc_abspath = strl_libabspath;
                    return strl_libabspath;
                }
                catch (UnsatisfiedLinkError dsp_link_2)
                {
                    if (! is_already_loaded(dsp_link_2))
                    {
                        throw dsp_link_2;
                    }
                    if (iml_cnt > 10)
                    {
                        /* give up */
                        throw dsp_link_2;
                    }
                    iml_cnt++;
                }
            } // while
        } // catch
    } // m_install_jnilib()

    /**
     * Same as m_install_jnilib but also loads the library, falling back to renamed copies when
     * another class loader holds it; UnsatisfiedLinkError propagates to the caller.
     */
    public String install_and_load_library(String strp_key,
            i_download_controller dsp_controller, boolean bop_allow_copy)
                throws IOException, GeneralSecurityException
    {
        return m_install_jnilib(strp_key, dsp_controller, bop_allow_copy, true);
    }

    /**
     * Trims the name and returns its canonical form only for an existing directory, so lists built
     * from it compare equal for the same directory written differently; null otherwise.
     */
    private static File is_existing_dir(String str_dir)
    {
        File dsl_dir = new File(str_dir.trim());
        if (!dsl_dir.isDirectory())
        {
            return null;
        }
        try
        {
            return new File(dsl_dir.getCanonicalPath());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    // ld test: extract library dirs from LD_LIBRARY_PATH and java.library.path
    private static void add_paths(String str_paths, ArrayList<File> dsp_vec)
    {
        // Splits a colon-separated path list and appends, in order, each existing directory not
        // already present.
        if (str_paths == null)
        {
            return;
        }
        /* */
        final StringTokenizer dsl_tok = new StringTokenizer(str_paths, ":");
        while (dsl_tok.hasMoreTokens())
        {
            File dsl_file = is_existing_dir(dsl_tok.nextToken());
            if (dsl_file != null && ! dsp_vec.contains(dsl_file))
            {
                dsp_vec.add(dsl_file);
            }
        }
    } // add_paths()

    // ld test: parse linux configuration file ld.so.conf
    private static void parse_ld_config(File dsp_file, ArrayList<File> dsp_vec, Hashtable<File, Boolean> dsp_ht)
    {
        // Collects the directories listed in an ld.so.conf-style file, following its include
        // lines.
        if (! dsp_file.isFile())
        {
            return;
        }
        // put returns the previous mapping, so a non-null result means this file was already read
        // and the include chain has looped back.
        Boolean dsl_bool = dsp_ht.put(dsp_file, Boolean.TRUE);
        if (dsl_bool != null)
        {
            /* avoid cycles */
            return;
        }
        try
        {
            byte[] byrl_buffer = c_iotools.read_complete(dsp_file);
            String strl_conf = new String(byrl_buffer);
            /* */
            StringTokenizer dsl_tok = new StringTokenizer(strl_conf, "\r\n");
            // Line ends split the text into rows, and empty rows yield no token; comment and
            // include rows are recognised only when they start in the first column.
            while (dsl_tok.hasMoreTokens())
            {
                final String strl_row = dsl_tok.nextToken();
                if (strl_row.startsWith("#"))
                {
                    continue;
                }
                if (strl_row.startsWith("include "))
                {
                    // The include pattern is resolved against the including file's directory by
                    // c_iotools.find_files, and each match is parsed recursively with the same
                    // visited table.
                    String strl_file = strl_row.substring(8).trim();
                    File dsl_base = new File(dsp_file.getParent());
                    ArrayList<File> dsl_vec = new ArrayList<File>();
                    c_iotools.find_files(dsl_base, strl_file, dsl_vec);
                    final int iml_n = dsl_vec.size();
                    for (int iml_i = 0; iml_i < iml_n; iml_i++)
                    {
                        final File dsl_file_inc = dsl_vec.get(iml_i);
                        parse_ld_config(dsl_file_inc, dsp_vec, dsp_ht);
                    }
                    continue;
                }
                // Every other row is taken as a directory name; rows naming no existing directory
                // are ignored.
                File dsl_file = is_existing_dir(strl_row);
                if (dsl_file != null && ! dsp_vec.contains(dsl_file))
                {
                    dsp_vec.add(dsl_file);
                }
            }
        }
        catch (IOException e)
        {
            // A read error is printed and ends parsing of this file only; directories found so far
            // stay in the list.
            e.printStackTrace();
            return;
        }
    } // parse_ld_config()

    /**
     * Builds the search list once and caches it; synchronized so a concurrent caller waits and
     * then gets the cached list. The order is /lib, /usr/lib, /usr/local/lib, LD_LIBRARY_PATH,
     * java.library.path and, on Linux, /etc/ld.so.conf. On systems that are not unixoid the list
     * is empty, so plain-name dependencies cannot be resolved there.
     */
    private synchronized File[] get_ld_library_paths()
    {
        if (this.dsr_libdirs != null)
        {
            return this.dsr_libdirs;
        }
        ArrayList<File> dsl_vec = new ArrayList<File>();
        /* */
        if (c_system.is_os_unixoid())
        {
            /* 1. /lib and /usr/lib */
            File dsl_libdir = is_existing_dir("/lib");
            if (dsl_libdir != null) dsl_vec.add(dsl_libdir);
            dsl_libdir = is_existing_dir("/usr/lib");
            if (dsl_libdir != null) dsl_vec.add(dsl_libdir);
            dsl_libdir = is_existing_dir("/usr/local/lib");
            if (dsl_libdir != null) dsl_vec.add(dsl_libdir);
            /* */
            try
            {
                /* 1. LD_LIBRARY_PATH environment */
                add_paths(System.getenv("LD_LIBRARY_PATH"), dsl_vec);
            }
            catch (Throwable thr)
            {
                // A failure while reading the environment goes to
                // c_datahelper.rethrow_system_critical, and otherwise the list is built without
                // that variable.
                c_datahelper.rethrow_system_critical(thr);
            }
            /* 2. test java.library.path */
            add_paths(System.getProperty("java.library.path"), dsl_vec);
            /* */
            if (this.str_map_os.equals("linux"))
            {
                /* 3. parse /etc/ld.so.conf */
                parse_ld_config(new File("/etc/ld.so.conf"), dsl_vec, new Hashtable<File, Boolean>());
            }
        }
        /* */
        File[] dsrl_libdirs = dsl_vec.toArray(new File[dsl_vec.size()]);
        // The cache is never cleared, so directories added to the environment later are not seen
        // by this instance.
        this.dsr_libdirs = dsrl_libdirs;
        return this.dsr_libdirs;
    } // get_ld_library_paths()

    /**
     * Returns the part after the last "/", so "a/b/c" gives "c"; a key without "/" is returned
     * unchanged.
     */
    public static String m_remove_prefix(String strp_reskey)
    {
        int iml_lastslash = strp_reskey.lastIndexOf('/');
        if (iml_lastslash == -1)
        {
            return strp_reskey;
        }
        else
        {
            return strp_reskey.substring(iml_lastslash + 1);
        }
    } // m_remove_prefix()

    /**
     * Returns the part before the last "/", so "a/b/c" gives "a/b"; null when there is no "/".
     */
    public static String m_extract_prefix(String strp_reskey)
    {
        int iml_lastslash = strp_reskey.lastIndexOf('/');
        if (iml_lastslash == -1)
        {
            return null;
        }
        else
        {
            return strp_reskey.substring(0, iml_lastslash);
        }
    } // m_extract_prefix()

    /**
     * Check-only twin of register_supported: it applies the same os, sub-os, arch, dependency and
     * ranking rules but leaves the table unchanged.
     */
    private boolean m_is_resource_supported(
        final c_resource_properties dsp_props, boolean bop_systemlib)
    {
        if (dsp_props.strc_keyname == null)
        {
            return false;
        }
        final String strl_keyname = dsp_props.strc_keyname;
        
        if (dsp_props.strc_os == null)
        {
            return false;
        }
        if (! dsp_props.match_os(this.str_map_os))
        {
            return false;
        }
        /* */
        int imc_subosindex = 1;
        final String[] strrl_map_subos = this.strr_map_subos;
        if (dsp_props.strc_subos != null)
        {
            // find_element gives the entry's position in the sub-os list, and a sub-os not in the
            // list rejects the entry. Doubling leaves the odd rank 1 for entries without a sub-os;
            // on a Vista-based system winvista ranks 0, no sub-os 1, winnt 2, win9x 4 and any 6.
            imc_subosindex = c_datahelper.find_element(strrl_map_subos, dsp_props.strc_subos);
            if (imc_subosindex < 0)
            {
                return false;
            }
            imc_subosindex <<= 1;
        }
        if (dsp_props.strc_arch == null)
        {
            return false;
        }
        if (! dsp_props.match_arch(this.str_map_arch))
        {
            return false;
        }
        final String strl_deps = dsp_props.strc_res_depsvalue;
        if (strl_deps != null)
        {
            // Each comma-separated token must resolve, otherwise the entry is rejected with a
            // message naming the first unresolved token; blank tokens are skipped.
            String[] strrl_libdeps = c_datahelper.split_string(strl_deps, ',');
            File[] dsrl_libdirs = get_ld_library_paths();
            for (int iml_i = 0; iml_i < strrl_libdeps.length; iml_i++)
            {
                final String strl_tok = strrl_libdeps[iml_i].trim();
                if (strl_tok.length() == 0)
                {
                    continue;
                }
                // An "@key" token is satisfied only by a key already in the table, which makes
                // index order matter; an unresolved one falls through to the directory search
                // under its full text.
                if (strl_tok.startsWith("@"))
                {
                    String strl_reskey = strl_tok.substring(1);
                    if (ht_supported.get(strl_reskey) != null)
                    {
                        continue;
                    }
                }
                /* */
                if (strl_tok.startsWith(File.separator))
                {
                    // A token starting with the file separator is an absolute path and must name
                    // an existing regular file.
                    File dsl_file = new File(strl_tok);
                    if (dsl_file.isFile())
                    {
                        continue;
                    }
                }
                else
                {
                    boolean bol_libdeps_ok = false;
                    /* test ld search path */
                    for (int iml_j = 0; iml_j < dsrl_libdirs.length; iml_j++)
                    {
                        // For each search directory, the token is looked up as a file directly
                        // inside it, and the first hit satisfies the token.
                        File dsl_libdir = dsrl_libdirs[iml_j];
                        if (dsl_libdir.isFile())
                        {
                            if (dsl_libdir.equals(new File(strl_tok)))
                            {
                                /* match */
                            }
                        }
                        else
                        {
                            File dsl_sysfile = new File(dsl_libdir, strl_tok);
                            if (dsl_sysfile.isFile())
                            {
                                bol_libdeps_ok = true;
                                break;
                            }
                        }
                    } // for
                    if (bol_libdeps_ok)
                    {
                        continue;
                    }
                }
                System.out.println("Unresolved dependencies for resource " + dsp_props.strc_keyname + " (system library " + strl_tok + " could not be found).");
                return false;
            }
        }
        /* */
        c_resource_properties dsl_oldprop = this.ht_supported.get(strl_keyname);
        // An existing entry with the same key is kept when its rank is lower, which means a better
        // sub-os fit; an equal or higher rank lets the new entry through, so with equal fit the
        // later entry wins.
        if (dsl_oldprop != null)
        {
            int imc_oldprop_subos_imndex = 1;
            if (dsl_oldprop.strc_subos != null)
                imc_oldprop_subos_imndex = c_datahelper.find_element(strrl_map_subos, dsl_oldprop.strc_subos, Integer.MAX_VALUE) << 1;
            /* */
            if (imc_oldprop_subos_imndex < imc_subosindex)
            {
                /* the registered entry matches better, keep it */
                return false;
            }
        }
        /* */
        return true;
    } // m_is_resource_supported()

    /**
     * Same rules as m_is_resource_supported, but an accepted entry is stored in the table;
     * bop_systemlib only decides whether the failure message names the entry by get_fqn or by its
     * file.
     */
    private boolean register_supported(
        final c_resource_properties dsp_props, boolean bop_systemlib)
    {
        final String strl_keyname = dsp_props.strc_keyname;

        if (dsp_props.strc_keyname == null)
        {
            return false;
        }
        if (dsp_props.strc_os == null)
        {
            return false;
        }
        if (! dsp_props.match_os(this.str_map_os))
        {
            return false;
        }
        /* */
        int imc_subosindex = 1;
        final String[] strrl_map_subos = this.strr_map_subos;
        if (dsp_props.strc_subos != null)
        {
            imc_subosindex = c_datahelper.find_element(strrl_map_subos, dsp_props.strc_subos);
            if (imc_subosindex < 0)
            {
                return false;
            }
            // Doubled for the same reason as in m_is_resource_supported, so both methods rank
            // entries identically.
            imc_subosindex <<= 1;
        }
        if (dsp_props.strc_arch == null)
        {
            return false;
        }
        if (! dsp_props.match_arch(this.str_map_arch))
        {
            return false;
        }
        final String strl_deps = dsp_props.strc_res_depsvalue;
        if (strl_deps != null)
        {
            String[] strrl_libdeps = c_datahelper.split_string(strl_deps, ',');
            File[] dsrl_libdirs = get_ld_library_paths();
            for (int iml_i = 0; iml_i < strrl_libdeps.length; iml_i++)
            {
                final String strl_tok = strrl_libdeps[iml_i].trim();
                if (strl_tok.length() == 0)
                {
                    continue;
                }
                if (strl_tok.startsWith("@"))
                {
                    String strl_reskey = strl_tok.substring(1);
                    if (ht_supported.get(strl_reskey) != null)
                    {
                        continue;
                    }
                }
                /* */
                if (strl_tok.startsWith(File.separator))
                {
                    File dsl_file = new File(strl_tok);
                    if (dsl_file.isFile())
                    {
                        continue;
                    }
                }
                else
                {
                    boolean bol_libdeps_ok = false;
                    /* test ld search path */
                    for (int iml_j = 0; iml_j < dsrl_libdirs.length; iml_j++)
                    {
                        File dsl_libdir = dsrl_libdirs[iml_j];
                        if (dsl_libdir.isFile())
                        {
                            if (dsl_libdir.equals(new File(strl_tok)))
                            {
                                /* match */
                            }
                        }
                        else
                        {
                            File dsl_sysfile = new File(dsl_libdir, strl_tok);
                            if (dsl_sysfile.isFile())
                            {
                                bol_libdeps_ok = true;
                                break;
                            }
                        }
                    } // for
                    if (bol_libdeps_ok)
                    {
                        continue;
                    }
                }
                String strl_name = (bop_systemlib ? 
                    dsp_props.get_fqn() : dsp_props.strc_file);
                System.out.println("Unresolved dependencies for library " + strl_name + " (system library " + strl_tok + " could not be found).");
                return false;
            }
        }
        /* */
        c_resource_properties dsl_oldprop = this.ht_supported.get(strl_keyname);
        if (dsl_oldprop != null)
        {
            int imc_oldprop_subos_imndex = 1;
            if (dsl_oldprop.strc_subos != null)
                imc_oldprop_subos_imndex = c_datahelper.find_element(strrl_map_subos, dsl_oldprop.strc_subos, Integer.MAX_VALUE) << 1;
            /* */
            if (imc_oldprop_subos_imndex < imc_subosindex)
            {
                /* the registered entry matches better, keep it */
                return false;
            }
        }
        /* */
        System.out.println("All dependencies found for " + strl_keyname);
        // The put replaces any earlier entry of equal or higher rank; aliases already made from
        // that earlier entry still point to the replaced object.
        this.ht_supported.put(strl_keyname, dsp_props);
        return true;
    } // register_supported()

    /**
     * Finishes a version 1 leaf: its child elements set file, zip name, resource name and
     * dependencies, and the element named "resource.hash." plus the configured algorithm's name
     * sets the hash, so hash elements for other algorithms are ignored. The entry is then recorded
     * and offered for registration.
     */
    private void parse_props(c_xmlnode_hob dsp_elem, c_resource_properties p)
    {
        int iml_c = dsp_elem.count_nodes();
        String strl_hashkey = "resource.hash." + c_crypto.get_hash_algorithm_name(this.ds_hshalgo.hash_get_type());
        for (int iml_i = 0; iml_i < iml_c; iml_i++)
        {
            c_xmlnode_hob dsl_elem = dsp_elem.get_childnode_at(iml_i);
            String str_lelem_name = dsl_elem.get_name();
            if (str_lelem_name.equals("file"))
            {
                p.strc_file = dsl_elem.get_data();
            }
            else if (str_lelem_name.equals("resource.zip"))
            {
                p.strc_res_zip = dsl_elem.get_data();
            }
            else if (str_lelem_name.equals("resource.name"))
            {
                p.strc_res_name = dsl_elem.get_data();
            }
            else if (str_lelem_name.equals("dependencies"))
            {
                p.strc_res_depsvalue = dsl_elem.get_data();
            }
            else if (str_lelem_name.equals(strl_hashkey))
            {
                p.strc_res_hash = dsl_elem.get_data();
            }
        } // for
        this.dsc_veclibs.add(p);
        register_supported(p, true);
    } // parse_props()

    /** for compatibility with version 1 */
    private void parse_elem(c_xmlnode_hob dsp_elem, c_resource_properties p)
    {
        // Walks a version 1 tree in which an element's name is a value and its type attribute says
        // which property it sets: os, subos, arch, deps or key. Each child works on a clone, so
        // settings flow down to descendants but not across siblings; <linux type="os"><x64
        // type="arch"><foo type="key"> yields key foo for linux and x64 with the inherited sub-os
        // "any". Elements with another type or none pass the clone on unchanged.
        int iml_c = dsp_elem.count_nodes();
        for (int iml_i = 0; iml_i < iml_c; iml_i++)
        {
            c_xmlnode_hob dsl_sub = dsp_elem.get_childnode_at(iml_i);
            final String strl_typeat = dsl_sub.get_attributes_value("type", "");
            String str_lelem_name = dsl_sub.get_name();
            c_resource_properties p_child = p.m_clone();
            /* */
            if (strl_typeat.equals("os"))
            {
                p_child.strc_os = str_lelem_name;
            }
            else if (strl_typeat.equals("subos"))
            {
                p_child.strc_subos = str_lelem_name;
            }
            else if (strl_typeat.equals("arch"))
            {
                p_child.strc_arch = str_lelem_name;
            }
            else if (strl_typeat.equals("deps"))
            {
                p_child.strc_res_depskey = str_lelem_name;
            }
            else if (strl_typeat.equals("key"))
            {
                // A key node ends the recursion; its children are the property elements read by
                // parse_props.
                p_child.strc_keyname = str_lelem_name;
                parse_props(dsl_sub, p_child);
                /* props are the smallest units */
                continue;
            }
            /* */
            parse_elem(dsl_sub, p_child);
        } // for
    } // parse_elem()

    /**
     * Reads version 2 library elements: os, subos and arch come from attributes and all other data
     * from child elements, with "" or "0" where a child is absent. Each entry is recorded and then
     * offered for registration, whatever the result.
     */
    private void m_parse_libraries(c_xmlnode_hob dsp_section)
    {
        int iml_c = dsp_section.count_nodes();
        for (int iml_i = 0; iml_i < iml_c; iml_i++)
        {
            c_xmlnode_hob dsl_lib = dsp_section.get_childnode_at(iml_i);
            c_xmlnode_hob dsl_node;
            /* key */
            String str_keyname;
            dsl_node = dsl_lib.get_childnode("key");
            str_keyname = (dsl_node != null ? dsl_node.get_data() : "");
            /* os, subos, arch */
            String strl_os = dsl_lib.get_attributes_value("os");
            String strl_subos = dsl_lib.get_attributes_value("subos");
            String strl_arch = dsl_lib.get_attributes_value("arch");
            /* deps */
            dsl_node = dsl_lib.get_childnode("dependencies");
            String strl_res_depsvalue = (dsl_node != null ? dsl_node.get_data() : "");
            dsl_node = dsl_lib.get_childnode("deps");
            String strl_res_depskey = (dsl_node != null ? dsl_node.get_data() : "");
            /* hash */
            String strl_res_hash = "";
            String strl_res_hashalgo = "";
            dsl_node = dsl_lib.get_childnode("resource.hash");
            if (dsl_node != null)
            {
                strl_res_hash = dsl_node.get_data();
                strl_res_hashalgo = dsl_node.get_attributes_value("algo");
            }
            /* r-name */
            dsl_node = dsl_lib.get_childnode("resource.name");
            String strl_res_name = (dsl_node != null ? dsl_node.get_data() : "");
            /* r-zip */
            dsl_node = dsl_lib.get_childnode("resource.zip");
            String strl_res_zip = (dsl_node != null ? dsl_node.get_data() : "");
            /* r-size */
            dsl_node = dsl_lib.get_childnode("resource.size");
            String strl_res_size = (dsl_node != null ? dsl_node.get_data() : "0");
            // The size must be decimal text, otherwise NumberFormatException ends the parse; a
            // null value counts as 0.
            int iml_res_size = (strl_res_size != null ? Integer.parseInt(strl_res_size) : 0);
            /* file */
            dsl_node = dsl_lib.get_childnode("file");
            String strl_file = (dsl_node != null ? dsl_node.get_data() : "");
            /* jni lib */
            dsl_node = dsl_lib.get_childnode("jnilib");
            String strl_jnilib = (dsl_node != null ? dsl_node.get_data() : "");
            /* create */
            c_resource_properties p = new c_resource_properties(str_keyname, strl_os, strl_subos, strl_arch, 
                strl_res_depsvalue);
            p.strc_res_depskey = strl_res_depskey;
            p.strc_res_name = strl_res_name;
            p.strc_res_zip = strl_res_zip;
            p.imc_res_size = iml_res_size;
            p.strc_file = strl_file;
            p.strc_jnilib = strl_jnilib;
            // The hash is kept only when the algo attribute names the configured algorithm;
            // otherwise strc_res_hash stays null.
            if (strl_res_hashalgo != null && strl_res_hashalgo.equals(c_crypto.get_hash_algorithm_name(this.ds_hshalgo.hash_get_type())))
            {
                p.strc_res_hash = strl_res_hash;
            }
            /* done */
            this.dsc_veclibs.add(p);
            register_supported(p, true);
        } // for
    } // m_parse_libraries()

    /**
     * Same as m_parse_libraries for resource elements, without a jnilib value, and recording into
     * dsc_vecres.
     */
    private void m_parse_resources(c_xmlnode_hob dsp_section)
    {
        int iml_c = dsp_section.count_nodes();
        for (int iml_i = 0; iml_i < iml_c; iml_i++)
        {
            c_xmlnode_hob dsl_lib = dsp_section.get_childnode_at(iml_i);
            c_xmlnode_hob dsl_node;
            /* key */
            String str_keyname;
            dsl_node = dsl_lib.get_childnode("key");
            str_keyname = (dsl_node != null ? dsl_node.get_data() : "");
            /* file */
            dsl_node = dsl_lib.get_childnode("file");
            String strl_file = (dsl_node != null ? dsl_node.get_data() : "");
            /* os, subos, arch */
            String strl_os = dsl_lib.get_attributes_value("os");
            String strl_subos = dsl_lib.get_attributes_value("subos");
            String strl_arch = dsl_lib.get_attributes_value("arch");
            /* deps */
            dsl_node = dsl_lib.get_childnode("dependencies");
            String strl_res_depsvalue = (dsl_node != null ? dsl_node.get_data() : "");
            dsl_node = dsl_lib.get_childnode("deps");
            String strl_res_depskey = (dsl_node != null ? dsl_node.get_data() : "");
            /* hash */
            String strl_res_hash = "";
            String strl_res_hashalgo = "";
            dsl_node = dsl_lib.get_childnode("resource.hash");
            if (dsl_node != null)
            {
                strl_res_hash = dsl_node.get_data();
                strl_res_hashalgo = dsl_node.get_attributes_value("algo");
            }
            /* r-name */
            dsl_node = dsl_lib.get_childnode("resource.name");
            String strl_res_name = (dsl_node != null ? dsl_node.get_data() : "");
            /* r-zip */
            dsl_node = dsl_lib.get_childnode("resource.zip");
            String strl_res_zip = (dsl_node != null ? dsl_node.get_data() : "");
            /* r-size */
            dsl_node = dsl_lib.get_childnode("resource.size");
            String strl_res_size = (dsl_node != null ? dsl_node.get_data() : "0");
            int iml_res_size = (strl_res_size != null ? Integer.parseInt(strl_res_size) : 0);
            /* create */
            c_resource_properties p = new c_resource_properties(str_keyname, strl_os, strl_subos, strl_arch, 
                strl_res_depsvalue);
            p.strc_file = strl_file;
            p.strc_res_depskey = strl_res_depskey;
            p.strc_res_name = strl_res_name;
            p.strc_res_zip = strl_res_zip;
            p.imc_res_size = iml_res_size;
            /* */
            if (strl_res_hashalgo != null && strl_res_hashalgo.equals(c_crypto.get_hash_algorithm_name(this.ds_hshalgo.hash_get_type())))
            {
                p.strc_res_hash = strl_res_hash;
            }
            /* done */
            this.dsc_vecres.add(p);
            register_supported(p, true);
        } // for
    } // m_parse_resources()

    /**
     * Applies one alias if it fits this system: the os must match, a given sub-os must be in the
     * list, the arch must be set and match, and the target key must already be registered. The
     * alias key is then mapped to the target's properties object, overwriting any entry already
     * held under that key.
     */
    private boolean m_register_alias(final c_resource_alias dsp_aliasentry)
    {
        /* match os */
        if (! dsp_aliasentry.match_os(this.str_map_os))
            return false;
        /* match subos */
        final String[] strrl_map_subos = this.strr_map_subos;
        int iml_subosindex = 0;
        if (dsp_aliasentry.strc_subos != null)
        {
            iml_subosindex = c_datahelper.find_element(strrl_map_subos, dsp_aliasentry.strc_subos);
            if (iml_subosindex < 0)
                return false;
        }
        iml_subosindex <<= 1;
        /* match arch */
        if (dsp_aliasentry.strc_arch == null)
            return false;
        /* */
        if (! dsp_aliasentry.match_arch(this.str_map_arch))
            return false;
        /* */
        c_resource_properties dsl_aliastarget = this.ht_supported.get(dsp_aliasentry.strc_keyname);
        // Because the target must already be in the table, an aliases section must follow the
        // sections that register its targets.
        if (dsl_aliastarget == null)
            return false;
        /* no further checks, just register it */
        this.ht_supported.put(dsp_aliasentry.strc_value, dsl_aliastarget);
        /* */
        return true;
    } // m_register_alias()

    /**
     * Each child gives an alias from its key and value child elements and its os, subos and arch
     * attributes; a missing child gives "".
     */
    private void m_parse_aliases(c_xmlnode_hob dsp_section)
    {
        final int iml_c = dsp_section.count_nodes();
        for (int iml_i = 0; iml_i < iml_c; iml_i++)
        {
            c_xmlnode_hob dsl_elem = dsp_section.get_childnode_at(iml_i);
            c_xmlnode_hob dsl_node;
            /* key */
            String str_key;
            dsl_node = dsl_elem.get_childnode("key");
            str_key = (dsl_node != null ? dsl_node.get_data() : "");
            /* value */
            String str_val;
            dsl_node = dsl_elem.get_childnode("value");
            str_val = (dsl_node != null ? dsl_node.get_data() : "");
            /* os, subos, arch */
            String strl_os = dsl_elem.get_attributes_value("os");
            String strl_subos = dsl_elem.get_attributes_value("subos");
            String strl_arch = dsl_elem.get_attributes_value("arch");
            /* create */
            c_resource_alias p = new c_resource_alias(str_key, str_val, strl_os, strl_subos, strl_arch);
            /* done */
            this.dsc_aliases.add(p);
            m_register_alias(p);
        }
    } // m_parse_aliases()

    /**
     * Parses a webres index and registers its entries. The root must be named webres; version 1
     * sends libraries and resources sections to the recursive parse_elem, while version 2 uses the
     * flat parsers and also accepts aliases. Other sections are logged and skipped, and any other
     * version throws.
     */
    public void m_parse_resource_info_xml(InputStream dsp_file)
            throws Exception
    {
        c_xmlobject_hob xhob = new c_xmlobject_hob();
        xhob.init_with_xml(dsp_file);
        /* */
        c_xmlnode_hob dsl_section = xhob.get_root_node();
        int iml_c;
        String str_rootname = dsl_section.get_name();
        String str_lelem_name;
        String str_version = dsl_section.get_attributes_value("version");
        if (str_version != null && !str_version.equals(""))
        {
            // A non-numeric version throws NumberFormatException; the value stays in the field for
            // later calls.
            this.imc_resource_info_xml_version = Integer.parseInt(str_version);
        }
        /* */
        if (this.imc_resource_info_xml_version == 1)
        {
            /* we do not need to worry about supported versions in a particular
             * system because we already know how the system is configured
             * (logical order of array elements) */
            if (!"webres".equals(str_rootname))
            {
                throw new Exception("wrong root section '" + str_rootname + "'");
            }
            /* iterate libraries/resources elements */
            iml_c = dsl_section.count_nodes();
            for (int iml_i = 0; iml_i < iml_c; iml_i++)
            {
                c_xmlnode_hob dsl_sub = dsl_section.get_childnode_at(iml_i);
                str_lelem_name = dsl_sub.get_name();
                if ("libraries".equals(str_lelem_name))
                {
                    // Root of the version 1 recursion: no key yet, and os, sub-os and arch all
                    // "any", so whatever no typed node sets stays a wildcard.
                    c_resource_properties libdummy = new c_resource_properties(null, "any", "any", "any", null);
                    parse_elem(dsl_sub, libdummy);
                }
                else if ("resources".equals(str_lelem_name))
                {
                    c_resource_properties libdummy = new c_resource_properties(null, "any", "any", "any", null);
                    parse_elem(dsl_sub, libdummy);
                }
                else
                {
                    if (c_const.dss_log.is_error_enabled())
                    {
                        c_const.dss_log.error(STR_C, "parse_xml",
                            "unsupported section " + str_lelem_name);
                    }
                }
            } // for
        }
        else if (this.imc_resource_info_xml_version == 2)
        {
            if (!"webres".equals(str_rootname))
            {
                throw new Exception("wrong root section '" + str_rootname + "'");
            }
            /* iterate libraries/resources elements */
            iml_c = dsl_section.count_nodes();
            for (int iml_i = 0; iml_i < iml_c; iml_i++)
            {
                c_xmlnode_hob dsl_sub = dsl_section.get_childnode_at(iml_i);
                str_lelem_name = dsl_sub.get_name();
                if ("libraries".equals(str_lelem_name))
                {
                    m_parse_libraries(dsl_sub);
                }
                else if ("resources".equals(str_lelem_name))
                {
                    m_parse_resources(dsl_sub);
                }
                else if ("aliases".equals(str_lelem_name))
                {
                    m_parse_aliases(dsl_sub);
                }
                else
                {
                    if (c_const.dss_log.is_error_enabled())
                    {
                        c_const.dss_log.error(STR_C, "parse_xml",
                            "unsupported section " + str_lelem_name);
                    }
                }
            }
        }
        else
        {
            // Reached for any version other than 1 and 2, before any entry is registered.
            throw new Exception("unknown resource info xml version");
        }
    } // m_parse_resource_info_xml()

} // c_webresdl_mgr
