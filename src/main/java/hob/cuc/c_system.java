/*
 * Detects the host platform once at class load and serves the results through static getters: OS
 * family and Windows version, CPU architecture, JVM vendor, version and data model, user and
 * application home directories, and the line separator. init fills the detection fields in a fixed
 * order, because later steps read flags set by earlier ones. version_string2int packs version
 * strings into ints, so that version ranges compare as plain integers. Further helpers read
 * environment variables (through an optional i_jnisystem, System.getenv or a shell), expand %NAME%
 * placeholders, locate the JAWT native library and probe for IE protected mode, caching that
 * probe's result.
 */
package hob.cuc;

import hob.logging.c_logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class c_system {
   /**
    * Class tag passed to the error logger by version_string2int.
    */
   private static String STR_C = "c_system";
   /**
    * Set at the end of init; while it is true, init returns without redoing detection.
    */
   private static boolean bos_init;
   private static boolean bo_os_windows;
   /**
    * Read back through get_win_os_platform and get_win_os_version_major.
    */
   private static int im_os_windows_version;
   private static boolean bo_os_windows9x;
   private static boolean bo_os_windowsnt4;
   private static boolean bo_os_windowsxp;
   private static boolean bo_os_windows2k;
   private static boolean bo_os_windowssrv2003;
   private static boolean bo_os_windowsvista;
   private static boolean bo_os_windowswin7;
   private static boolean bo_os_windows_ntbased;
   private static boolean bo_os_windows_vistabased;
   /**
    * os.version packed by version_string2int on Mac; stays 0 on other systems.
    */
   private static int ims_os_mac_version;
   private static boolean bos_os_unix;
   private static boolean bos_os_linux;
   private static boolean bos_os_mac;
   private static boolean bos_os_sun_solaris;
   private static boolean bos_os_hpux;
   private static boolean bos_os_aix;
   private static boolean bos_os_freebsd;
   private static boolean bos_os_android;
   private static boolean bos_arch_x86;
   private static boolean bos_arch_x64;
   private static boolean bos_arch_ia64;
   private static boolean bos_arch_ppc;
   private static boolean bos_arch_ppc64;
   private static boolean bos_arch_sparc;
   private static boolean bos_arch_sparc64;
   private static boolean bos_arch_parisc;
   private static boolean bos_arch_parisc64;
   private static boolean bos_arch_arm;
   private static boolean bos_arch_arm64v8;
   private static boolean bos_arch_armv7;
   private static boolean bos_arch_mips;
   private static boolean bos_arch_mips64;
   private static boolean bo_jvm_sun;
   private static boolean bo_jvm_oracle;
   private static boolean bo_jvm_ms;
   private static boolean bo_jvm_apple;
   private static boolean bo_jvm2_openjdk;
   /**
    * Both user-home fields receive the same value in init_userhome; get_real_user_home and
    * get_user_home read them separately.
    */
   private static String strs_real_userhome;
   private static String strs_userhome;
   private static String strs_application_home;
   private static boolean bos_applet;
   private static String strs_jvm_vendor;
   private static String strs_jvm_version;
   /**
    * java.version packed by version_string2int; compared by the is_jvm_version_geNN checks.
    */
   private static int ims_jvm_version;
   private static String strs_jvm_name;
   private static String strs_jvm_arch;
   private static String strs_jvm_arch_model;
   private static String strs_line_separator;
   /**
    * -1 until is_ie_protected_mode first probes, then 1 for detected or 0 for not detected.
    */
   private static int ims_ie_protected_mode;
   private static boolean bos_webstart;
   private static int ims_ssl_vpn_appliance;
   public static final Object DSS_ENVIRONMENT_LOCK;
   public static c_logger ds_log;

   public static void init() {
      if (!bos_init) {
         // init_os must run first: the line separator fallback below and init_userhome both read
         // its OS flags.
         init_os();
         init_jvm_vendor();
         String javaVersion = System.getProperty("java.version");
         // Packed before init_userhome runs, because that method tests is_jvm_version_ge15. For
         // example "1.8.0_292" becomes 1<<24 | 8<<16 | 0<<8 | 255 = 17301759, since 292 clamps to
         // 255.
         ims_jvm_version = version_string2int(javaVersion);
         strs_jvm_version = javaVersion;
         strs_jvm_name = System.getProperty("java.vm.name");
         if (strs_jvm_name != null && strs_jvm_name.startsWith("OpenJDK")) {
            bo_jvm2_openjdk = true;
         }

         strs_jvm_arch = System.getProperty("os.arch");
         strs_jvm_arch_model = System.getProperty("sun.arch.data.model");
         init_userhome();
         String lineSeparator = System.getProperty("line.separator");
         // Only used when the property is missing; the OS flags from init_os pick CRLF, CR or LF.
         if (lineSeparator == null) {
            if (is_os_windows()) {
               lineSeparator = "\r\n";
            } else if (is_os_mac()) {
               lineSeparator = "\r";
            } else {
               lineSeparator = "\n";
            }
         }

         strs_line_separator = lineSeparator;
         bos_init = true;
      }
   }

   // Packs up to four numeric version components into one int, 8 bits each, most significant first.
   public static int version_string2int(String version) {
      int result = 0;
      // Dots, underscores and hyphens all separate components, so "1.8.0_292" yields four tokens.
      StringTokenizer tokenizer = new StringTokenizer(version, "._-");

      // The shift starts at 24 and drops by 8, so at most four tokens are read. Extra tokens are
      // ignored, and missing ones leave zero bytes.
      for(int shift = 24; shift >= 0 && tokenizer.hasMoreElements(); shift -= 8) {
         String token = tokenizer.nextToken();

         int value;
         try {
            value = Integer.parseInt(token);
         } catch (Exception e) {
            if (c_const.dss_log.is_error_enabled()) {
               c_const.dss_log.error(STR_C, "version_string2int", "unexpected format " + version, e, 2);
            }
            // A non-numeric token is logged and skipped, but the loop update still lowers the
            // shift, so its byte stays 0. For example "1.x.3" packs as 1<<24 | 3<<8.
            continue;
         }

         // Each component is clamped to 0..255 so it cannot spill into the neighbouring byte.
         if (value < 0) {
            value = 0;
         } else if (value > 255) {
            value = 255;
         }

         result |= value << shift;
      }

      return result;
   }

   public static String get_mod_patch() {
      return "1146";
   }

   public static boolean is_os_windows() {
      return bo_os_windows;
   }

   public static int get_os_windows_version() {
      return im_os_windows_version;
   }

   public static boolean is_os_windows_9x() {
      return bo_os_windows9x;
   }

   public static boolean is_os_windows_nt4() {
      return bo_os_windowsnt4;
   }

   public static boolean is_os_windows_2k() {
      return bo_os_windows2k;
   }

   public static boolean is_os_windows_xp() {
      return bo_os_windowsxp;
   }

   public static boolean is_os_windows_srv2003() {
      return bo_os_windowssrv2003;
   }

   public static boolean is_os_windows_nt_based() {
      return bo_os_windows_ntbased;
   }

   public static boolean is_os_windows_vista_based() {
      return bo_os_windows_vistabased;
   }

   public static boolean is_os_linux() {
      return bos_os_linux;
   }

   public static boolean is_os_android() {
      return bos_os_android;
   }

   public static boolean is_os_unixoid() {
      return bos_os_unix || bos_os_mac;
   }

   public static boolean is_x11_based() {
      // Mac is excluded, unlike is_os_unixoid; linux already implies bos_os_unix.
      return bos_os_unix || bos_os_linux;
   }

   public static int get_os_mac_version() {
      return ims_os_mac_version;
   }

   public static boolean is_os_mac() {
      return bos_os_mac;
   }

   public static boolean is_os_solaris() {
      return bos_os_sun_solaris;
   }

   public static boolean is_os_hpux() {
      return bos_os_hpux;
   }

   public static boolean is_os_aix() {
      return bos_os_aix;
   }

   public static boolean is_os_freebsd() {
      return bos_os_freebsd;
   }

   public static boolean is_arch_x86() {
      return bos_arch_x86;
   }

   public static boolean is_arch_x64() {
      return bos_arch_x64;
   }

   public static boolean is_arch_ia64() {
      return bos_arch_ia64;
   }

   public static boolean is_arch_ppc() {
      return bos_arch_ppc;
   }

   public static boolean is_arch_ppc64() {
      return bos_arch_ppc64;
   }

   public static boolean is_arch_sparc() {
      return bos_arch_sparc;
   }

   public static boolean is_arch_sparc64() {
      return bos_arch_sparc64;
   }

   public static boolean is_arch_parisc() {
      return bos_arch_parisc;
   }

   public static boolean is_arch_parisc64() {
      return bos_arch_parisc64;
   }

   public static boolean is_arch_arm() {
      return bos_arch_arm;
   }

   public static boolean is_arch_armv7() {
      return bos_arch_armv7;
   }

   public static boolean is_arch_arm64v8() {
      return bos_arch_arm64v8;
   }

   public static boolean is_arch_mips() {
      return bos_arch_mips;
   }

   public static boolean is_arch_mips64() {
      return bos_arch_mips64;
   }

   public static boolean is_jvm_version_ge13() {
      // Each threshold equals version_string2int of "1.N": "1.3" gives 1<<24 + 3<<16 = 16973824. A
      // version such as "9" packs to 9<<24 and passes every check.
      return ims_jvm_version >= 16973824;
   }

   public static boolean is_jvm_version_ge14() {
      return ims_jvm_version >= 17039360;
   }

   public static boolean is_jvm_version_ge15() {
      return ims_jvm_version >= 17104896;
   }

   public static boolean is_jvm_version_ge16() {
      return ims_jvm_version >= 17170432;
   }

   public static boolean is_jvm_version_ge17() {
      return ims_jvm_version >= 17235968;
   }

   public static boolean is_jvm_version_ge18() {
      return ims_jvm_version >= 17301504;
   }

   public static boolean is_jvm_version_ge19() {
      return ims_jvm_version >= 17367040;
   }

   public static String get_jvm_vendor() {
      return strs_jvm_vendor;
   }

   public static String get_jvm_version() {
      return strs_jvm_version;
   }

   public static String get_jvm_name() {
      return strs_jvm_name;
   }

   public static String get_jvm_arch() {
      return strs_jvm_arch;
   }

   public static String get_jvm_arch_model() {
      return strs_jvm_arch_model;
   }

   public static int get_jvm_arch_register_size() {
      // Returns bytes per register. When the data model parses as 32, 64 or 128 it is divided by
      // 8; otherwise the size is guessed from the architecture flags.
      String model = get_jvm_arch_model();
      if (model != null) {
         switch(c_datahelper.parse_int(model, -1)) {
         case 32:
            return 4;
         case 64:
            return 8;
         case 128:
            return 16;
         default:
            break;
         }
      }

      // Used when the model is absent or unparseable: 4 for the 32-bit families, 8 for the 64-bit
      // ones, and -1 for anything else, including ARM and MIPS.
      if (!is_arch_x86() && !is_arch_ppc() && !is_arch_sparc() && !is_arch_parisc()) {
         if (!is_arch_x64() && !is_arch_ia64() && !is_arch_ppc64() && !is_arch_sparc64() && !is_arch_parisc64()) {
            return -1;
         } else {
            return 8;
         }
      } else {
         return 4;
      }
   }

   public static String get_real_user_home() {
      return strs_real_userhome;
   }

   public static String get_user_home() {
      return strs_userhome;
   }

   public static String get_user_name() {
      return System.getProperty("user.name");
   }

   public static String get_application_home() {
      return strs_application_home;
   }

   public static void set_application_home(String applicationHome) {
      strs_application_home = applicationHome;
   }

   public static void set_applet(boolean applet) {
      bos_applet = applet;
   }

   public static boolean is_applet() {
      return bos_applet;
   }

   public static String set_system_property(String key, String value) {
      // In applet mode the write is serialised on System.class; both paths return the previous
      // value from System.setProperty.
      if (is_applet()) {
         synchronized(System.class) {
            return System.setProperty(key, value);
         }
      } else {
         return System.setProperty(key, value);
      }
   }

   public static File get_jawt_extension_path() {
      // Builds java.home/bin/jawt.dll on Windows, or java.home/lib/i386 or lib/amd64 plus
      // libjawt.so on Unix-like systems, Mac included. Returns null without java.home or for other
      // architectures, and does not check that the file exists.
      String javaHome = System.getProperty("java.home");
      String path = null;
      if (javaHome != null) {
         if (is_os_windows()) {
            path = javaHome + File.separator + "bin" + File.separator + "jawt.dll";
         } else if (is_os_unixoid()) {
            String archDir = null;
            if (is_arch_x86()) {
               archDir = "i386";
            } else if (is_arch_x64()) {
               archDir = "amd64";
            }

            if (archDir != null) {
               path = javaHome + File.separator + "lib" + File.separator + archDir + File.separator + "libjawt.so";
            }
         }

         if (path != null) {
            return new File(path);
         }
      }

      return null;
   }

   public static boolean is_sun_vm() {
      return bo_jvm_sun;
   }

   public static boolean is_oracle_vm() {
      return bo_jvm_oracle;
   }

   public static boolean is_openjdk_vm2() {
      return bo_jvm2_openjdk;
   }

   public static String get_line_separator() {
      return strs_line_separator;
   }

   // Writes a marker file and checks whether it shows up in the virtualized store used by IE protected mode.
   private static boolean detect_ie_protectedmode(File file) throws IOException {
      String virtualizedDir = "\\AppData\\Local\\Microsoft\\Windows\\Temporary Internet Files\\Virtualized\\";
      String canonicalPath = file.getCanonicalPath();
      String userHome = get_user_home();
      // Only drive-letter paths are handled; a canonical path without a colon cannot be mapped and
      // reports false.
      int colonIndex = canonicalPath.indexOf(":");
      if (colonIndex < 0) {
         return false;
      } else {
         // Drops the colon to form the virtualized location. For example
         // C:\data\protected_mode.txt maps to the user home, then the Virtualized directory, then
         // C\data\protected_mode.txt.
         String pathRest = canonicalPath.substring(colonIndex + 1);
         String relativePath = canonicalPath.substring(0, colonIndex);
         relativePath = relativePath + pathRest;
         String virtualizedPath = userHome + virtualizedDir + relativePath;
         long now = System.currentTimeMillis();
         // The timestamp makes the marker content unique, so a leftover file from an earlier probe
         // cannot match.
         String marker = "Protected Mode detection " + now;
         byte[] written = marker.getBytes();
         byte[] read = null;
         File markerFile = new File(canonicalPath);
         File parent = new File(markerFile.getParent());
         // Missing parent directories are created so that the marker write can succeed.
         if (!parent.exists()) {
            parent.mkdirs();
         }

         // The stream is closed in finally even if write throws; IOExceptions propagate to
         // is_ie_protected_mode.
         FileOutputStream out = new FileOutputStream(markerFile);
         try {
            out.write(written);
         } finally {
            out.close();
         }
         File virtualizedFile = new File(virtualizedPath);
         boolean result;
         // Protected mode is reported only if the redirected copy exists and holds exactly the
         // bytes written; the marker file is deleted in both branches.
         if (!virtualizedFile.exists()) {
            markerFile.delete();
            result = false;
         } else {
            read = c_iotools.read_complete(virtualizedFile);
            result = c_datahelper.equal(written, read);
            markerFile.delete();
         }

         return result;
      }
   }

   public static boolean is_ie_protected_mode(String dir) {
      // Only Vista-based Windows is probed; elsewhere the answer is false and nothing is cached.
      if (!is_os_windows_vista_based()) {
         return false;
      } else if (ims_ie_protected_mode >= 0) {
         return ims_ie_protected_mode != 0;
      } else {
         boolean detected = false;

         try {
            detected = detect_ie_protectedmode(new File(dir, "protected_mode.txt"));
         } catch (IOException e) {
            System.err.println("Protected mode detection failed: " + e.getLocalizedMessage());
            // When the probe throws, a temp directory path containing "Low" is treated as
            // protected mode.
            detected = System.getProperty("java.io.tmpdir").indexOf("Low") != -1;
         }

         ims_ie_protected_mode = detected ? 1 : 0;
         return detected;
      }
   }

   public static void set_webstart(boolean webstart) {
      bos_webstart = webstart;
   }

   public static boolean is_webstart() {
      return bos_webstart;
   }

   public static int get_appliance() {
      return ims_ssl_vpn_appliance;
   }

   private static void init_jvm_vendor() {
      // Matches are exact or prefix-plus-space, so "Sun Microsystems Inc." sets the Sun flag but
      // "Sunrise" sets none. A null vendor leaves all vendor flags false.
      String vendor = System.getProperty("java.vendor");
      strs_jvm_vendor = vendor;
      if (vendor != null) {
         if (vendor.equals("Oracle Corporation")) {
            bo_jvm_oracle = true;
         } else if (!vendor.equals("Sun") && !vendor.startsWith("Sun ")) {
            if (!vendor.equals("Microsoft") && !vendor.startsWith("Microsoft ")) {
               if (vendor.equals("Apple") || vendor.startsWith("Apple ")) {
                  bo_jvm_apple = true;
               }

            } else {
               bo_jvm_ms = true;
            }
         } else {
            bo_jvm_sun = true;
         }
      }

   }

   private static void init_os() {
      // os.name and os.arch are lowercased and default to empty, so an absent property matches no
      // branch and leaves its flags false.
      String arch = c_datahelper.to_lower(System.getProperty("os.arch", ""));
      // The data model refines ambiguous names; it may be null when the JVM does not set the
      // property.
      String dataModel = System.getProperty("sun.arch.data.model");
      if (!arch.equals("x86") && !arch.equals("i86pc") && !arch.equals("i386") && !arch.equals("i486") && !arch.equals("i586") && !arch.equals("i686") && !arch.equals("pentium") && !arch.equals("ia32")) {
         // An x64 name combined with data model "32" is recorded as x86, so a 32-bit JVM counts as
         // x86.
         if (!arch.equals("x64") && !arch.equals("x86_64") && !arch.equals("amd64")) {
            if (!arch.equals("ia64") && !arch.equals("ia64n")) {
               if (arch.equals("sparc")) {
                  bos_arch_sparc = true;
               } else if (arch.equals("sparc64")) {
                  bos_arch_sparc64 = true;
               } else if (!arch.equals("powerpc") && !arch.equals("ppc") && !arch.equals("power") && !arch.equals("power_rs")) {
                  if (arch.equals("ppc64")) {
                     bos_arch_ppc64 = true;
                  } else if (!arch.startsWith("pa-risc") && !arch.startsWith("pa_risc")) {
                     // ARM and MIPS are split only by data model "64"; any other or missing model
                     // gives the 32-bit flag. Names matching no branch set no arch flag.
                     if (arch.equals("arm")) {
                        if (dataModel != null && dataModel.equals("64")) {
                           bos_arch_arm64v8 = true;
                        } else {
                           bos_arch_arm = true;
                        }
                     } else if (arch.equals("mips")) {
                        if (dataModel != null && dataModel.equals("64")) {
                           bos_arch_mips64 = true;
                        } else {
                           bos_arch_mips = true;
                        }
                     }
                  } else {
                     boolean is64;
                     if (dataModel != null) {
                        if (dataModel.equals("64")) {
                           is64 = true;
                        } else {
                           is64 = false;
                        }
                     } else if (arch.endsWith("w")) {
                        is64 = true;
                     } else {
                        is64 = false;
                     }

                     if (is64) {
                        bos_arch_parisc64 = true;
                     } else {
                        bos_arch_parisc = true;
                     }
                  }
               } else if (dataModel != null && dataModel.equals("64")) {
                  bos_arch_ppc64 = true;
               } else {
                  bos_arch_ppc = true;
               }
            } else {
               bos_arch_ia64 = true;
            }
         } else if (dataModel != null && dataModel.equals("32")) {
            bos_arch_x86 = true;
         } else {
            bos_arch_x64 = true;
         }
      } else {
         bos_arch_x86 = true;
      }

      String osName = c_datahelper.to_lower(System.getProperty("os.name", ""));
      // Names equal to "windows" or starting with "windows " go to init_windows_version. Every
      // Unix name sets bos_os_unix, while Mac sets only bos_os_mac, so is_os_unixoid ORs both
      // flags.
      if (!osName.equals("windows") && !osName.startsWith("windows ")) {
         if (osName.equals("aix")) {
            bos_os_unix = true;
            bos_os_aix = true;
         } else if (!osName.equals("sunos") && !osName.equals("solaris")) {
            if (osName.equals("hp-ux")) {
               bos_os_unix = true;
               bos_os_hpux = true;
            } else if (osName.equals("sco")) {
               bos_os_unix = true;
            } else if (osName.equals("irix")) {
               bos_os_unix = true;
            } else if (osName.equals("freebsd")) {
               bos_os_unix = true;
               bos_os_freebsd = true;
            } else if (osName.equals("linux")) {
               bos_os_unix = true;
               bos_os_linux = true;
            } else if (osName.equals("mac") || osName.startsWith("mac ")) {
               bos_os_mac = true;
               String macVersion = System.getProperty("os.version");
               // A missing os.version packs as "0", giving 0.
               if (macVersion == null || macVersion.length() == 0) {
                  macVersion = "0";
               }

               ims_os_mac_version = version_string2int(macVersion);
            }
         } else {
            bos_os_unix = true;
            bos_os_sun_solaris = true;
         }
      } else {
         bo_os_windows = true;
         init_windows_version(osName);
      }

   }

   public static int get_win_os_platform(int version) {
      // Top byte of get_os_windows_version's value. For os.version "6.1" that value is 0x02060100,
      // giving platform 2 here and major 6 from get_win_os_version_major.
      return version >>> 24 & 255;
   }

   public static int get_win_os_version_major(int version) {
      return version >>> 16 & 255;
   }

   private static void init_windows_version(String osName) {
      // A missing os.version becomes "0", which packs to 0 and falls through to matching os.name
      // in the default branch.
      String osVersion = System.getProperty("os.version");
      if (osVersion == null || osVersion.length() == 0) {
         osVersion = "0";
      }

      int version = version_string2int(osVersion);
      // Thresholds are packed versions checked from highest down, and the first match wins:
      // 100728832 is "6.1", 100663296 "6.0", 84017152 "5.2" and 83886080 "5.0".
      if (version >= 100728832) {
         bo_os_windowswin7 = true;
      } else if (version >= 100663296) {
         bo_os_windowsvista = true;
      } else if (version >= 84017152) {
         bo_os_windowssrv2003 = true;
      } else if (version >= 83886080) {
         bo_os_windows2k = true;
      } else {
         // Below "5.0" only the exact values "4.0", "4.10" and "4.90" are recognised; "4.0" counts
         // as NT4 only when os.name names Windows NT.
         switch(version) {
         case 67108864:
            if (osName.equals("windows nt") || osName.startsWith("windows nt ")) {
               bo_os_windowsnt4 = true;
               break;
            }

            bo_os_windows9x = true;
            break;
         case 67764224:
         case 73007104:
            bo_os_windows9x = true;
            break;
         // Other versions are resolved from os.name, which also rewrites version to a packed value
         // so the NT and Vista tests below still work. For example, an absent os.version with
         // os.name "windows 98" gives 67764224 ("4.10") and the 9x flag. Unknown names become
         // "5.1" with the XP flag.
         default:
            if (osName.equals("windows 95")) {
               version = 67108864;
               bo_os_windows9x = true;
            } else if (osName.equals("windows 98")) {
               version = 67764224;
               bo_os_windows9x = true;
            } else if (!osName.equals("windows me") && !osName.startsWith("windows millennium")) {
               if (osName.equals("windows xp")) {
                  version = 83951616;
                  bo_os_windowsxp = true;
               } else if (osName.equals("windows 2000")) {
                  version = 83886080;
                  bo_os_windows2k = true;
               } else if (osName.equals("windows 2003")) {
                  version = 84017152;
                  bo_os_windowssrv2003 = true;
               } else if (!osName.equals("windows vista") && !osName.equals("windows server 2008")) {
                  version = 83951616;
                  bo_os_windowsxp = true;
               } else {
                  version = 100663296;
                  bo_os_windowsvista = true;
               }
            } else {
               version = 73007104;
               bo_os_windows9x = true;
            }
         }
      }

      // NT4 counts as NT based although its version is below "5.0"; Vista-based requires "6.0" or
      // higher and implies NT based.
      if (bo_os_windowsnt4 || version >= 83886080) {
         bo_os_windows_ntbased = true;
         if (version >= 100663296) {
            bo_os_windows_vistabased = true;
         }
      }

      // Platform id in the top byte (2 = NT based, 1 = 9x), followed by the version components.
      im_os_windows_version = version >>> 8 | (bo_os_windows_ntbased ? 2 : 1) << 24;
   }

   private static void init_userhome() {
      String userHome = null;
      // USERPROFILE is read only on Windows with JVM 1.5 or later; otherwise, or when the variable
      // is missing, user.home is used.
      if (bo_os_windows && is_jvm_version_ge15()) {
         userHome = System.getenv("USERPROFILE");
      }

      if (userHome == null) {
         userHome = System.getProperty("user.home");
      }

      String appHome = null;
      // On Mac the lax.root.install.dir property, if set, names the application home. Otherwise
      // user.dir is used, and "." when even that is missing.
      if (is_os_mac()) {
         appHome = System.getProperty("lax.root.install.dir");
      }

      if (appHome == null) {
         appHome = System.getProperty("user.dir");
         if (appHome == null) {
            appHome = ".";
         }
      }

      strs_real_userhome = userHome;
      strs_userhome = userHome;
      strs_application_home = appHome;
   }

   public static String get_env(String name, i_jnisystem jniSystem) {
      // Lookup order: the JNI helper when one is given, with its result returned as is, even null;
      // otherwise System.getenv. Only an Error from getenv triggers the shell fallback.
      if (jniSystem != null) {
         return jniSystem.getEnvironmentValue(name);
      } else {
         try {
            return System.getenv(name);
         } catch (Error e) {
            // Fall back to letting the shell expand the variable.
            try {
               String reference = null;
               String shell = null;
               String shellOption = null;
               boolean windows = is_os_windows();
               if (windows) {
                  reference = '%' + name + '%';
                  shell = "cmd";
                  shellOption = "/c";
               } else {
                  reference = '$' + name;
                  shell = "sh";
                  shellOption = "-c";
               }

               // Runs cmd /c echo %NAME% on Windows or sh -c "echo $NAME" elsewhere, and reads
               // stdout after the process exits. A non-zero exit status yields null.
               Process process = Runtime.getRuntime().exec(new String[]{shell, shellOption, "echo " + reference});
               InputStream in = process.getInputStream();
               int exitCode = process.waitFor();
               if (exitCode != 0) {
                  System.err.println("c_system.get_env(" + name + ") fails with system error code " + exitCode);
                  return null;
               } else {
                  byte[] output = c_iotools.read_complete_and_close(in);
                  int length = output.length;
                  // Strips echo's trailing newline: two bytes (CR LF) on Windows, one elsewhere.
                  // Bytes are decoded with the platform default charset. Empty output makes the
                  // index negative; that exception is caught below and null is returned.
                  if (output[length - 1] == 10) {
                     return windows ? new String(output, 0, length - 2) : new String(output, 0, length - 1);
                  } else {
                     return new String(output);
                  }
               }
            } catch (Exception e1) {
               System.err.println("c_system.get_env(" + name + ") fails. Details:" + e1.getMessage());
               return null;
            }
         }
      }
   }

   // Replaces %NAME% or %NAME:default% by the environment variable or system property; %% yields a single %.
   public static String replaceprop(String text, i_jnisystem jniSystem) {
      if (text == null) {
         return null;
      } else {
         int length = text.length();
         int start = -1;
         // start is -1 outside a placeholder and otherwise the index just after its opening %.
         // Characters inside a placeholder are not copied.
         StringBuffer buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            switch(text.charAt(i)) {
            case '%':
               if (start != -1) {
                  if (i > start) {
                     String key = text.substring(start, i);
                     // Only the first colon splits, so "%A:b:c%" looks up A with default "b:c".
                     int colon = key.indexOf(58);
                     String defaultValue = "";
                     if (colon >= 0) {
                        defaultValue = key.substring(colon + 1);
                        key = key.substring(0, colon);
                     }

                     String value;
                     // The environment, read through get_env, wins over a system property. The
                     // default, empty when no colon is given, is used only when both are missing:
                     // "%FOO:bar%/x" with neither set gives "bar/x".
                     if ((value = get_env(key, jniSystem)) == null) {
                        value = System.getProperty(key, defaultValue);
                     }

                     buffer.append(value);
                  } else {
                     buffer.append('%');
                  }

                  start = -1;
               } else {
                  start = i + 1;
               }
               break;
            default:
               // Text after an unmatched opening % is dropped from the result.
               if (start == -1) {
                  buffer.append(text.charAt(i));
               }
            }
         }

         return buffer.toString();
      }
   }

   public static String get_computer_name(i_jnisystem jniSystem) {
      if (is_os_windows()) {
         // On Windows the JNI name is preferred, then COMPUTERNAME. Elsewhere only the HOSTNAME
         // variable is consulted, which get_env may also serve through JNI.
         if (jniSystem != null) {
            String computerName;
            if ((computerName = jniSystem.getComputerName()) != null) {
               return computerName;
            }
         }

         return get_env("COMPUTERNAME", jniSystem);
      } else {
         return get_env("HOSTNAME", jniSystem);
      }
   }

   static {
      // -1 marks the IE protected-mode probe as not yet run.
      ims_ie_protected_mode = -1;
      ims_ssl_vpn_appliance = 0;
      DSS_ENVIRONMENT_LOCK = new Object();
      // Detection runs when the class loads, so the getters hold detected values before outside
      // code can call them.
      init();
      // ds_log is assigned only after init, so it is still null during detection;
      // version_string2int logs through c_const.dss_log instead.
      ds_log = c_logger.get_logger("hob.cuc.c_system");
   }
}
