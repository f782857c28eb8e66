package xtc.server.nodeSvc;

/**
 * Interface for all elements providing streams with nodes.
 */
public interface Stream<E> {

	/**
	 * hasNext may touch storage, so it can fail with DocumentException.
	 */
	public boolean hasNext() throws DocumentException;
	
	public E next()  throws DocumentException ;

	/**
	 * close takes no exception and should be called even when the stream is not read to the end.
	 */
	public void close();

}
