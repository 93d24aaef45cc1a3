// Stand-in for hob.tools.i_callback (outside code that can't be had here): a generic callback.
package hob.tools;

public interface i_callback
{
  Object callback(Object dsp_a, Object dsp_b, Object dsp_c) throws Exception;
}
