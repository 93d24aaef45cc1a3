package hob.cuc;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ForkJoinPool;

/**
 * Access class to JAVA 1.8 stuff
 */
public class c_iotools18 extends
	c_iotools17
{
	@Override
	public AbstractExecutorService m_common_pool() {

		// Shares the JVM-wide common pool, so no private pool is cached.
		return ForkJoinPool.commonPool();
	}
}

/* end of source */
