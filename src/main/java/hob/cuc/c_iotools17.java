/*
 * Uses Java 1.7 features: sockets are Closeable, so they go into close lists without an adapter,
 * and a ForkJoinPool is created lazily, cached in a field and served as the common pool.
 */
package hob.cuc;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ForkJoinPool;

/**
 * Access class to JAVA 1.7 stuff
 */
public class c_iotools17 extends
	c_iotools16
{
	private ForkJoinPool dsc_common_pool;

	@Override
	public void m_add_closeable(
		List<Closeable> pdsp_list,
		Socket pdsp_socket)
		throws IOException {

		pdsp_list.add(pdsp_socket);
	}

	/**
	 * Synchronized so concurrent first calls create and cache exactly one pool.
	 */
	@Override
	public synchronized AbstractExecutorService m_common_pool() {

		ForkJoinPool dsp_pool;
		int im_count;

		dsp_pool = this.dsc_common_pool;
		if (dsp_pool != null) {
			return dsp_pool;
		}

		im_count = Runtime.getRuntime().availableProcessors();
		if (im_count < 1) {
			im_count = 1;
		}

		// Clamps the count to 1..0x7fff, the parallelism range ForkJoinPool accepts; e.g. 8
		// processors give a pool of 8.
		if (im_count > 0x7fff) {
			im_count = 0x7fff;
		}

		this.dsc_common_pool = dsp_pool = new ForkJoinPool(im_count,
			ForkJoinPool.defaultForkJoinWorkerThreadFactory,null,false);

		return dsp_pool;
	}

	@Override
	public int m_common_pool_thread_count() {

		// Creates the pool on first use if it does not exist yet.
		return ((ForkJoinPool)m_common_pool()).getParallelism();
	}
}

/* end of source */
