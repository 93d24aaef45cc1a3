/*
 * Records the current wall-clock time in milliseconds when an instance is constructed.
 */
package hob.cuc;

public class c_time_measurement {
   private long ilc_start;

   public c_time_measurement() {
      this.ilc_start = m_current_time_millis();
   }

   public static long m_current_time_millis() {
      return System.currentTimeMillis();
   }
}
