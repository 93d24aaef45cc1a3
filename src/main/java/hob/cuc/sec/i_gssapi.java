/*
 * Security-context contract: gss_init_sec_context takes an optional peer token and writes the next
 * one, while wrap and unwrap transform data into a writer.
 */
package hob.cuc.sec;

import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;

import java.io.IOException;

public interface i_gssapi 
{

	int gss_init_sec_context(c_datareader p_dsInput, int p_imSize, c_datawriter p_dsOutput, int p_imLevel) throws IOException;

	void gss_wrap(byte p_aryBytes[], int p_imIdx, int p_imLen, c_datawriter p_dsWriter, int p_imLevel) throws IOException;
	boolean gss_unwrap(byte p_aryBytes[], int p_imIdx, int p_imLen, c_datawriter p_dsWriter, int p_imLevel) throws IOException;
}
