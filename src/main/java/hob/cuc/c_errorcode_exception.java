package hob.cuc;

/**
 * A checked exception that carries an error code.
 */
public class c_errorcode_exception extends Exception
{
    private final int imc_code;

    public c_errorcode_exception(int imp_code, String strp_msg, Throwable dsp_cause)
    {
        super(strp_msg, dsp_cause);
        imc_code = imp_code;
    }

    public int m_get_code()
    {
        return imc_code;
    }
}
