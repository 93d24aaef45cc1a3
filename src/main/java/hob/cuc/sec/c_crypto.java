package hob.cuc.sec;

import hob.cuc.c_datawriter;
import hob.cuc.c_iotools;
import hob.cuc.dsd_hob_error;
import hob.ssl.rn2;
import hob.ssl.s2;

import java.io.File;
import java.security.NoSuchAlgorithmException;

/**
 * hob-crypto service<br>
 * <br>
 * provides some common cryptography functions.
 */
public class c_crypto
{
  private static boolean bos_randomgen_initialized;

  /**
   * get hash algorithm name.
   *
   * @param im_algorithm_type type ID
   * @return algorithm name
   */
  public static String get_hash_algorithm_name(int im_algorithm_type)
  {
    switch (im_algorithm_type)
    {
      case 1:
        return "md5";

      case 2:
        return "sha1";

      case 3:
        return "md4";

      case 4:
        return "sha2";
    }

    throw new IllegalArgumentException("unsupported algorithm");
  }

  /**
   * returns a hashalgorithm for given type.
   *
   * @param im_algorithm_type type ID
   * @return hashalgo
   */
  public static i_hashalgorithm create_hash_algorithm(
   int im_algorithm_type)
  {
    try
    {
      return new c_hashalgorithm_jsec(im_algorithm_type);
    }
    catch (NoSuchAlgorithmException ds_ex)
    {
      // fall back to the built-in implementations
    }

    switch (im_algorithm_type)
    {
      case 1:
        return new c_hashalgorithm_md5();

      case 2:
        return new c_hashalgorithm_sha1();

      case 3:
        return new c_hashalgorithm_md4();

      case 4:
        return new c_hashalgorithm_sha2();
    }

    throw new IllegalArgumentException("unsupported algorithm");
  }

  /**
   * create a hash using specified alg. type.
   *
   * @param im_algorithm_type alg. ID
   * @param byr_data input data
   * @param im_offset offset
   * @param im_len size
   * @return hash value
   */
  public static byte[] build_hash(
   int im_algorithm_type,
   byte[] byr_data,
   int im_offset,
   int im_len)
  {
    i_hashalgorithm ds_alg;

    ds_alg = create_hash_algorithm(im_algorithm_type);
    ds_alg.hash_init();
    ds_alg.hash_update(byr_data, im_offset, im_len);

    return ds_alg.hash_final();
  }

  //---------------------------------------------------------------------------

  private static synchronized void init_random_generator()
  {
    int im_ret;

    if (bos_randomgen_initialized)
      return;

    im_ret = rn2.SecDrbgInit();

    if (im_ret <= 0)
    {
      throw new dsd_hob_error("random generator initialization failed " +
       im_ret);
    }

    bos_randomgen_initialized = true;
  }

  private static synchronized void seed_add256(byte[] byp_seed)
  {
    rn2.CTR_DRBG_AddSeed256(byp_seed);
  }

  /**
   * seed RNG with a SHA256 hash of some values.
   * <br>
   *
   * @param str_personalization optional string
   * @param im_unique_value unique value
   */
  public static void seed_random_generator(
   String str_personalization,
   int im_unique_value)
  {
    int[] imrr_sha2;
    byte[] byrr_temp, byrr_seed;
    c_iotools ds_tools;
    File ds_file;
    byte[] byrr_personalization;

    init_random_generator();

    ds_tools = c_iotools.get_tools();

    // init sha2
    imrr_sha2 = new int[27];
    s2.SHA256_Init(imrr_sha2);

    byrr_temp = new byte[8];

    // time
    c_datawriter.write_uint64_le(byrr_temp, 0, ds_tools.get_nano_time());
    s2.SHA256_Update(imrr_sha2, byrr_temp, 0, 8);

    // unique value
    c_datawriter.write_uint32_le(byrr_temp, 0, im_unique_value);
    s2.SHA256_Update(imrr_sha2, byrr_temp, 0, 4);

    // current dir
    ds_file = new File(".");

    // last mod
    c_datawriter.write_uint64_le(byrr_temp, 0, ds_file.lastModified());
    s2.SHA256_Update(imrr_sha2, byrr_temp, 0, 8);

    // free space
    long io = ds_tools.get_free_space(ds_file);

    if (io != -1)
    {
      c_datawriter.write_uint64_le(byrr_temp, 0, io);
      s2.SHA256_Update(imrr_sha2, byrr_temp, 0, 8);
    }

    // personalization
    if (str_personalization != null)
    {
      byrr_personalization = str_personalization.getBytes();

      s2.SHA256_Update(imrr_sha2, byrr_personalization,
       0, byrr_personalization.length);
    }

    // init seed
    byrr_seed = new byte[32];

    // final
    s2.SHA256_Final(imrr_sha2, byrr_seed, 0);

    // seed rng
    seed_add256(byrr_seed);

    // clear seed
    c_datawriter.write_zero(byrr_seed, 0, byrr_seed.length);
  }

  /**
   * seed RNG with a SHA256 hash of one value.
   *
   * @param io_value unique value
   */
  public static void seed_random_generator(long io_value)
  {
    int[] imrr_sha2;
    byte[] byrr_temp, byrr_seed;

    init_random_generator();

    // init sha2
    imrr_sha2 = new int[27];
    s2.SHA256_Init(imrr_sha2);

    byrr_temp = new byte[8];

    // value
    c_datawriter.write_uint64_le(byrr_temp, 0, io_value);
    s2.SHA256_Update(imrr_sha2, byrr_temp, 0, 8);

    // init seed
    byrr_seed = new byte[32];

    // final
    s2.SHA256_Final(imrr_sha2, byrr_seed, 0);

    // seed rng
    seed_add256(byrr_seed);

    // clear seed
    c_datawriter.write_zero(byrr_seed, 0, byrr_seed.length);
  }

  /**
   * get bytes from RNG.
   *
   * @param byr_target target
   * @param im_offset offset
   * @param im_len size
   */
  public static void get_random_bytes(
   byte[] byr_target,
   int im_offset,
   int im_len)
  {
    int im_ret;

    init_random_generator();

    im_ret = rn2.SecDrbgRandBytes(byr_target, im_offset, im_len);

    if (im_ret != 0)
    {
      throw new dsd_hob_error("failed to get random bytes " + im_ret);
    }
  }
}
