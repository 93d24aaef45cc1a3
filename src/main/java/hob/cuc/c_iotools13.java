package hob.cuc;

import java.net.URL;

/**
 * jvm local overrides on top of c_iotools12, adding access to the query part
 * of an URL.
 */
public class c_iotools13 extends c_iotools12 {
  @Override
  public String url_get_query(URL im_url) {
    // Returns null when the URL has no query part. The leading '?' is not included.
    return im_url.getQuery();
  }
}
