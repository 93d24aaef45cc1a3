/*
 * Minimal line-output sink: implementations receive one text line per println call.
 */
package hob.cuc;

public interface i_print_writer {
	public void println(String asp_text);
}
